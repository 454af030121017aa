package com.nordelia.viva

/** Ids of the notifications the app posts. */
object NotificationIds {
    const val FOREGROUND_SERVICE_ID = 1
    const val WIFI_WARNING_ID = 2
}
