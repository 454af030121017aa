package com.nordelia.viva

import android.content.Context
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import logging.Logger
import util.PreferenceStore
import java.util.concurrent.TimeUnit

/** A login without a stored token is ended: the logged-in flag is cleared so the next start asks to log in. */
class MissingTokenWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        if (PreferenceStore.getBoolean(applicationContext, "loggedIn") && PreferenceStore.getString(applicationContext, "token").isEmpty()) {
            Logger.getInstance().error("MissingTokenWorker :: logged in without a token, logging out")
            PreferenceStore.putBoolean(applicationContext, "loggedIn", false)
        }
        return Result.success()
    }

    companion object {
        @JvmStatic
        fun buildPeriodicRequest(): PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(MissingTokenWorker::class.java, 15, TimeUnit.MINUTES).addTag("MissingTokenWorker").build()
    }
}
