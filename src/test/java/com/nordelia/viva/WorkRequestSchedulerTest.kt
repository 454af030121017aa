/*
 * Tests how WorkRequestScheduler enqueues, tags and cancels work, using the in-memory WorkManager
 * that TestSupport installs. enqueued reads the stored WorkSpecs behind a tag. runEnqueued builds
 * the worker named in a spec and calls doWork on the test thread, so no constraint or delay
 * applies. A session starts when the main screen is launched while logged in, and that enqueues
 * the periodic work listed in sessionPeriodicWork.
 */
package com.nordelia.viva

import android.location.Location
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo.State
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.PreferenceStore
import java.util.UUID

/**
 * Maps each WorkInfo to its WorkSpec, because only the spec holds the input data, constraints and
 * initial delay. A tag with nothing under it gives an empty list.
 */
internal fun enqueued(tag: String): List<WorkSpec> = WorkManagerImpl.getInstance(TestSupport.app()).run {
    getWorkInfosByTag(tag).get().map { workDatabase.workSpecDao().getWorkSpec(it.id.toString()) }
}

/** The session's periodic work: its unique name and its tag. */
internal val sessionPeriodicWork = listOf("RepeatingHighAccuracyLocationWorkTag" to "HighAccuracyLocationWorker", "missingTokenTag" to "MissingTokenWorker")

/** Runs the work enqueued under the tag as WorkManager does: the request's worker class with its input data. */
internal fun runEnqueued(tag: String): ListenableWorker.Result {
    // Throws when nothing is enqueued under the tag; when several specs are, the first one runs.
    val spec = enqueued(tag).first()
    // The tag is passed as the worker's only tag and the run attempt is 0; the remaining
    // parameters are null.
    val params = WorkerParameters(UUID.fromString(spec.id), spec.input, listOf(tag), WorkerParameters.RuntimeExtras(), 0,
        null, null, null, null, null)
    // Builds the worker from its class name. The cast admits only synchronous Worker subclasses.
    return (WorkerFactory.getDefaultWorkerFactory()
        .createWorkerWithDefaultFallback(TestSupport.app(), spec.workerClassName, params) as Worker).doWork()
}

@RunWith(RobolectricTestRunner::class)
class WorkRequestSchedulerTest {
    @Test
    fun sessionStartAndRequests_areEnqueuedWithTheirTagsConstraintsDelaysAndData_andCancelled() {
        TestSupport.pointAtStub()
        val ctx = TestSupport.app()
        val wm = WorkManagerImpl.getInstance(ctx)
        PreferenceStore.putBoolean(ctx, "loggedIn", true)
        // For each unique name there must be exactly one ENQUEUED request carrying its tag;
        // returns their ids in list order.
        fun periodic() = sessionPeriodicWork
            .map { (name, tag) -> wm.getWorkInfosForUniqueWork(name).get().single { it.state == State.ENQUEUED }.also { assertTrue(tag in it.tags) }.id }
        TestSupport.launchMain()
        val first = periodic()
        TestSupport.launchMain()
        // REPLACE: the second start's requests take the place of the first ones
        first.zip(periodic()).forEach { assertNotEquals(it.first, it.second) }
        // Two launches leave two one-time requests under this tag, so those requests are kept, not
        // replaced.
        assertEquals(2, enqueued("HighAccuracyLocationWorker").count { !it.isPeriodic })

        WorkRequestScheduler.enqueueLocationReport(ctx, Location("gps").apply { latitude = 45.5; longitude = 9.25; accuracy = 12.6f }, "Test")
        WorkRequestScheduler.enqueueLogUpload(ctx, 5000, true, "Test")
        WorkRequestScheduler.beginRefreshGeofences(ctx)
        WorkRequestScheduler.enqueueWifiWarning(ctx)
        val report = enqueued("ReportLocationToServer").single()
        val log = enqueued("VivaLogUploadWorker").single()
        // An accuracy of 12.6 is stored as the integer 13, so the scheduler rounds it.
        assertEquals(mapOf("latitude" to 45.5, "longitude" to 9.25, "accuracy" to 13, "callerName" to "Test"), report.input.keyValueMap)
        assertEquals(mapOf("size" to 5000, "storeLocally" to true, "workerRequester" to "Test"), log.input.keyValueMap)
        for (spec in listOf(report, log)) {
            assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
            assertEquals(40_000L, spec.initialDelay)
        }
        // Geofence refresh and wifi warning each get exactly one request.
        assertEquals(listOf(1, 1), listOf("GeofenceRefreshWorker", "WifiWarningWorker").map { enqueued(it).size })

        WorkRequestScheduler.cancelWorkByTag(ctx, "ReportLocationToServer")
        // Cancelling by tag stops only the report; the log upload stays enqueued.
        assertEquals(listOf(State.CANCELLED, State.ENQUEUED), listOf(report, log).map { wm.getWorkInfoById(UUID.fromString(it.id)).get().state })
        WorkRequestScheduler.cancelAllWork(ctx)
        // After cancelAllWork, no request is left unfinished in the database.
        assertFalse(wm.workDatabase.workSpecDao().hasUnfinishedWork())
    }

    @Test
    fun missingTokenWorker_logsOutOnlyALoginWithoutToken() {
        TestSupport.pointAtStub()
        val ctx = TestSupport.app()
        PreferenceStore.putBoolean(ctx, "loggedIn", true)
        PreferenceStore.putString(ctx, "token", "t-1")
        TestSupport.launchMain()
        // With a token stored, the worker succeeds and the login stays in place.
        assertEquals(ListenableWorker.Result.success(), runEnqueued("MissingTokenWorker"))
        assertEquals(true, PreferenceStore.getBoolean(ctx, "loggedIn"))
        PreferenceStore.remove(ctx, "token")
        // Once the token is removed, the same worker logs the user out.
        assertEquals(ListenableWorker.Result.success(), runEnqueued("MissingTokenWorker"))
        assertEquals(false, PreferenceStore.getBoolean(ctx, "loggedIn"))
    }
}
