/*
 * Reads the tags of the first track passed and delivers them to the callback. Subclasses decide
 * how the retriever is pointed at that track. Any IOException or RuntimeException while setting
 * the source or reading tags turns the result into null.
 */
package com.mivorio.dev794332.app980324;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track and hands them to the callback: null when they can't be read. */
abstract class TagInfoTask<P> extends InfoLoadTask<P, TrackInfo> {

    private final TrackInfoCallback callback;

    TagInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, P track) throws IOException;

    @Override
    protected TrackInfo doInBackground(P... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only tracks[0] is read; any further arguments are ignored.
            setSource(retriever, tracks[0]);
            return TrackInfo.from(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // release runs after both success and failure. Its own IOException is swallowed so
            // that it cannot replace the result already chosen.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
