package com.nordelia.viva;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import api.ApiClient;

/**
 * The app: WorkManager is initialised on demand from here where no start-up provider ran first,
 * and the server client is ready for any screen, also one restored without MainActivity.
 */
public class VivaApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
