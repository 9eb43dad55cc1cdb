/*
 * Provides an interstitial helper that does nothing: provider type NONE, disabled, and never
 * loaded. load and show both return false without touching the activity, and destroy has nothing
 * to release.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final int getProviderType() {
        return AdNetworkType.NONE;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean load(Activity activity) {
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final void destroy() { }

    @Override
    protected final boolean isLoaded() {
        return false;
    }
}
