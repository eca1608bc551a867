// Stand-in for a permission helper library: hands the request on to the framework.
package permissions;

import android.app.Activity;

public final class PermissionRequester {

    private PermissionRequester() {}

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
