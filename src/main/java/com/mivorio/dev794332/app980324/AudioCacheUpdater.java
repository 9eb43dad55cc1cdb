/*
 * Handles only ACTION_SET_DOWNLOADED requests. For the cache named by AUDIO_CACHE_FILENAME it
 * takes the registered map, else reads the saved file, else starts an empty map with default
 * capacity; it records the KEY's downloaded file at PATH, then writes the whole map back to the
 * file. The outcome goes out as a local broadcast carrying the request's extras.
 */
package com.mivorio.dev794332.app980324;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache map that is not the current one: the map registered under
 * the file name, else the saved file, else a new map; then saves it.
 */
public class AudioCacheUpdater extends CacheFileService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev794332.app980324.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.mivorio.dev794332.app980324.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Other actions and null intents are ignored without a broadcast.
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.lookupCache(filename);
                if (map == null) {
                    // A map read from the file or made new is only saved here, not registered with
                    // AudioCacheService.
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Path, then availability, then status: setItemStatus notifies any status
                // listener, which then sees a complete entry; read or new maps have no listener.
                // Adding a new key may evict the eldest entry and delete its file.
                map.setItemPath(key, path);
                map.setItemAvailable(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The file is written even when the map came from the registry, so the saved copy
                // follows the change.
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.mivorio.dev794332.app980324.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the cache file name, key and path back.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
