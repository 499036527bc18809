// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): an interstitial that never
// fills. Every load posts onAdFailedToLoad on the main looper; isLoaded() is false.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    // The app sets the listener after loadAd, so the listener is read when the answer arrives.
    public void loadAd(AdRequest adRequest) {
        NoFill.post(() -> adListener);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
