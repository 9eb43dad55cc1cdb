/*
 * IntentService that, for each request, reads the cache file named by the FILENAME extra,
 * registers the resulting map with AudioCacheService and broadcasts the outcome locally. Requests
 * run one at a time on the service's worker thread. The outcome is the last part of the broadcast
 * action, and the file name and MERGE_AND_DELETE flag are echoed back so the receiver can act on
 * them.
 */
package com.mivorio.dev794332.app980324;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Reads a saved cache map from the app's private files and registers it with AudioCacheService. */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.mivorio.dev794332.app980324.extra.";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result;
        // getFileStreamPath resolves the name in the app's private files folder.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(file);
                // Checked after the read, so a map read while the service was going away is
                // dropped rather than registered.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Only echoed; this service neither merges nor deletes.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
