package com.nordelia.viva.auth.network.responses

/** Where a new code (or a temporary password) was sent: e-mail, or the phone by SMS or a call. */
data class ResendResponse(val isEmail: Boolean, val call: Boolean)
