/*
 * Stand-in for the AppLovin ad SDK, which this app does not ship (ad networks are not rebuilt).
 * It has no ad to give: every load fails.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
