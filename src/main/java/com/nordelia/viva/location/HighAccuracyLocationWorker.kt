package com.nordelia.viva.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.nordelia.viva.WorkRequestScheduler
import java.util.concurrent.TimeUnit

/** The most accurate last known fix of the enabled providers, or null when none has one. */
internal fun lastKnownLocation(context: Context): Location? {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.minByOrNull { it.accuracy }
}

/** Reports the device's location to the server; fails when the device has no fix. */
class HighAccuracyLocationWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val location = lastKnownLocation(applicationContext) ?: return Result.failure()
        WorkRequestScheduler.enqueueLocationReport(applicationContext, location, TAG)
        return Result.success()
    }

    companion object {
        private const val TAG = "HighAccuracyLocationWorker"

        @JvmStatic
        fun buildRequest(): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(HighAccuracyLocationWorker::class.java).addTag(TAG).build()

        @JvmStatic
        fun buildPeriodicRequest(): PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(HighAccuracyLocationWorker::class.java, 15, TimeUnit.MINUTES).addTag(TAG).build()
    }
}
