// Stand-in for the task an app store's update query returns: the store always answers, and its
// result reaches the success listener on the main thread.
package appupdate;

import android.os.Handler;
import android.os.Looper;

public class UpdateInfoTask {

    public interface OnSuccessListener {
        void onSuccess(UpdateInfo info);
    }

    public interface OnFailureListener {
        void onFailure(Exception exception);
    }

    private final UpdateInfo info;

    UpdateInfoTask(UpdateInfo info) {
        this.info = info;
    }

    public UpdateInfoTask addOnSuccessListener(OnSuccessListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(info));
        return this;
    }

    public UpdateInfoTask addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
