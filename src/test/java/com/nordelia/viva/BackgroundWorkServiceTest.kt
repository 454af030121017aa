/*
 * Tests BackgroundWorkService through a subclass whose work blocks on a latch, so each test
 * decides when the work ends. The first test sends a second start command while the first run is
 * still blocked, then releases it. The second test never releases the work and moves only the main
 * looper's clock forward.
 */
package com.nordelia.viva

import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/** A service built on BackgroundWorkService: its work waits until released. */
class WaitingWorkService : BackgroundWorkService() {
    /**
     * Counted down once by the test; until then doWork stays blocked.
     */
    val release = CountDownLatch(1)
    /**
     * Counts the entries into doWork, so the test can tell that the second start command did not
     * start a second run.
     */
    val runs = AtomicInteger()

    override fun createNotification(): Notification =
        NotificationCompat.Builder(this, "work").setSmallIcon(android.R.drawable.stat_sys_upload).build()

    /**
     * Blocks on the latch, yet startCommand returns while it waits, so the work runs off the
     * calling thread.
     */
    override fun doWork() {
        runs.incrementAndGet()
        release.await()
    }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkServiceTest {
    private fun start(intent: Intent) = Robolectric.buildService(WaitingWorkService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun work_runsOnceInTheForeground_andStopsTheServiceWhenDone() {
        TestSupport.pointAtStub()
        // The foreground extra makes the service post its notification under
        // FOREGROUND_SERVICE_ID.
        val controller = start(Intent().putExtra("foreground", true))
        val service = controller.get()
        assertEquals(NotificationIds.FOREGROUND_SERVICE_ID, shadowOf(service).lastForegroundNotificationId)
        controller.startCommand(0, 2)
        service.release.countDown()
        // The work ends on its own thread, so the test waits for the service to stop itself.
        TestSupport.idleUntil { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(1, service.runs.get())
    }

    @Test
    fun hangingWork_stopsTheServiceAfter60Seconds() {
        TestSupport.pointAtStub()
        val service = start(Intent()).get()
        // At 59 seconds of looper time the blocked service is still running; one more second stops
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertFalse(shadowOf(service).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
