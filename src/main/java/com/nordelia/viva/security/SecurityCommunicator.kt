/*
 * Static entry points that forward alarm and lock requests to an AlarmController or to the
 * AlarmService singleton and log each call. Enums map arm states, lock actions and report types to
 * the command or type strings those services take. Calls that take a controller need a non-null
 * one. Calls through AlarmService do nothing when no instance exists, but they still log. Incoming
 * reports are passed on to MainActivity.reportEvent.
 */
package com.nordelia.viva.security

import alarm.AlarmController
import alarm.AlarmService
import android.util.Log
import android.webkit.ValueCallback
import com.nordelia.viva.AlarmStatusAdapter
import com.nordelia.viva.MainActivity

class SecurityCommunicator {

    /**
     * Each arm state carries its command string, read through getCommand; FORCE_DISARMED is the
     * disarm command with a .forced suffix.
     */
    enum class AlarmStatus(private val command: String) {
        ARMED("main.alarmOn"),
        PARTIALLY_ARMED("main.alarmPartial"),
        DISARMED("main.alarmOff"),
        FORCE_DISARMED("main.alarmOff.forced");

        fun getCommand() = command
    }

    /**
     * Implements AlarmStatusAdapter, so these report types can be passed to reportReceived and
     * identified by their type string.
     */
    enum class SecurityReportType(private val type: String) : AlarmStatusAdapter {
        DOOR_SENSOR("doorSensorReport"),
        LOCK("lockReport");

        override fun getType(): String {
            return type
        }
    }

    enum class LockCommand(private val command: String) {
        LOCKED("main.lock"),
        UNLOCKED("main.unlock"),
        OPEN_DOOR("main.openDoor");

        fun getCommand() = command
    }

    companion object {
        val TAG = "securityCommunicator"

        /**
         * The controller is nullable for callers, but null throws NullPointerException at !!
         * before anything is logged; the same holds for every method here that takes a controller.
         */
        @JvmStatic
        fun isAlarmInstalled(alarmController: AlarmController?, callback: ValueCallback<String>) {
            alarmController!!.isAlarmInstalled(callback)
            Log.d(TAG, "Is alarm installed Called")
        }

        @JvmStatic
        fun getLocks(alarmController: AlarmController?, callback: ValueCallback<String>) {
            alarmController!!.getLocks(callback)
            Log.d(TAG, "Get locks")
        }

        /**
         * With no AlarmService instance, nothing is requested and the callback is not called,
         * though the log line is still written.
         */
        fun getAlarmStatus(callback: ValueCallback<String>) {
            AlarmService.getInstance()?.getAlarmStatus(callback)
            Log.d(TAG, "Get Alarm Status")
        }

        fun fetchArmState(callback: ValueCallback<String>) {
            // The command goes out as the literal text shown, parentheses and quotes included.
            AlarmService.getInstance()?.sendCommand("('main.getArmState')", callback)
            Log.d(TAG, "Fetch arm state")
        }

        /**
         * Forwards to the current MainActivity instance and logs the report through its toString.
         */
        @JvmStatic
        fun reportReceived(type: AlarmStatusAdapter) {
            MainActivity.getInstance().reportEvent(type)
            Log.d(TAG, "Report received of type $type")
        }

        /**
         * Takes any AlarmStatus, so it also disarms; the callback may be null and is passed on
         * unchanged.
         */
        @JvmStatic
        fun alarmOn(
            alarmController: AlarmController?, alarmStatus: AlarmStatus, callback: ValueCallback<String>?
        ) {
            alarmController!!.armAlarm(alarmStatus, callback)
            Log.d(TAG, "AlarmON clicked")
        }

        @JvmStatic
        fun lockDoor(alarmController: AlarmController?, lockId: String) {
            alarmController!!.lockDoor(lockId)
            Log.d(TAG, "Change status on lock to LOCK")
        }

        /**
         * openDoor is handed to the controller together with the lock id.
         */
        @JvmStatic
        fun unlockDoor(alarmController: AlarmController?, lockId: String, openDoor: Boolean) {
            alarmController!!.unlockDoor(lockId, openDoor)
            Log.d(TAG, "Change status on lock to UNLOCK")
        }
    }
}
