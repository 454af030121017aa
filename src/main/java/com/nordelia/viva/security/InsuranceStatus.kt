package com.nordelia.viva.security

/** UNINIT: not known yet; ACTIVE: the user has a wallet; PURCHASE: insurance can be bought. */
enum class InsuranceStatus { UNINIT, ACTIVE, PURCHASE }
