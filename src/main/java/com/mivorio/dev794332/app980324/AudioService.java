package com.mivorio.dev794332.app980324;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the screens' playlists. */
public class AudioService extends Service {

    /** The playlist that a playlist manager loaded last, for a play that came before it. */
    static volatile Playlist loadedPlaylist;

    /** Called by the playlist managers on their worker thread after each fresh load. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called with the template of a playlist that a playlist manager has just expanded. */
    static void onPlaylistExpanded(Playlist template) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
