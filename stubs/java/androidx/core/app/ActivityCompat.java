// Stand-in for AndroidX Core's ActivityCompat: hands the request on to the framework.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {}

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Has no null-or-empty name check, unlike AndroidX's.
        activity.requestPermissions(permissions, requestCode);
    }
}
