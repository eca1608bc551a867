// Stand-in for an app store's in-app update service factory. The store answers that no update is
// available unless a test makes one available.
package appupdate;

import android.content.Context;

public final class UpdateManagerFactory {

    // The version code the store offers; 0 = no update.
    static int availableVersionCode;

    private UpdateManagerFactory() {}

    public static UpdateManager create(Context context) {
        return new UpdateManager();
    }

    public static void setAvailableVersionCode(int versionCode) {
        availableVersionCode = versionCode;
    }
}
