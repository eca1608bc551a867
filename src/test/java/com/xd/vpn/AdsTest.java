/*
 * Robolectric tests of ad behaviour, read mostly from log lines: when the ads SDK initializes and
 * with which id, when interstitials load and show, and how the native slot is filled. Each test
 * edits the backend data or saved preferences before launch, then advances the clock with
 * host.skip and counts matching log entries.
 */
package com.xd.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.outline.vpnv2ray.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppTestBase {

    /**
     * Counts the entries under a tag whose message contains text; an empty text counts every entry
     * under that tag.
     */
    private long n(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    private JSONObject admob() throws Exception {
        return server.data.getJSONArray("admob_list").getJSONObject(0);
    }

    /**
     * The same wait for the saved answer (privacy_url) as launchToMain, but it stops 100 ms later
     * instead of letting the splash end.
     */
    private void answer() {
        host.skip(1500);
        assertTrue(host.waitFor(() -> prefs().contains("privacy_url"), 10000));
        host.skip(100);
    }

    @Test
    public void initializesOnceWhenTheAnswerGivesAppUnitIdRenamingTheManifestId() throws Exception {
        activity = host.launch();
        host.skip(1000);
        // Nothing under either tag before the answer arrives, so initialization waits for the
        // answer's AppUnitId.
        assertEquals(0, n("****>", "") + n("Ads", ""));
        answer();
        assertEquals(1, n("****>", "Name Found: app-id-from-manifest"));
        assertEquals(1, n("****>", "ReNamed Found: app-unit"));
        assertEquals(1, n("Ads", "native ad loaded: native-unit"));
    }

    @Test
    public void initializesAtCreateFromASavedAppUnitIdAndNotAgainOnTheAnswer() throws Exception {
        prefs().edit().putString("AppUnitId", "saved-unit").commit();
        activity = host.launch();
        host.skip(100);
        assertEquals(1, n("****>", "ReNamed Found: saved-unit"));
        answer();
        // Two lines under that tag in all: the Name and ReNamed pair from the initialization at
        // create, and none added by the answer.
        assertEquals(2, n("****>", ""));
        assertEquals(1, n("Ads", "native ad loaded"));
    }

    @Test
    public void noAppUnitIdNoInitialization() throws Exception {
        // The word "empty" as AppUnitId counts as no id, so neither initialization nor native
        // loading happens.
        admob().put("AppUnitId", "empty");
        launchToMain();
        assertEquals(0, n("****>", "") + n("Ads", ""));
    }

    @Test
    public void connectLoadsAndShowsAnInterstitialAndEachRequestClearsAdShowing250msLater() throws Exception {
        launchToMain();
        assertEquals(0, n("Ads", "interstitial"));
        connect();
        assertTrue(n("Ads", "interstitial loaded: interstitial-unit") > 0);
        assertTrue(n("Ads", "interstitial shown: interstitial-unit") > 0);
        assertTrue(n("========>", "interstitial is Showed.") > 0);
        assertTrue(activity.adShowing);
        // While adShowing is true, a pause counts as the ad covering the activity and the engine
        // keeps running; once the flag clears 250 ms after resume, a pause stops it.
        host.controller.pause();
        assertTrue(anyEngineRunning());
        host.controller.resume();
        host.skip(250);
        assertFalse(activity.adShowing);
        host.controller.pause();
        assertFalse(anyEngineRunning());
    }

    @Test
    public void noAdsWithoutVpnWhenShowAdsWhenVpnDisabledIsOff() throws Exception {
        server.data.put("ShowAds_WhenVpnDisabled", false);
        admob().put("ShowIn_OpenApp_AdmobInterstitial", true);
        launchToMain();
        // With the VPN off nothing loads: the ads gate logs its return branch and the native
        // template stays hidden, yet connecting still shows an interstitial.
        assertEquals(0, n("Ads", "") + n("---->", "ads continue"));
        assertTrue(n("---->", "ads return") > 0);
        assertFalse(shown(R.id.admobNativeAd));
        connect();
        assertTrue(n("Ads", "interstitial shown") > 0);
    }

    @Test
    public void openAppInterstitialShowsSixSecondsAfterAdsInitialize() throws Exception {
        admob().put("ShowIn_OpenApp_AdmobInterstitial", true);
        activity = host.launch();
        answer();
        assertEquals(1, n("Ads", "interstitial loaded"));
        // No show 5.8 s after answer() returns and one by 6.1 s, which puts the open-app
        // interstitial about six seconds after initialization.
        host.skip(5800);
        assertEquals(0, n("Ads", "interstitial shown"));
        host.skip(300);
        assertEquals(1, n("Ads", "interstitial shown"));
        host.skip(9000);
        connect();
        // Three loads by the end of connecting, the open-app one included, and no "(Return From
        // Load)" line.
        assertEquals(3, n("Ads", "interstitial loaded"));
        assertEquals(0, n("========>", "(Return From Load)"));
    }

    @Test
    public void customNativeCardShowsTheImageOpensTheUrlAndCloses() throws Exception {
        server.data.put("show_custom_ads_native", true);
        launchToMain();
        assertTrue(shown(R.id.custom_native_ads));
        ImageView image = activity.findViewById(R.id.custom_native_ads_image);
        assertTrue(host.waitFor(() -> image.getDrawable() != null, 5000));
        click(R.id.custom_native_ads);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The card's link is the ads/native path under the backend url.
        assertEquals(server.url() + "ads/native", opened.getDataString());
        click(R.id.linearLayout_close_ads_custom);
        assertFalse(shown(R.id.custom_native_ads));
        // With the custom card on, no native ad is requested.
        assertEquals(0, n("Ads", "native"));
    }

    @Test
    public void templateShowsTheLoadedNativeAdWhenCustomIsOff() throws Exception {
        launchToMain();
        assertFalse(shown(R.id.custom_native_ads));
        assertTrue(shown(R.id.admobNativeAd));
        ViewGroup template = activity.findViewById(R.id.admobNativeAd);
        // The template's first child shows text built from the native unit id of the loaded ad.
        assertEquals("Ad native-unit", ((TextView) template.getChildAt(0)).getText().toString());
    }
}
