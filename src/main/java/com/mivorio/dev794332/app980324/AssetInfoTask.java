/*
 * A TagInfoTask for tracks opened as asset file descriptors; it only supplies how the retriever
 * reads the descriptor's byte range.
 */
package com.mivorio.dev794332.app980324;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    /** The retriever keeps its own copy of the descriptor, so this one is closed at once. */
    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor track) throws IOException {
        // Try-with-resources closes the descriptor even when setDataSource throws, and the
        // IOException passes to the caller.
        try (AssetFileDescriptor fd = track) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }
}
