// Stand-in for Google Mobile Ads' NativeAd: a loaded native ad with its headline.
package com.google.android.gms.ads.nativead;

/**
 * The real NativeAd is abstract.
 */
public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final String headline;

    public NativeAd(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }
}
