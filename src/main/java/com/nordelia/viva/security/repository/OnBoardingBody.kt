package com.nordelia.viva.security.repository

import android.util.Base64
import com.google.gson.Gson

/** The insurance portal's onboarding form data, passed to it as Base64 JSON. */
class OnBoardingBody(
    val email: String,
    val lastname: String,
    val firstname: String,
    val homixUid: String,
    val address: String?,
    val city: String?,
    val zipCode: String?
) {
    fun encodeBase64(): String = Base64.encodeToString(Gson().toJson(this).toByteArray(), Base64.NO_WRAP)
}
