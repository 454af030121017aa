/*
 * Captures 8 kHz mono 16-bit microphone audio, encodes each sample to one G.711 mu-law byte and
 * writes the bytes to the upload manager's stream on a separate thread. init must run before
 * startRecording. startRecording waits for the manager's connection; the thread then loops while
 * the volatile recording flag is set, and stopRecording clears that flag. When the loop ends, the
 * thread closes the stream, passes the connection to finishUpload and releases the AudioRecord.
 */
package com.nordelia.viva;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import util.PreferenceStore;

public class MuLawAudioRecorder {
    private AudioRecord audioRecord;
    private int bufferSize;
    private short[] pcmBuffer;
    private byte[] encodedBuffer;
    private volatile boolean recording = false;

    public void init() {
        // The minimum size is used as the sample count for both arrays, because each 16-bit sample
        // yields exactly one encoded byte.
        bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        pcmBuffer = new short[bufferSize];
        encodedBuffer = new byte[bufferSize];

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    void startRecording() {
        // Polls every 10 ms until the upload manager holds both a connection and a stream, which
        // are set on another thread, and gives up once that thread fails to connect. An interrupt
        // is only logged and polling continues.
        while (!AudioUploadManager.getInstance().isReady()) {
            if (!AudioUploadManager.getInstance().isStreaming()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                PreferenceStore.log("Start audio recording error: " + e.getMessage());
            }
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            PreferenceStore.log("getState() != STATE_INITIALIZED");
            return;
        }

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            PreferenceStore.log(e.getMessage());
            return;
        }
        this.recording = true;
        new Thread(new Runnable() {
            public void run() {
                // Read once when the thread starts, so the upload is finished on this recording's
                // connection even after a stop toggle has cleared the manager's fields.
                final HttpURLConnection connection = AudioUploadManager.getInstance().getConnection();
                try {
                    DataOutputStream outputStream = new DataOutputStream(AudioUploadManager.getInstance().getOutputStream());
                    int bytesRead;
                    while (recording) {
                        bytesRead = audioRecord.read(pcmBuffer, 0, bufferSize);

                        for (int i = 0; i < bytesRead; i++) {
                            encodedBuffer[i] = encodeMuLaw(pcmBuffer[i]);
                        }
                        outputStream.write(encodedBuffer, 0, bytesRead);
                    }
                    outputStream.close();
                } catch (IOException e) {
                    PreferenceStore.log(e.getMessage());
                }
                // Also after a failed write, so the broken connection is released.
                AudioUploadManager.getInstance().finishUpload(connection);
                audioRecord.stop();
                audioRecord.release();
                // Cleared after release, so this instance cannot record again; the manager creates
                // a new recorder for each start.
                audioRecord = null;
            }
        }).start();
    }

    void stopRecording(String url) {
        this.recording = false;
    }


    // Encodes a 16-bit PCM sample as a G.711 mu-law byte
    private static byte encodeMuLaw(short pcm) {
        int sign = (pcm & 0x8000);
        if (sign != 0) {
            pcm = (short) Math.min(-pcm, Short.MAX_VALUE);
            sign = 0x80;
        }

        short encodedValue;
        int segment;

        // Clipping to 32635 keeps the sum with the 132 bias at or below 32767, inside the short
        // range.
        if (pcm > 32635) {
            pcm = 32635;
        }

        pcm += 0x84;

        encodedValue = (short) (pcm << 1);
        segment = 7;

        while (segment > 0 && (encodedValue & 0x8000) == 0) {
            encodedValue <<= 1;
            segment--;
        }

        // Example: 1000 is biased to 1132 and shifted four times before bit 15 is set, which gives
        // segment 3 and mantissa (1132 >> 6) & 15 = 1, so the result is ~0x31, the byte 0xCE;
        // -1000 adds the 0x80 sign and gives 0x4E.
        return (byte) ~(sign | (segment << 4) | ((pcm >> (segment + 3)) & 0x0F));
    }
}
