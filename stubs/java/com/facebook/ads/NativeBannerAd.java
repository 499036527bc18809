// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): a native banner ad
// (never fills, see NativeAdBase).
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
    }

    public void registerViewForInteraction(View view, ImageView adIconView) {
    }
}
