/*
 * Runs as a background WorkManager job that sends one location fix to the server. A caller puts
 * latitude, longitude, accuracy and callerName into a Data.Builder and passes it to createRequest,
 * which builds a one-time request that waits for a connected network and an initial delay.
 * WorkManager then calls doWork off the main thread. doWork copies the inputs into fields, logs
 * them, and calls LocationClient in synchronous mode.
 */
package com.nordelia.viva.location

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import fa.LocationClient
import logging.Logger
import jf.AccuracyConverter
import java.util.concurrent.TimeUnit

class ReportLocationWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    private val tag: String = "ReportLocationWorker"

    /**
     * These are filled from inputData at the start of each run. Missing numeric keys become 0.0 or
     * 0, not null, so the accuracy!! in doWork cannot throw. callerName alone can stay null.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    private var accuracy: Int? = null
    private var callerName: String? = null

    override fun doWork(): Result {
        return try {
            latitude = inputData.getDouble("latitude", 0.0)
            longitude = inputData.getDouble("longitude", 0.0)
            accuracy = inputData.getInt("accuracy", 0)
            callerName = inputData.getString("callerName")

            if (Logger.isLoggable(Log.INFO)) {
                Logger.getInstance().log("$tag :: Reporting location to the server - lat: $latitude long: $longitude with accuracy: $accuracy")
            }
            Logger.getInstance().logFormat(ReportLocationWorker::class.java.simpleName,"$tag :: Reporting location to the server - lat: $latitude long: $longitude" + "with accuracy: $accuracy")

            val locationClient = LocationClient(applicationContext)
            // Synchronous mode is set before reportLocation is called, so the report runs on this
            // worker's thread before doWork returns its Result.
            locationClient.setSynchronous(true)
            locationClient.reportLocation(latitude,longitude, AccuracyConverter.convert(accuracy!!),ReportLocationWorker::class.java,callerName)

            Logger.getInstance().log("$tag :: Reporting location to the server: success!")
            Result.success()
        } catch (throwable: Throwable) {
            Logger.getInstance().log("$tag :: Error sending the location data to the server!")
            if (Logger.isLoggable(Log.INFO)) {
                Logger.getInstance().log("$tag :: Error sending the location data to the server! - failure: ${Result.failure()}")
            }
            Result.failure()
        }
    }

    companion object {
        /**
         * The caller's builder is built here, so every key must be set before this call. The
         * returned request still has to be enqueued with WorkManager.
         */
        fun createRequest(data: Data.Builder): OneTimeWorkRequest {
            // Set Constraints
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(ReportLocationWorker::class.java)
                // Delay before the worker first runs
                .setInitialDelay(initialDelay.toLong(), initialDelayUnit)
                .addTag("ReportLocationToServer")
                .setInputData(data.build())
                .setConstraints(constraints)
                .build()
        }

        /**
         * Together with initialDelayUnit, this makes the job wait at least 40 seconds after
         * enqueue before it can run.
         */
        private const val initialDelay = 40
        private val initialDelayUnit = TimeUnit.SECONDS
    }
}
