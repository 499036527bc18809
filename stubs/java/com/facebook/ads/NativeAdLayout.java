// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): the root of a native
// banner ad layout; a plain FrameLayout so the layouts inflate.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
