/*
 * IntentService built on CacheFileService that saves, one request at a time, the map
 * AudioCacheService has registered under the FILENAME extra, and broadcasts SAVED, CANCELLED or
 * ERROR together with the file name.
 */
package com.mivorio.dev794332.app980324;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to the app's private
 * file of that name.
 */
public class AudioCacheSaver extends CacheFileService {

    private static final String EXTRA = "com.mivorio.dev794332.app980324.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.lookupCache(filename);
        // ERROR stands unless a write succeeds, so a name with no registered map and a failed
        // write both report ERROR.
        String result = "ERROR";
        // destroyed comes from CacheFileService and is checked before writing, so a request
        // handled while the service goes away writes nothing.
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // writeTo replaces the file of that name in the app's private folder.
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.mivorio.dev794332.app980324.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
