// Stand-in for AndroidX Core's ContextCompat: hands each call on to the framework.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {}

    /**
     * No fallback below API 23, unlike AndroidX.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
