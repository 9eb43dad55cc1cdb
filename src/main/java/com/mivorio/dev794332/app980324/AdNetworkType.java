/*
 * Int codes for ad networks, NONE being 0; the private constructor keeps it a constant holder.
 */
package com.mivorio.dev794332.app980324;

/** The ad networks that an ad helper can serve. */
public final class AdNetworkType {
    public static final int NONE = 0;
    public static final int APPLOVIN = 1;

    private AdNetworkType() { }
}
