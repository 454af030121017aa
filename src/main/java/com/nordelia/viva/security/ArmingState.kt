/*
 * Arming states, with a parser mapping exact lowercase status strings to them and anything
 * unrecognised to UNINIT.
 */
package com.nordelia.viva.security

enum class ArmingState {
    ARMED,
    PARTIALLY_ARMED,
    DISARMED,
    UNINIT;

    companion object {
        fun parse(string: String): ArmingState =
            when (string) {
                "disarm" -> DISARMED
                "arm" -> ARMED
                "partial_arm" -> PARTIALLY_ARMED
                else -> UNINIT
            }
    }
}
