// Stand-in for Google Mobile Ads' native ad loader (plain: a requested ad loads, its headline
// naming the ad unit).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final String unitId;
    private final NativeAd.OnNativeAdLoadedListener listener;

    private AdLoader(String unitId, NativeAd.OnNativeAdLoadedListener listener) {
        this.unitId = unitId;
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored and nothing is fetched; the real loader requests an ad and may
        // fail.
        Log.i("Ads", "native ad loaded: " + unitId);
        NativeAd ad = new NativeAd("Ad " + unitId);
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(ad));
    }

    public static class Builder {

        private final String unitId;
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String unitId) {
            this.unitId = unitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        // No ad events are reported, so the listener is not kept.
        public Builder withAdListener(AdListener adListener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(unitId, listener);
        }
    }
}
