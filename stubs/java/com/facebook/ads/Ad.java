// Stand-in for Facebook Audience Network (audience-network-sdk 6.x, not served): the common type of
// every ad, passed back in each listener callback.
package com.facebook.ads;

public interface Ad {
}
