/*
 * Stores the home coordinates as text under two preference keys, but only while WifiReceiver
 * reports the home network.
 */
package com.nordelia.viva.location

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.nordelia.viva.REST.WifiReceiver
import util.PreferenceStore

/** While the phone is on the home Wi-Fi, moves the home geofence centre to its last known location. */
class GeofenceRefreshWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // Away from home counts as success, so WorkManager does not retry.
        if (!WifiReceiver.isAtHome(applicationContext)) return Result.success()
        // Without a location fix the one-time request ends as failed and is not retried.
        val location = lastKnownLocation(applicationContext) ?: return Result.failure()
        // The coordinates are stored as Double.toString text, e.g. 45.4642 becomes "45.4642".
        PreferenceStore.putString(applicationContext, "Home Latitude", location.latitude.toString())
        PreferenceStore.putString(applicationContext, "Home Longitude", location.longitude.toString())
        return Result.success()
    }

    companion object {
        @JvmStatic
        fun buildRequest(): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(GeofenceRefreshWorker::class.java).addTag("GeofenceRefreshWorker").build()
    }
}
