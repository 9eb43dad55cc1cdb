package com.mivorio.dev794332.app980324;

import android.app.PendingIntent;

/** What the screens ask of the audio cache. */
public interface AudioCacheApi {
    void selectCache(String filename);

    void mergeAndDeleteLoad(String filename);

    boolean startDownload(String uri);

    boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    String getCurrentFilename();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    void setItemAvailable(String uri, boolean available);

    void setItemProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.CacheState status);

    String getItemPath(String uri);
}
