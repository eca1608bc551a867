// Stand-in for an ads SDK's native ad loader (plain: a requested ad loads, its headline naming the
// ad unit).
package adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeLoader {

    public interface OnNativeAdLoaded {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final String unitId;
    private final OnNativeAdLoaded listener;

    private NativeLoader(String unitId, OnNativeAdLoaded listener) {
        this.unitId = unitId;
        this.listener = listener;
    }

    public void loadAd(LoadRequest request) {
        Log.i("Ads", "native ad loaded: " + unitId);
        NativeAd ad = new NativeAd("Ad " + unitId);
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(ad));
    }

    public static class Builder {

        private final String unitId;
        private OnNativeAdLoaded listener;

        public Builder(Context context, String unitId) {
            this.unitId = unitId;
        }

        public Builder forNativeAd(OnNativeAdLoaded listener) {
            this.listener = listener;
            return this;
        }

        // No ad events are reported, so the listener is not kept.
        public Builder withAdListener(AdEventListener adListener) {
            return this;
        }

        public NativeLoader build() {
            return new NativeLoader(unitId, listener);
        }
    }
}
