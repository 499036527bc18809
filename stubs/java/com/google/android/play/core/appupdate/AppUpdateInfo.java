// Stand-in for Play Core (com.google.android.play:core 1.x, not served): what the store says
// about an update of the app. The stand-in's store never has one: availability 1
// (UPDATE_NOT_AVAILABLE), install status 0 (UNKNOWN), available version code 0.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    AppUpdateInfo() {
    }

    public int updateAvailability() {
        return 1;
    }

    public int installStatus() {
        return 0;
    }

    public int availableVersionCode() {
        return 0;
    }
}
