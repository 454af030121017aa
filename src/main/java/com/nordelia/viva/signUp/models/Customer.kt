package com.nordelia.viva.signUp.models

import java.io.Serializable

/** The sign-up form's data. */
class Customer(
    var email: String? = null,
    var password: String? = null,
    var phone: String? = null,
    var country: String? = null
) : Serializable
