/*
 * Runs as a background WorkManager job that uploads the newest part of the app's log.
 * createRequest wraps the caller's input data in a one-time request that waits 40 seconds and
 * needs a network connection. doWork reads the requested size and loads the whole log through
 * Logger.readLog. It then trims the log to its last size characters and passes any non-empty
 * result to LogUploadClient.
 */
package com.nordelia.viva.logging

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import fa.LogUploadClient
import logging.Logger
import java.io.File
import java.util.concurrent.TimeUnit

class VivaLogUploadWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    private val tag: String = "VivaLogUploadWorker"

    /**
     * These hold the requested character count and the storeLocally flag, read from inputData on
     * each run. The count is kept unclamped so it can be logged next to the clamped value.
     */
    private var size: Int = 0
    private var storeLocally: Boolean = false
    override fun doWork(): Result {
        return try {

            size = inputData.getInt("size",0)
            storeLocally = inputData.getBoolean("storeLocally",false)

            if (Logger.isLoggable(Log.INFO)) {
                val f: File = File(applicationContext.filesDir, "vivalog.txt")
                Logger.getInstance().logFormat("$tag :: File length: %d",f.length())
            }

            Logger.getInstance().log("$tag :: worker started requested by: " + inputData.getString("workerRequester"))

            var contents : String = Logger.readLog(applicationContext)
            // Keep the uploaded log between 1,000,000 and 1,400,000 characters
                val size = size.coerceAtLeast(1000000).coerceAtMost(1400000)
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.getInstance().logFormat("$tag :: override size: %d, size %d, log length %d",this.size,size,contents.length)
                }

                if (contents.length > size) {
                    // This keeps the newest characters. For example, a 1,500,000-character log
                    // with size 1,000,000 is cut at index 500,000.
                    contents = contents.substring(contents.length - size)

                }

            // An empty log skips the network call but still returns success.
            if (contents.isNotEmpty()) {
                LogUploadClient(applicationContext).uploadLog(contents)
            }

            Logger.getInstance().log("$tag :: Log Upload worker: success!")
            Result.success()
        } catch (throwable: Throwable) {
            Logger.getInstance().log("$tag :: Error sending the location data to the server!")
            if (Logger.isLoggable(Log.INFO)) {
                Logger.getInstance().log("$tag :: Log Upload worker - failure: ${Result.failure()}")
            }
            Result.failure()
        }
    }

    companion object {
        fun createRequest(data: Data.Builder): OneTimeWorkRequest {
            // Set Constraints
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(VivaLogUploadWorker::class.java)
                // Delay before the worker first runs
                .setInitialDelay(initialDelay.toLong(), initialDelayUnit)
                .addTag("VivaLogUploadWorker")
                .setInputData(data.build())
                .setConstraints(constraints)
                .build()
        }

        private const val initialDelay = 40
        private val initialDelayUnit = TimeUnit.SECONDS
    }
}
