/*
 * Static helpers that read theme attributes and screen configuration from a Context. Attribute
 * lookups go through the context's theme with references followed. The result is either a resource
 * id, a colour, or 0 or a caller-given fallback when the theme has no value. Text colours are read
 * through a TypedArray that is always recycled. Orientation and width come straight from the
 * current resources.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme and screen facts for the screens and views. */
public final class ThemeUtils {

    private ThemeUtils() { }

    /** The resource id that a theme attribute names, or 0 if it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute ends
        // at the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** A colour theme attribute's value, or 0 if it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the value came from a colour resource, which getColor
        // resolves. Otherwise data already holds the literal colour integer.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getPrimaryTextColor(Context context) {
        // Falls back to 0 when the theme defines no primary text colour.
        return textColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the given colour if the theme has none. */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        return textColor(context, android.R.attr.textColorSecondary, activeColor);
    }

    private static int textColor(Context context, int attr, int fallback) {
        // Reads the attribute as a colour state list so that selector colours work too. Only its
        // default colour is returned.
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            android.content.res.ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading throws.
            a.recycle();
        }
    }

    public static boolean isPortrait(Context context) {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
