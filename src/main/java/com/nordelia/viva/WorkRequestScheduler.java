package com.nordelia.viva;

import android.content.Context;
import android.location.Location;

import androidx.work.Data;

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
        // Accuracy in metres is rounded to an int, e.g. 12.6 becomes 13.
        builder.putInt("accuracy", Math.round(location.getAccuracy()));
        builder.putString("callerName", callerName);
        f4.w_2.f(context).c(ReportLocationWorker.Companion.buildRequest(builder));
    }

    public static void enqueueLogUpload(Context context, int size, boolean storeLocally, String requester) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("size", size);
        builder.putBoolean("storeLocally", storeLocally);
        builder.putString("workerRequester", requester);
        f4.w_2.f(context).c(VivaLogUploadWorker.Companion.buildRequest(builder));
    }

    static void beginPeriodicHighAccuracy(Context context) {
        if (!isEnabled("beginPeriodicWorkForHighAccuracyLocation")) {
            return;
        }
        // Both periodic requests are enqueued under a fixed name with REPLACE.
        f4.w_2.f(context).e("RepeatingHighAccuracyLocationWorkTag", f4.d_2.REPLACE, HighAccuracyLocationWorker.buildPeriodicRequest());
    }

    static void enqueueMissingToken(Context context) {
        f4.w_2.f(context).e("missingTokenTag", f4.d_2.REPLACE, MissingTokenWorker.buildPeriodicRequest());
    }

    static void beginHighAccuracy(Context context) {
        if (!isEnabled("beginWorkForHighAccuracyLocation")) {
            return;
        }
        f4.w_2.f(context).c(HighAccuracyLocationWorker.buildRequest());
    }

    public static void beginRefreshGeofences(Context context) {
        if (!isEnabled("beginWorkForRefreshGeofences")) {
            return;
        }
        f4.w_2.f(context).c(GeofenceRefreshWorker.buildRequest());
    }

    public static void enqueueWifiWarning(Context context) {
        f4.w_2.f(context).c(WifiWarningWorker.buildRequest());
    }

    static void cancelAllWork(Context context) {
        f4.w_2.f(context).a();
    }

    public static void cancelWorkByTag(Context context, String tag) {
        f4.w_2.f(context).b(tag);
    }

    private static boolean isEnabled(String context) {
        return true;
    }
}
