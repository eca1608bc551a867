// Stand-in for Play's in-app update information.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

    private final int availableVersionCode;

    AppUpdateInfo(int availableVersionCode) {
        this.availableVersionCode = availableVersionCode;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS never occurs here.
    public int updateAvailability() {
        // Any code above 0 counts, even one not newer than the installed app.
        return availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    // Every update type is allowed when an update is available.
    public boolean isUpdateTypeAllowed(int updateType) {
        return updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
