package com.nordelia.viva.auth.network.requests

// The new password and its confirmation go only with a change-password login
data class AuthenticateBody(
    val brand: String,
    val code: String,
    val password: String? = null,
    val confirmPassword: String? = null
)

data class AuthenticateResendBody(val brand: String, val call: Boolean)
