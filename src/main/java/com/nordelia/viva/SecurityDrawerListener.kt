/*
 * MainActivity implements these, turning most of them into commands for the page.
 */
package com.nordelia.viva

import com.nordelia.viva.security.AlarmCommand

/** The security drawer's requests to its host. */
interface SecurityDrawerListener {
    fun onLockSelected(lockId: String)
    fun setLockState(lockId: String, isLocked: Boolean)
    fun arm()
    fun partialArm()
    fun refresh()
    fun disarm()
    fun onSettingsRequested()
    fun onInitStatus(status: AlarmCommand)
    fun setSilentMode(isEnabled: Boolean)
}
