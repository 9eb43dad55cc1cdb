/*
 * Points the shared TagInfoTask's metadata retriever at a web URL so that it can read a remote
 * track's tags.
 */
package com.mivorio.dev794332.app980324;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on a web server. */
public class RemoteInfoTask extends TagInfoTask<String> {

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The header map is empty, so the request goes out with no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
