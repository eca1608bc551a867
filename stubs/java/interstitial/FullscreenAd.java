// Stand-in for an ads SDK's interstitial ad (plain: a requested ad loads, showing it does nothing
// but log).
package interstitial;

import adsdk.LoadRequest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class FullscreenAd {

    private final String unitId;

    private FullscreenAd(String unitId) {
        this.unitId = unitId;
    }

    public static void load(Context context, String unitId, LoadRequest request, FullscreenAdLoadCallback callback) {
        Log.i("Ads", "interstitial loaded: " + unitId);
        FullscreenAd ad = new FullscreenAd(unitId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
    }

    public void show(Activity activity) {
        Log.i("Ads", "interstitial shown: " + unitId);
    }
}
