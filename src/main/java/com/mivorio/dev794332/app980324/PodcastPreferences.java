/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * none is stored.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings, from the app's default shared preferences. */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() { }

    public static PlayerType getPlayerType(Context context) {
        // A stored name that no PlayerType matches makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
