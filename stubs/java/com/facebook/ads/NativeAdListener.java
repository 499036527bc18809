// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): the listener of a
// native ad.
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}
