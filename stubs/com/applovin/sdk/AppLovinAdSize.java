/*
 * Stand-in for the AppLovin ad SDK, which this app does not ship (ad networks are not rebuilt).
 * It has no ad to give: every load fails.
 */
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() { }
}
