// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): the media view of a native
// ad layout; a plain FrameLayout so the layouts inflate.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
