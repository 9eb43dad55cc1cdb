/*
 * Holds a track's cache entry as public mutable fields that callers set directly; only name is
 * fixed when the entry is made.
 */
package com.mivorio.dev794332.app980324;

/** One entry of the audio cache: a track's download state and its cached file. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * One instance handed out by every call to empty(), so any field written on it is seen by
     * every holder.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String name;
    public CacheState state = CacheState.NONE;
    /** Whether the cached file is there to be played. */
    public boolean available;
    /** The cached file's path. */
    public String fileName = "";
    /** The saved playback position, in milliseconds. */
    public int progress;

    CacheItem(String name) {
        this.name = name;
    }

    /** The one shared entry that stands for "not in the cache". */
    public static CacheItem empty() {
        return EMPTY;
    }
}
