// Stand-in for Play's in-app update manager.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;

public class AppUpdateManager {

    AppUpdateManager() {}

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(AppUpdateManagerFactory.availableVersionCode));
    }

    // Starts the store's update flow; its result comes back to the activity's onActivityResult.
    public void startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Ignores the info and update type, always starting the same intent.
        activity.startActivityForResult(new Intent("appupdate.action.UPDATE_FLOW"), requestCode);
    }
}
