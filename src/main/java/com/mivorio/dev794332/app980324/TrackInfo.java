/*
 * Plain holder for a track's title, artist, album and year, filled from a MediaMetadataRetriever.
 */
package com.mivorio.dev794332.app980324;

import android.media.MediaMetadataRetriever;

/** A track's tags. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags that the retriever found in its source. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the source lacks, so any field may be null. The
        // year is kept as the raw string.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
