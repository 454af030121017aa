/*
 * The kinds of login failure: an empty field, bad credentials or a malformed e-mail.
 */
package com.nordelia.viva.auth.network.errors

enum class LoginError { UNFILLED_FIELD, INVALID_CREDENTIALS, WRONG_EMAIL_SYNTAX }
