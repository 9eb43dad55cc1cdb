/*
 * Supplies an interstitial helper that never loads or shows anything. It reports provider type
 * NONE, a disabled state and nothing loaded.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;

/***
 * Disabled interstitial helper for AppBrain.
 */

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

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

    /**
     * Still returns a fixed network name, even though every other method here is inert.
     */
    @Override
    public final String getNetworkName() { return "appbrain"; }
}
