// Stand-in for Google Mobile Ads' interstitial ad (plain: a requested ad loads, showing it does
// nothing but log).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private final String unitId;

    private InterstitialAd(String unitId) {
        this.unitId = unitId;
    }

    public static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback callback) {
        Log.i("Ads", "interstitial loaded: " + unitId);
        InterstitialAd ad = new InterstitialAd(unitId);
        // Always loads; the real loader may report onAdFailedToLoad instead.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
    }

    public void show(Activity activity) {
        Log.i("Ads", "interstitial shown: " + unitId);
    }
}
