/*
 * Answers whether an ad network is switched on by reading the boolean default preference
 * "ad_network_" plus the network name, false when unset; one shared instance serves every caller.
 */
package com.mivorio.dev794332.app980324;

import android.preference.PreferenceManager;

/** Which ad networks are turned on: a setting per network, off unless set. */
public final class AdConfig {

    private static final AdConfig INSTANCE = new AdConfig();

    private AdConfig() { }

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Reads preferences afresh on each call, so a changed setting counts at once; the context
     * comes from AudioApplication, so its onCreate must have run.
     */
    public boolean isNetworkEnabled(String name) {
        return PreferenceManager.getDefaultSharedPreferences(AudioApplication.getContext())
                .getBoolean("ad_network_" + name, false);
    }
}
