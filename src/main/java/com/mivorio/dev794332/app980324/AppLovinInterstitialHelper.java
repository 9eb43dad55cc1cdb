/*
 * Drives AppLovin interstitials through the base helper's load and show cycle. load creates an ad
 * dialog and asks the SDK for the next interstitial, with this object as the load and display
 * listener. adReceived then stores the ad, so isLoaded is true only once both the dialog and the
 * ad exist. show renders that stored ad, and adHidden or failedToReceiveAd clear both fields and
 * report back to the base class. The static methods start the SDK and keep a consent flag cached
 * in the default shared preferences.
 */
package com.mivorio.dev794332.app980324;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase
        implements AppLovinAdDisplayListener, AppLovinAdLoadListener {

    private String appKey = null;

    private AppLovinInterstitialAdDialog interstitial;
    private AppLovinAd loadedAd;

    public AppLovinInterstitialHelper(String appKey) {
        this.appKey = appKey;

        new StringBuilder("AppLovinInterstitialHelper - applovin interstitial app key ").append(this.appKey);
    }

    @Override
    protected final boolean isEnabled() {
        return AdConfig.getInstance().isNetworkEnabled("applovin");
    }

    @Override
    protected final int getProviderType() {
        return AdNetworkType.APPLOVIN;
    }

    static void initSdk(Context context) {
        if (context != null) {
            AppLovinSdk.initializeSdk(context);
        }
    }

    /**
     * Tells AppLovin about consent only when the value differs from the cached one. With no stored
     * key it always updates, because the contains check short-circuits first. With stored true and
     * hasConsent false it updates. With stored true and hasConsent true it does nothing.
     */
    static void setConsent(Context context, boolean hasConsent) {
        if (context != null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean needUpdate = !pref.contains("applovin_consent")
                    || pref.getBoolean("applovin_consent", true) != hasConsent;

            if (needUpdate) {
                AppLovinPrivacySettings.setHasUserConsent(hasConsent, context);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", hasConsent).apply();
            }
        }
    }

    @Override
    protected final boolean isLoaded() {
        return interstitial != null && loadedAd != null;
    }

    @Override
    protected final boolean load(Activity activity) {
        // Each call replaces any earlier dialog. It returns true once the request is sent, not
        // when an ad arrives.
        if (activity != null && isEnabled()) {
            AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
            interstitial = AppLovinInterstitialAd.create(sdk, activity);

            if (interstitial != null) {
                interstitial.setAdLoadListener(this);
                interstitial.setAdDisplayListener(this);

                sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            }
            return interstitial != null;
        }
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        if (isEnabled()) {
            // Both the dialog and an ad delivered to adReceived are needed. Otherwise a warning is
            // logged and false is returned.
            if (interstitial != null) {
                if (loadedAd != null) {
                    beforeShow(activity);
                    interstitial.showAndRender(loadedAd);
                    return true;
                } else {
                    Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
                }
            } else {
                Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
            }
        }
        return false;
    }

    @Override
    protected final void destroy() {
        interstitial = null;
        loadedAd = null;
    }

    @Override
    protected final void reset() {
        interstitial = null;
        loadedAd = null;
    }

    @Override
    public final String getNetworkName() { return "applovin"; }

    // AppLovin callbacks
    @Override
    public final void adReceived(AppLovinAd ad) {
        loadedAd = ad;

        validateAppKey();
    }

    @Override
    public final void failedToReceiveAd(int errorCode) {
        validateAppKey();

        // Clearing both fields makes isLoaded false before the failure is reported.
        interstitial = null;
        loadedAd = null;

        onAdFailedToLoad();
    }

    @Override
    public final void adDisplayed(AppLovinAd ad) {

    }

    @Override
    public final void adHidden(AppLovinAd ad) {

        // The shown ad is used once. State is dropped before onAdClosed and onAdFinished, so
        // isLoaded is already false during those callbacks.
        interstitial = null;
        loadedAd = null;

        onAdClosed();
        onAdFinished();
    }

    private void validateAppKey() {

        if ("".equals(appKey)) {
        }
    }

}
