// Stand-in for an ads SDK's interstitial load callback.
package interstitial;

public abstract class FullscreenAdLoadCallback {

    public void onAdLoaded(FullscreenAd ad) {}
}
