/*
 * Receives the AlarmSwitchView that was switched and its new checked state.
 */
package com.nordelia.viva.security

interface SwitchListener {
    fun onSwitched(button: AlarmSwitchView, checked: Boolean)
}
