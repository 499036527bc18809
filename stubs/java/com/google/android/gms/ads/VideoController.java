// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): the video part of a native
// ad.
package com.google.android.gms.ads;

public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
