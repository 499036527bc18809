// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): the media view of a
// native ad layout; a plain FrameLayout so the layouts inflate.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
