// Stand-in for Firebase Remote Config (firebase-config 19.x, not served): information about the
// instance, here only its settings.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
