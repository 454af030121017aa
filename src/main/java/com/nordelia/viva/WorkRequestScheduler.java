/*
 * Static entry points that build WorkManager requests for location reporting, log upload,
 * high-accuracy location, geofence refresh, wifi warnings and missing tokens, or that cancel work.
 * One-off requests are enqueued anew on every call. Periodic ones are enqueued as unique work by
 * name with REPLACE, so a repeat call replaces the existing schedule instead of adding a second
 * one. Several methods first pass through isEnabled.
 */
package com.nordelia.viva;

import android.content.Context;
import android.location.Location;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import com.nordelia.viva.location.GeofenceRefreshWorker;
import com.nordelia.viva.location.HighAccuracyLocationWorker;
import com.nordelia.viva.location.ReportLocationWorker;
import com.nordelia.viva.location.WifiWarningWorker;
import com.nordelia.viva.logging.VivaLogUploadWorker;

public class WorkRequestScheduler {

    public static void enqueueLocationReport(Context context, Location location, String callerName) {
        if (!isEnabled("ReportLocationWorker")) {
            return;
        }

        Data.Builder builder = new Data.Builder();
        builder.putDouble("latitude", location.getLatitude());
        builder.putDouble("longitude", location.getLongitude());
        // The float accuracy is rounded to the nearest int, so 12.5 becomes 13.
        builder.putInt("accuracy", Math.round(location.getAccuracy()));
        builder.putString("callerName", callerName);
        WorkManager.getInstance(context).enqueue(ReportLocationWorker.Companion.createRequest(builder));
    }

    public static void enqueueLogUpload(Context context, int size, boolean storeLocally, String requester) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("size", size);
        builder.putBoolean("storeLocally", storeLocally);
        builder.putString("workerRequester", requester);
        WorkManager.getInstance(context).enqueue(VivaLogUploadWorker.Companion.createRequest(builder));
    }

    static void beginPeriodicHighAccuracy(Context context) {
        if (!isEnabled("beginPeriodicWorkForHighAccuracyLocation")) {
            return;
        }
        // A unique name with REPLACE means at most one periodic high-accuracy schedule exists
        // under this name.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("RepeatingHighAccuracyLocationWorkTag", ExistingPeriodicWorkPolicy.REPLACE, HighAccuracyLocationWorker.buildPeriodicRequest());
    }

    static void enqueueMissingToken(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("missingTokenTag", ExistingPeriodicWorkPolicy.REPLACE, MissingTokenWorker.buildPeriodicRequest());
    }

    static void beginHighAccuracy(Context context) {
        if (!isEnabled("beginWorkForHighAccuracyLocation")) {
            return;
        }
        WorkManager.getInstance(context).enqueue(HighAccuracyLocationWorker.buildRequest());
    }

    public static void beginRefreshGeofences(Context context) {
        if (!isEnabled("beginWorkForRefreshGeofences")) {
            return;
        }
        WorkManager.getInstance(context).enqueue(GeofenceRefreshWorker.buildRequest());
    }

    public static void enqueueWifiWarning(Context context) {
        WorkManager.getInstance(context).enqueue(WifiWarningWorker.buildRequest());
    }

    /**
     * Cancels every unfinished request this app's WorkManager holds, including both unique
     * periodic schedules.
     */
    static void cancelAllWork(Context context) {
        WorkManager.getInstance(context).cancelAllWork();
    }

    public static void cancelWorkByTag(Context context, String tag) {
        // Matches by tag, not by unique work name, so passing a unique name such as
        // missingTokenTag cancels that work only if the request also carries it as a tag.
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
    }

    private static boolean isEnabled(String workName) {
        // Returns true for every name, so each guarded method always goes on to enqueue.
        return true;
    }
}
