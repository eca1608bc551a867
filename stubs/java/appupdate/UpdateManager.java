// Stand-in for an app store's in-app update manager.
package appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class UpdateManager {

    UpdateManager() {}

    public UpdateInfoTask getUpdateInfo() {
        return new UpdateInfoTask(new UpdateInfo(UpdateManagerFactory.availableVersionCode));
    }

    // Starts the store's update flow; its result comes back to the activity's onActivityResult.
    public void startUpdateFlowForResult(UpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent("appupdate.action.UPDATE_FLOW"), requestCode);
    }
}
