// Stand-in for an ads SDK's entry point (plain: initialization completes).
package adsdk;

import adinit.InitializationResult;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdsSdk {

    public interface OnInitializationComplete {
        void onInitializationComplete(InitializationResult result);
    }

    private AdsSdk() {}

    public static void initialize(Context context, OnInitializationComplete listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationResult()));
    }
}
