/*
 * Alarm commands with request strings; only UNINIT overrides isValid to report false.
 */
package com.nordelia.viva.security

enum class AlarmCommand(
    val command: String = ""
) {
    NO_ALARM("none"),
    ALARM_WITH_PARTIAL("partial"),
    ALARM("no-partial"),
    UNINIT {
        override val isValid get() = false
    };

    open val isValid: Boolean get() = true
}
