// Stand-in for the task an app store's update query returns: its result or failure reaches the
// listeners on the main thread.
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
    private final Exception failure;

    UpdateInfoTask(UpdateInfo info, Exception failure) {
        this.info = info;
        this.failure = failure;
    }

    public UpdateInfoTask addOnSuccessListener(OnSuccessListener listener) {
        if (failure == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(info));
        }
        return this;
    }

    public UpdateInfoTask addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(failure));
        }
        return this;
    }
}
