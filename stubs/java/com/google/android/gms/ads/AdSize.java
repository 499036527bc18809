// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): a banner size; the stand-in
// shows no banner, so it holds nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {
    }

    public static AdSize getCurrentOrientationBannerAdSizeWithWidth(Context context, int width) {
        return new AdSize();
    }
}
