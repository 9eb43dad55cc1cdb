/*
 * Single-method callback through which tag reads deliver their TrackInfo.
 */
package com.mivorio.dev794332.app980324;

/** Hears a track's tags; null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
