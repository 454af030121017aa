package com.nordelia.viva.login.models

import com.google.gson.JsonObject

/** Answer to a login: the code's channel, the session token it confirms, and whether a new password is due. */
data class LoginResponse(val isEmail: Boolean, val token: String, val isChangePassword: Boolean)

/** Answer to a confirmed login: the user, handed to the web code as it came. */
data class LoginAuthenticateResponse(val user: JsonObject?)
