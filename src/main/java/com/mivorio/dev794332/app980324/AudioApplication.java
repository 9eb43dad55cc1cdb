/*
 * Keeps the application context in a static field at start-up, so static code such as AdConfig and
 * AudioCacheMap can reach preferences and folders.
 */
package com.mivorio.dev794332.app980324;

import android.app.Application;
import android.content.Context;

/** The app, which hands its context to the static helpers that read settings and files. */
public class AudioApplication extends Application {

    /**
     * Null until onCreate runs; getContext returns it as it stands.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
