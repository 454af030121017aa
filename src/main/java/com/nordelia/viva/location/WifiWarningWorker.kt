/*
 * Checks once per run whether Wi-Fi is connected and, if not, posts a warning notification. It
 * notifies under a fixed id, so a later warning replaces the earlier one instead of adding a
 * second. The run reports success whether or not a warning was posted.
 */
package com.nordelia.viva.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.enel.mobile.nexo.R
import com.nordelia.viva.NotificationIds
import com.nordelia.viva.REST.WifiReceiver

/** Posts a warning when Wi-Fi is off or not connected, as home detection needs it. */
class WifiWarningWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        if (!WifiReceiver.isWifiConnected(applicationContext)) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26. Creating an existing channel again
            // does not duplicate it, so this can run on every warning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL,
                    applicationContext.getString(R.string.wifi_warning_channel), NotificationManager.IMPORTANCE_DEFAULT))
            }
            manager.notify(NotificationIds.WIFI_WARNING_ID, NotificationCompat.Builder(applicationContext, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(applicationContext.getString(R.string.wifi_warning_text))
                .build())
        }
        return Result.success()
    }

    companion object {
        /**
         * Used for both the channel and the builder; on API 26 and later they must match for the
         * notification to appear.
         */
        private const val CHANNEL = "wifi_warning"

        @JvmStatic
        fun buildRequest(): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(WifiWarningWorker::class.java).addTag("WifiWarningWorker").build()
    }
}
