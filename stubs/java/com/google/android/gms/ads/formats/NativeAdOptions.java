// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): native ad options; none
// are used.
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
