// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): the native ad base type,
// here only for its Image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
