// Stand-in for Play's in-app update service factory. The store answers that no update is
// available unless a test makes one available.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

    // The version code the store offers; 0 = no update.
    static int availableVersionCode;

    private AppUpdateManagerFactory() {}

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }

    public static void setAvailableVersionCode(int versionCode) {
        availableVersionCode = versionCode;
    }
}
