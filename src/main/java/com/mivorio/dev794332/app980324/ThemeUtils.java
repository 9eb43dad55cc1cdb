package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.content.res.Configuration;

/** Reads theme and screen facts for the screens and views. */
public final class ThemeUtils {

    private ThemeUtils() { }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
