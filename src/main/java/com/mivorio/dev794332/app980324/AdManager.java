/*
 * Fills a screen's ad container by trying each view-ad helper in a fixed order, showing the
 * container on the first success and hiding it otherwise. The last activity and container are
 * remembered weakly so refresh can repeat the load for the same screen.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Places a banner into a screen's ad container through the first view-ad helper that is turned
 * on; with none on, the container is hidden.
 */
public final class AdManager {

    /**
     * Order is priority: the loop stops at the first helper that is enabled, can show and loads.
     */
    private static final ViewAdHelperBase[] HELPERS = {
        new DisabledBannerAdHelper(), new DisabledNativeAdHelper(), new DisabledPopupAdHelper(), new DisabledViewAdHelper()
    };

    /**
     * Weak references let a closed screen be collected; refresh then finds null and does nothing.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private static WeakReference<ViewGroup> lastContainer = new WeakReference<ViewGroup>(null);

    private AdManager() { }

    public static void loadBanner(Activity activity, ViewGroup container) {
        // With no container there is nothing to show or hide, and the remembered screen stays as
        // it was.
        if (container == null) {
            return;
        }
        lastActivity = new WeakReference<Activity>(activity);
        lastContainer = new WeakReference<ViewGroup>(container);
        for (ViewAdHelperBase helper : HELPERS) {
            if (helper.isEnabled() && helper.canShow(activity, container) && helper.loadInto(activity, container, 0)) {
                container.setVisibility(View.VISIBLE);
                return;
            }
        }
        container.setVisibility(View.GONE);
    }

    /** Loads the last screen's banner again. */
    public static void refresh() {
        Activity activity = lastActivity.get();
        ViewGroup container = lastContainer.get();
        if (activity != null && container != null) {
            loadBanner(activity, container);
        }
    }
}
