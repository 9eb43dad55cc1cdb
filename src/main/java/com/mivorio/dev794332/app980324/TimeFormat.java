/*
 * Formats milliseconds as a clock string, with negatives clamped to zero. For example, 65,000
 * gives 1:05, and 3,725,000 is 3725 s, which is 1 h, 2 min, 5 s, giving 1:02:05.
 */
package com.mivorio.dev794332.app980324;

import java.util.Locale;

/** Formats a playing time: m:ss, and h:mm:ss from an hour on. */
public final class TimeFormat {

    private TimeFormat() { }

    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
