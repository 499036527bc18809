// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): SDK settings; test
// devices mean nothing to the stand-in.
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
