// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): the listener of an
// interstitial.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
