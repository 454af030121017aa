package com.nordelia.viva

import android.content.Context
import util.PreferenceStore

/** Whether an alarm is installed, kept in the preferences. */
object AlarmSettingsHolder {
    @JvmStatic
    fun getInstance() = this

    fun setAlarmPresent(present: Boolean, context: Context?) = PreferenceStore.putBoolean(context, "alarm_present", present)
}
