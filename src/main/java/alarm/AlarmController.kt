package alarm

import android.webkit.ValueCallback
import com.nordelia.viva.security.SecurityCommunicator

/** Alarm and lock requests to the web code; answers come back as its JSON. */
interface AlarmController {
    fun isAlarmInstalled(callback: ValueCallback<String>)
    fun getLocks(callback: ValueCallback<String>)
    fun armAlarm(status: SecurityCommunicator.AlarmStatus, callback: ValueCallback<String>?)
    fun lockDoor(lockId: String)
    fun unlockDoor(lockId: String, openDoor: Boolean)
}
