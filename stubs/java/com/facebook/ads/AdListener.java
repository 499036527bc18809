// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): the listener of a
// banner or native ad load.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
