/*
 * Runs a subclass's doWork once on a single background thread, and stops the service when that
 * work ends, throws or runs past a 60-second timeout. onCreate builds the thread. onStartCommand
 * may enter the foreground, asks shouldStart, then posts the timeout and starts the thread; later
 * start commands find the thread already started and are skipped. shutdown is the common exit: it
 * leaves the foreground if the service entered it, removes the pending timeout and calls stopSelf.
 */
package com.nordelia.viva;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import logging.Logger;

import util.PreferenceStore;

public abstract class BackgroundWorkService extends Service {

    private Thread workThread;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * service, and the timeout runs there rather than on the work thread.
     */
    private Handler handler = new Handler();
    private Runnable timeoutRunnable = null;
    private boolean foreground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private Runnable backgroundRunnable = () -> {
        try {
            doWork();
        } catch (Throwable ex) {
            PreferenceStore.logError(getClass().getSimpleName() + " backgroundWork VivaService",
                    ex);
        } finally {
            // In finally so the service stops whether doWork returns or throws, and that also
            // removes the timeout that is still pending.
            shutdown();
        }
    };


    private void scheduleTimeout(final String tag) {
        // Fail-safe timer to stop the service if it doesn't finish in time.
        this.timeoutRunnable = () -> {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.getInstance().info(
                        "VivaService - TIMEOUT: stopped: %s after %d milliseconds", tag,
                        60000);
            }
            onTimeout(); // just call this.. it'll by default shutdown but can be overridden
        };
        // Posted 60000 ms ahead, just before the work thread starts, so a quick finish finds it
        // to remove. This is the same figure the timeout log reports.
        handler.postDelayed(timeoutRunnable, 60000L);
    }

    protected final void startForegroundNotification() {
        startForeground(NotificationIds.FOREGROUND_SERVICE_ID, createNotification());
    }

    public abstract Notification createNotification();


    public void shutdown() {
        Logger.getInstance().info("Stopping service: %s", getClass().getSimpleName());
        if (foreground) {
            stopForeground(true);
        }

        Runnable timeoutRunnable = this.timeoutRunnable;
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        stopSelf();
    }

    public void onTimeout() {
        shutdown();
    }

    public abstract void doWork();

    @Override
    public void onCreate() {
        super.onCreate();
        // A Thread can be started only once, so creating it here limits the work to one run per
        // service instance.
        this.workThread = new Thread(backgroundRunnable);
        Logger.getInstance().attach(this);
    }

    @Override
    public void onDestroy() {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.getInstance().info("%s onDestroy", getClass().getSimpleName());
        }
        super.onDestroy();
    }

    public boolean shouldStart(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getBooleanExtra("foreground", false)) {
            // Recorded so that shutdown calls stopForeground only when the service did enter the
            // foreground.
            this.foreground = true;
            startForegroundNotification();
        }
        if (workThread.getState() == Thread.State.NEW) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.getInstance().info("onStartCommand running: %s", getClass().getSimpleName());
            }
            if (shouldStart(intent)) {
                scheduleTimeout(getClass().getSimpleName());
                workThread.start();
            } else {
                // No timeout was posted on this path, so shutdown finds timeoutRunnable null and
                // skips removing it.
                shutdown();
            }
        } else if (Logger.isLoggable(Log.INFO)) {
            Logger.getInstance().info("onStartCommand skipped as already running: %s", getClass().getSimpleName());
        }
        return START_NOT_STICKY;
    }
}
