/*
 * A Parcelable playlist track with public fields for its address, texts and TrackType; the type
 * decides asset versus network playback, downloading, sharing and seeking elsewhere.
 * TrackType.from maps the track_types strings and falls back to the uri's form, and tracks count
 * as the same by uri.
 */
package com.mivorio.dev794332.app980324;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {

    /** The kinds of track that the track_types arrays name. */
    public enum TrackType {
        /** a file in the playlist's asset folder */
        ASSET("asset"),
        /** a file on a web server, which can be downloaded */
        FILE("file"),
        /** a live stream */
        STREAM("stream"),
        /** an M3U playlist, replaced by its tracks when the playlist is expanded */
        PLAYLIST("playlist");

        /**
         * The lower-case word used in track_types; matching ignores case.
         */
        final String key;

        TrackType(String key) {
            this.key = key;
        }

        /**
         * Only STREAM is live; FILE and PLAYLIST are not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track_types entry names; a blank entry is told by its file's name. */
        static TrackType from(String key, String uri) {
            // Keys are trimmed and matched without case, a null key as empty; e.g. " Stream "
            // gives STREAM.
            for (TrackType t : values()) {
                if (t.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return t;
                }
            }
            if (uri != null && uri.toLowerCase().endsWith(".m3u")) {
                return PLAYLIST;
            }
            return uri != null && uri.contains("://") ? FILE : ASSET;
        }
    }

    /**
     * Empty texts and type ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Null only inside createFromParcel until the type is read.
     */
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file on a web server, which the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** Whether a shared text names the track's address: for tracks on the web. */
    public boolean shouldShareUri() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /** The same track: the same address. */
    public boolean isSameAs(AudioItem other) {
        // Uris are compared with equals; an item with a null uri matches only itself.
        return other != null && (other == this || (uri != null && uri.equals(other.uri)));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track, one null against a track as different.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's read order; the type goes as its enum
        // name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor arguments are evaluated left to right, in the order they were
            // written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf restores the type from its name and throws for a name that is no TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
