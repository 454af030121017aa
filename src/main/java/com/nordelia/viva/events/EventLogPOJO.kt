package com.nordelia.viva.events

/** One event log entry; time is epoch milliseconds. */
class EventLogPOJO(
    val id: String,
    val time: Long,
    val source: String,
    val messageKey: String,
    val details: String,
    val activationUid: String,
    val claimed: String
)
