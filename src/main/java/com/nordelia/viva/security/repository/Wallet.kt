package com.nordelia.viva.security.repository

/** The user's insurance wallet; balance is in seconds. */
class Wallet(val balance: Long, val activations: List<Activation>?, val currentActivation: Activation?)
