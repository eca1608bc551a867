// Stand-in for an app store's update information.
package appupdate;

public class UpdateInfo {

    private final int availableVersionCode;

    UpdateInfo(int availableVersionCode) {
        this.availableVersionCode = availableVersionCode;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    // 1 = no update available, 2 = an update is available (3, an update in progress, never occurs here).
    public int updateAvailability() {
        return availableVersionCode > 0 ? 2 : 1;
    }

    // Every update type (0 = flexible, 1 = immediate) is allowed when an update is available.
    public boolean isUpdateTypeAllowed(int updateType) {
        return updateAvailability() == 2;
    }
}
