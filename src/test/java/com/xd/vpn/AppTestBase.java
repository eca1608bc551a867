/*
 * Shared setup for the Robolectric app tests. Each test gets a new BackendServer and an AppHost
 * aimed at its url, and engine and server-list state kept in static objects is reset so earlier
 * tests leave nothing behind. Helpers launch through the splash, click and let the click settle,
 * read the status text and check whether either VPN engine runs.
 */
package com.xd.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.outline.vpnv2ray.R;
import com.xd.vpn.host.AppHost;
import com.xd.vpn.host.BackendServer;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;

import vpncontrol.VpnControl;

/** Each test is a fresh install and process, against its own stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected AppHost host;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        server = new BackendServer();
        host = new AppHost(server.url());
        // VpnControl, the ray service and AngConfigManager's list live in static objects across
        // tests, so they are stopped or emptied first.
        VpnControl.stop(host.app);
        Utils.INSTANCE.stopVService(host.app);
        AngConfigManager.INSTANCE.removeAllServers();
        AppUpdateManagerFactory.setAvailableVersionCode(0);
        // Runs whatever those stops posted to the main looper before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
        // The user granted the app VPN permission on an earlier run.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopHost() {
        try {
            host.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already gone
        }
        server.stop();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** Launches, waits for the server's answer and lets the splash end. */
    protected MainActivity launchToMain() throws Exception {
        activity = host.launch();
        host.skip(1500);
        // privacy_url is one of the keys saved from the answer, so its presence means the answer
        // is stored; the extra 15.5 s lets the splash finish.
        assertTrue(host.waitFor(() -> prefs().contains("privacy_url"), 10000));
        host.skip(15500);
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // 50 ms of clock lets the click's posted work run.
        host.skip(50);
    }

    protected String status() {
        return ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks connect and waits until the engine reports connected. */
    protected void connect() {
        click(R.id.Connection_VPN_Manager);
        host.skip(1000);
        // After the first second the engine has up to 10 s to reach "connected".
        assertTrue(host.waitFor(() -> activity.connectionState.equals("connected"), 10000));
    }

    protected boolean anyEngineRunning() {
        // True when OpenVPN runs or the ray view model reports running; a null value counts as not
        // running.
        return VpnStatus.isRunning() || Boolean.TRUE.equals(activity.mainViewModel.isRunning().getValue());
    }
}
