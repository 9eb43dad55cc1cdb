/*
 * Subclasses supply the layout, toolbar choice and parent names, which onCreate applies in order.
 * Up goes to the first named parent that the package manager knows as an activity, clearing the
 * stack above it. One shared runnable is posted on resume and removed on pause, so the ad load
 * runs only if the screen stays resumed for a full second.
 */
package com.mivorio.dev794332.app980324;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, makes the layout's toolbar the
 * action bar, offers Up to a parent screen when one is reachable, and asks the screen to load its
 * ads a moment after it is resumed.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks can find this same instance; a new runnable each time
     * could not be cancelled.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, since findViewById searches the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without this view keeps the theme's action bar, if it has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The arrow follows isParentReachable alone; the actual target is checked only when it
            // is tapped.
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Told the toolbar's colours when a screen has a swatch for them; -1 means the theme's. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single pending load when onResume runs again within the delay.
        handler.removeCallbacks(delayedAdLoad);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Cancelled before the base pause, so leaving within the second skips the ad load for that
        // visit.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Called a moment after the screen is resumed; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** The screens' menus; the base has no items of its own to add. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Ignores inflater and addCommonItems and returns the platform's answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ReachabilityChecker.reachableParent(this);
            if (parent != null) {
                // CLEAR_TOP brings an existing parent instance forward and finishes the activities
                // above it; finish also drops this one.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent to go Up to: an activity of this app that it names. */
    public static class ReachabilityChecker {

        /** The first parent that the screen names that is an activity of this app, or null. */
        static String reachableParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // Throws NameNotFoundException for a name that is not an activity of this
                    // package, and the loop then tries the next name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not one of this app's activities
                }
            }
            return null;
        }

        /** The tag names the screens' design family; every family reaches its parents alike. */
        public boolean isReachable(MivorioActivity activity, String tag) {
            return reachableParent(activity) != null;
        }
    }
}
