// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): a native ad (never
// fills, see NativeAdBase).
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView adIconView) {
    }
}
