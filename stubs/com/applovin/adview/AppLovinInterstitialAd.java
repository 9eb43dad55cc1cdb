/*
 * Stand-in for the AppLovin ad SDK, which this app does not ship (ad networks are not rebuilt).
 * It has no ad to give: every load fails.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() { }

    /** A dialog that never has an ad to show. */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        // Listeners are dropped and showAndRender shows nothing, unlike AppLovin's dialog, which
        // displays the ad.
        return new AppLovinInterstitialAdDialog() {
            @Override
            public void setAdLoadListener(AppLovinAdLoadListener listener) {
            }

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            }

            @Override
            public void showAndRender(AppLovinAd ad) {
            }
        };
    }
}
