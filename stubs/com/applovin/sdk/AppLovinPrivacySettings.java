/*
 * Stand-in for the AppLovin ad SDK, which this app does not ship (ad networks are not rebuilt).
 * It has no ad to give: every load fails.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() { }

    /**
     * Consent is dropped, whereas AppLovin records it.
     */
    public static void setHasUserConsent(boolean hasConsent, Context context) {
    }
}
