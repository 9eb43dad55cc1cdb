/*
 * Base of the cache-file workers: each start puts the service in the foreground with a sync
 * notification before the IntentService queues the work, and teardown sets destroyed before it
 * drops that notification.
 */
package com.mivorio.dev794332.app980324;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/** A worker that writes a cache map file, started in the foreground by AudioCacheService. */
abstract class CacheFileService extends IntentService {

    /** Set when the service is torn down, so that a pending write reports CANCELLED. */
    protected volatile boolean destroyed;

    CacheFileService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, not once; reusing one notification id means repeated starts update
        // a single notification rather than adding more.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }
}
