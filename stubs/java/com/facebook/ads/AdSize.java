// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): a banner size.
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
