package com.nordelia.viva.events

import android.content.Context
import com.nordelia.viva.security.AlarmState

/** The insurance events of the event log, rebuilt whenever the wallet changes. */
object EventLogState {
    var events: List<EventLogPOJO> = emptyList()
        private set

    fun instance() = this

    fun onWalletUpdated(context: Context?) {
        events = AlarmState.getOrCreate().buildEventLog()
    }
}
