/*
 * The kinds of legal page; the sign-up form sends TERMS.
 */
package app.signup.legal

enum class LegalInfoType { TERMS, PRIVACY }
