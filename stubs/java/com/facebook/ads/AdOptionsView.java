// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): the "AdChoices" view of
// a native ad; a plain, empty FrameLayout.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
