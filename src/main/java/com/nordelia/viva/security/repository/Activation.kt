package com.nordelia.viva.security.repository

/** An insurance activation; times are epoch milliseconds. */
class Activation(val uid: String, val activationTime: Long, val deactivationTime: Long, val parameters: Parameters?) {
    class Parameters(val claimed: Boolean)
}
