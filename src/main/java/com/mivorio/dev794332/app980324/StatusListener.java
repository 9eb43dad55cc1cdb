/*
 * Callback that receives a cache key together with the state it was given.
 */
package com.mivorio.dev794332.app980324;

/** Told each time a cache entry's state is set. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
