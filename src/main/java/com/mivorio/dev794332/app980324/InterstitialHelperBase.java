/*
 * Sets out what one ad network's helper fills in: abstract methods for enabling, loading, showing,
 * load state and teardown, while reset and the failure, close and finish hooks do nothing unless
 * overridden.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;
import android.content.Context;

/** A full-screen ad of one network: loaded ahead, then shown. */
public abstract class InterstitialHelperBase {

    protected abstract int getProviderType();

    protected abstract boolean isEnabled();

    /** True when a request was started. */
    protected abstract boolean load(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract void destroy();

    protected abstract boolean isLoaded();

    protected void reset() {
    }

    public String getNetworkName() {
        return "none";
    }

    /** Called just before an ad is shown. */
    protected void beforeShow(Context context) {
    }

    protected void onAdFailedToLoad() {
    }

    protected void onAdClosed() {
    }

    protected void onAdFinished() {
    }
}
