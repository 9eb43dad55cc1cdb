/*
 * Stand-in for the AppLovin ad SDK, which this app does not ship (ad networks are not rebuilt).
 * It has no ad to give: every load fails.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    /** No ad network answers here: the "no fill" code of every load. */
    public static final int NO_FILL = 204;

    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    /** Loads ads, of which there are none. */
    public static final class AdService {
        public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
            // Always fails with 204, unlike AppLovin, which requests an ad and may call
            // adReceived.
            listener.failedToReceiveAd(NO_FILL);
        }
    }

    private final AdService adService = new AdService();

    private AppLovinSdk() { }

    public static void initializeSdk(Context context) {
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public AdService getAdService() {
        return adService;
    }
}
