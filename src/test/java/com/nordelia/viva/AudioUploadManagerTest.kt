package com.nordelia.viva

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioUploadManagerTest {
    @Test
    fun toggles_streamTheMicrophoneAsMuLawToTheUrl_droppingTogglesWithinASecond() {
        TestSupport.pointAtStub()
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
        val before = uploads.audio().size
        val start = System.currentTimeMillis()
        manager.toggle(url)
        manager.toggle(url) // dropped: the stream goes on
        TestSupport.idleUntil { System.currentTimeMillis() - start >= 1000 }
        manager.toggle(url)
        TestSupport.idleUntil { uploads.audio().size > before && !manager.isReady() }
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xCE.toByte(), 0x4E, 0x80.toByte(), 0x00), uploads.audio().last())
    }
}
