/*
 * Clears the activity's adShowing flag before each interstitial request; it keeps no state of its
 * own.
 */
package com.xd.vpn;

/**
 * Readies the activity for each new interstitial request.
 */
public class AdPreparer {

    public void prepare(MainActivity activity) {
        // onPause reads adShowing to tell an ad from the user leaving; a new ad starts unshown.
        activity.adShowing = false;
    }
}
