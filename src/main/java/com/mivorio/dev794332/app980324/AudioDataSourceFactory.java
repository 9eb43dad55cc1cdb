/*
 * Builds a DataSource around a fresh MediaPlayer for one track, chooses where it reads from and
 * starts asynchronous preparation; AudioService supplies the listeners and marks the source
 * prepared once told. The source's flags record whether it plays from the network and whether it
 * is live, and being live rules out seeking.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Makes the data source of a track: an asset of the playlist's folder, the track's cached file, a
 * remote file or a live stream, each played by a MediaPlayer.
 */
final class AudioDataSourceFactory {

    /** What a data source can be asked to do beyond play and pause. */
    enum Control { SEEK_TO }

    private AudioDataSourceFactory() { }

    /** A track's MediaPlayer, with what is known of where it plays from. */
    static final class DataSource {
        /**
         * One player per source; release ends it, so a source is not reused afterwards.
         */
        final MediaPlayer player = new MediaPlayer();
        /** Played from the network, not from an asset or the cache. */
        final boolean streaming;
        /**
         * Live streams have no position to seek to, so supports refuses SEEK_TO for them.
         */
        private final boolean live;
        /**
         * Set by AudioService.startPlayback and cleared by release; written and read on different
         * threads, hence volatile.
         */
        volatile boolean prepared;

        DataSource(boolean streaming, boolean live) {
            this.streaming = streaming;
            this.live = live;
        }

        boolean supports(Control control) {
            return control == Control.SEEK_TO && !live;
        }

        void seekTo(int ms) {
            // Before preparation the seek is dropped instead of reaching the player.
            if (prepared && supports(Control.SEEK_TO)) {
                player.seekTo(ms);
            }
        }

        void release() {
            // Cleared first so readers of prepared stop using the player before it is released.
            prepared = false;
            player.release();
        }
    }

    /** Opens the track and starts preparing it; the service hears of it through its listeners. */
    static DataSource create(Context context, Playlist playlist, AudioItem item, String cachedPath,
                             AudioAttributes attributes, AudioService listener) throws IOException {
        // A cache path counts only if the file still exists; otherwise the track plays from its
        // uri.
        boolean cached = cachedPath != null && new File(cachedPath).exists();
        // streaming is true for a non-asset track with no cached file, e.g. a FILE track not yet
        // downloaded, or any STREAM.
        DataSource source = new DataSource(!item.isAsset() && !cached, item.type.isLiveStream());
        MediaPlayer player = source.player;
        player.setAudioAttributes(attributes);
        // AudioService gets the prepared, completion and error events of this player.
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder: folder "sounds" and uri "a.mp3"
                // give "sounds/a.mp3"; a null or empty folder uses the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cached ? cachedPath : item.uri);
            }
            // Returns at once; onPrepared follows on the listener when the player is ready, or
            // onError on failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On any failure the player is released so it is not left open, and a RuntimeException
            // is wrapped so callers catch only IOException.
            source.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return source;
    }
}
