/*
 * Reads each cache flag fresh from the default shared preferences on every call, so a changed
 * setting applies to the next query; both flags count as true until set.
 */
package com.mivorio.dev794332.app980324;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The cache settings, from the app's default shared preferences. */
public final class CachePolicy {

    static final String KEY_CACHE_ENABLED = "cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "auto_download";

    private CachePolicy() { }

    private static SharedPreferences prefs() {
        // Fetched on every call, not kept in a field.
        return PreferenceManager.getDefaultSharedPreferences(AudioApplication.getContext());
    }

    /** Whether tracks may be downloaded into the cache; on unless turned off. */
    public static boolean isCacheEnabled() {
        return prefs().getBoolean(KEY_CACHE_ENABLED, true);
    }

    /** Whether tracks left queued are downloaded again when a screen looks at its cache. */
    public static boolean isAutoDownloadEnabled() {
        return prefs().getBoolean(KEY_AUTO_DOWNLOAD, true);
    }
}
