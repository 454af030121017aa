package com.nordelia.viva.security.repository

/** The insurance user, from the web code or the insurance server. */
class NsrUserInfoBody(
    val email: String,
    val homixUid: String,
    val insuranceEnabled: Boolean,
    val firstname: String,
    val lastname: String,
    val address: String?,
    val city: String?,
    val zipCode: String?
)
