/*
 * Tests the microphone upload toggle of AudioUploadManager, with Robolectric's AudioRecord shadow
 * feeding set samples. The first test streams five samples once and checks the exact bytes the
 * stub receives. The second makes starts fail or stall and checks that later toggles still each
 * produce a non-empty upload. Toggles less than a second apart are expected to be dropped, so both
 * tests wait between them.
 */
package com.nordelia.viva

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AudioUploadManagerTest {
    @Test
    fun toggles_streamTheMicrophoneAsMuLawToTheUrl_droppingTogglesWithinASecond() {
        TestSupport.pointAtStub()
        // Zero, both signs and both extremes; the upload must hold exactly one byte per sample.
        val samples = shortArrayOf(0, 1000, -1000, 32767, -32768)
        var served = false
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (served) Thread.sleep(5).also { return 0 } // the microphone waits for sound
                served = true
                samples.copyInto(data, offset)
                return samples.size
            }
        })
        val manager = AudioUploadManager.getInstance()
        val url = TestSupport.stub.url() + "upload/audio"
        val uploads = TestSupport.stub.uploads
        // Counts earlier uploads so that only this test's upload is waited for.
        val before = uploads.audio().size
        val start = System.currentTimeMillis()
        manager.toggle(url)
        manager.toggle(url) // dropped: the stream goes on
        // Waits out the one-second window so the next toggle counts and stops the stream.
        TestSupport.idleUntil { System.currentTimeMillis() - start >= 1000 }
        manager.toggle(url)
        // Done once a new upload exists and the manager no longer reports ready.
        TestSupport.idleUntil { uploads.audio().size > before && !manager.isReady() }
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xCE.toByte(), 0x4E, 0x80.toByte(), 0x00), uploads.audio().last())
    }

    @Test
    fun failedOrUnfinishedUploads_leaveTheNextStartItsOwnConnection() {
        TestSupport.pointAtStub()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                return size // silence, for as long as the microphone runs
            }
        })
        val manager = AudioUploadManager.getInstance()
        val url = TestSupport.stub.url() + "upload/audio"
        val uploads = TestSupport.stub.uploads
        fun toggle(to: String) = Thread.sleep(1000).also { manager.toggle(to) } // toggles within a second are dropped
        // An address that cannot be used: the start gives up instead of waiting for a connection.
        val start = thread { manager.toggle("upload/audio") }.apply { join(5000) }
        // The start must have returned within five seconds rather than blocking on a connection.
        assertFalse(start.isAlive)
        // A server that drops each connection: the write fails while streaming.
        val dropping = ServerSocket(0)
        // A daemon thread, so the endless accept loop does not keep the JVM alive after the test.
        thread(isDaemon = true) { while (true) dropping.accept().close() }
        toggle("http://localhost:${dropping.localPort}/upload/audio")
        toggle(url)
        val before = uploads.audio().size
        toggle(url)
        // While the test holds the uploads monitor, the stopped upload gets no answer, so the
        // following start must open its own connection.
        synchronized(uploads) {
            toggle(url) // its upload is still waiting for the answer
            toggle(url)
        }
        toggle(url)
        // Ten seconds are allowed because each toggle sleeps a second first. Exactly two uploads
        // must follow the count taken above, and neither may be empty.
        TestSupport.idleUntil(10000) { uploads.audio().size == before + 2 && !manager.isReady() }
        assertFalse(uploads.audio().takeLast(2).any { it.isEmpty() })
    }
}
