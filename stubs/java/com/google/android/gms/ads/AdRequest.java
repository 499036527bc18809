// Stand-in for Google Mobile Ads (play-services-ads 19.x, not served): an ad request; it carries
// nothing, because the stand-in never asks a server.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
