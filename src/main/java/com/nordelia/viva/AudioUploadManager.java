package com.nordelia.viva;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import util.PreferenceStore;

public class AudioUploadManager {
    /**
     * One eagerly created instance, shared by toggle callers and the recorder.
     */
    private static AudioUploadManager instance = new AudioUploadManager();
    private OutputStream outputStream;
    private HttpURLConnection connection;

    private MuLawAudioRecorder recorder;
    private volatile boolean streaming;

    private long lastToggleTime = 0;

    /**
     * The request is built on a new thread. isReady turns true only once both connection and
     * outputStream are assigned.
     */
    private void openConnection(final String url) {
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> headers = new HashMap<>();

                // audio/basic is 8 kHz mono mu-law, the format MuLawAudioRecorder writes.
                headers.put("Content-Type", "audio/basic");

                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setChunkedStreamingMode(0);

                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        connection.addRequestProperty(h.getKey(), h.getValue());
                    }

                    // getOutputStream connects and starts the POST body. Its assignment comes
                    // last, after connection is already set.
                    outputStream = connection.getOutputStream();
                } catch (MalformedURLException e) {
                    PreferenceStore.log(e.getMessage());
                    streaming = false;
                } catch (IOException e) {
                    PreferenceStore.log(e.getMessage());
                    streaming = false;
                }
            }
        }).start();
    }

    /**
     * Called from the recorder thread when its recording ends, with the connection it wrote to. A
     * non-200 code is only logged. That connection is released in every case; the fields were
     * already cleared by the stop toggle, so a newer start keeps its own.
     */
    void finishUpload(HttpURLConnection connection) {
        try {
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                PreferenceStore.log("Post recording returned code: %d", responseCode);
            }
        } catch (Throwable ex) {
            PreferenceStore.log(ex.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    public synchronized void toggle(final String url) {
        // Calls within 1000 ms of the last accepted one are dropped. For example, toggles at 5000
        // and 5600 ms give one action, and a toggle at 6000 ms is accepted.
        if (System.currentTimeMillis() - lastToggleTime < 1000) return;
        lastToggleTime = System.currentTimeMillis();
        if (!streaming) {
            PreferenceStore.log("starting...");
            streaming = true;
            if (recorder == null) {
                recorder = new MuLawAudioRecorder();
                recorder.init();
            }
            openConnection(url);
            // Blocks the caller, while it holds this lock, until isReady or the connection fails.
            recorder.startRecording();
        } else {
            PreferenceStore.log("stopping...");
            streaming = false;
            // The fields are cleared now so the next start builds a new recorder and waits for its
            // own connection. The timer keeps the old recorder and stops it 1 s later.
            final MuLawAudioRecorder r = recorder;
            recorder = null;
            connection = null;
            outputStream = null;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    r.stopRecording(url);
                    timer.cancel();
                }
            }, 1000);
        }
    }

    public boolean isReady() {
        return (connection != null) && (outputStream != null);
    }

    boolean isStreaming() {
        return streaming;
    }

    HttpURLConnection getConnection() {
        return connection;
    }

    public static AudioUploadManager getInstance() {
        return instance;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
