/*
 * Gives the app's display name, from its label resource when it has one and otherwise from the
 * package manager's label.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;

/** The app's name, for texts that name it. */
public final class AppInfo {

    private AppInfo() { }

    /** The string resource of the app's label, or 0 if the label is plain text. */
    public static int getAppNameResource(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Takes the id from getAppNameResource; 0 falls back to the plain-text label.
     */
    public static String getAppName(Context context, int resId) {
        return resId != 0 ? context.getString(resId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
