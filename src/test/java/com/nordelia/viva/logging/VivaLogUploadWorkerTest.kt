/*
 * Tests how much of the log file the upload worker sends for a requested size, including when
 * nothing is there.
 */
package com.nordelia.viva.logging

import androidx.work.ListenableWorker.Result
import com.nordelia.viva.TestSupport
import com.nordelia.viva.WorkRequestScheduler
import com.nordelia.viva.runEnqueued
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VivaLogUploadWorkerTest {
    private fun upload(size: Int): Result {
        // A fresh WorkManager for each upload means runEnqueued finds only this call's request.
        TestSupport.installWorkManager()
        WorkRequestScheduler.enqueueLogUpload(TestSupport.app(), size, false, "test")
        return runEnqueued("VivaLogUploadWorker")
    }

    @Test
    fun logUpload_sendsTheLogsTailClampedTo1_000_000To1_400_000Chars_andNothingForAnEmptyLog() {
        TestSupport.pointAtStub()
        val logs = TestSupport.stub.uploads
        // The stub lives for the whole test JVM, so the count is compared with its value before
        // this test.
        val before = logs.logs().size
        assertEquals(Result.success(), upload(0))
        assertEquals(before, logs.logs().size)

        // The file holds 1,500,000 chars. Size 0 is raised to 1,000,000; the last 1,000,000 chars
        // are all b's, so b starts at 0. Size 2,000,000 is lowered to 1,400,000, which keeps the
        // last 400,000 a's, so b starts at 400,000.
        File(TestSupport.app().filesDir, "vivalog.txt").writeText("a".repeat(500_000) + "b".repeat(1_000_000))
        assertEquals(Result.success(), upload(0))
        // the log is 500,000 a's then 1,000,000 b's: the tail's length and where its b's start
        val tail = { logs.logs().last().let { it.length to it.indexOf('b') } }
        assertEquals(1_000_000 to 0, tail())
        assertEquals(Result.success(), upload(2_000_000))
        assertEquals(1_400_000 to 400_000, tail())
    }
}
