/*
 * End-to-end Robolectric tests of connecting and disconnecting: the main button, VPN permission,
 * the tunnel service handing over to OpenVPN or the ray engine, server draws, ping checks,
 * timeouts, the disconnect dialog and pausing. Each test shapes server_list or flags before
 * launch, drives the clock with host.skip and reads the status, the engines and the dialogs. Some
 * failures end the app, which host.ended reports.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.outline.vpnv2ray.R;
import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.VpnStatus;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import v2ray.ang.util.AngConfigManager;

import vpnbase.VpnBaseActivity;

public class ConnectionTest extends AppTestBase {

    private JSONObject firstServer() throws Exception {
        return server.data.getJSONArray("server_list").getJSONObject(0);
    }

    /**
     * Port 0 takes a free port and the try closes it again, so nothing listens there and a config
     * pointing at it never connects.
     */
    private void pointConfigAtClosedPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        firstServer().put("config", "client\nremote 127.0.0.1 " + port + "\n");
    }

    private void startConnecting() {
        click(R.id.Connection_VPN_Manager);
        host.skip(1000);
        // Unlike connect, this waits only for OpenVPN to report that it is connecting.
        assertTrue(host.waitFor(() -> VpnStatus.isConnecting(), 5000));
    }

    private boolean dialogHas(Dialog dialog, int id) {
        // A dialog is told apart by a view id it contains, and it must still be showing.
        return dialog.isShowing() && dialog.findViewById(id) != null;
    }

    @Test
    public void shConnectsThroughTheTunnelToOpenVpnThenCheckerToastAndRateDialog() throws Exception {
        launchToMain();
        connect();
        assertTrue(VpnStatus.isConnected());
        assertNotNull(XD_TUNNEL.getInstance());
        assertEquals("connected", status());
        // Right after connecting, a dialog with close_dialog is up; about 17 s later the checker
        // sets the body text and the rate dialog follows.
        assertTrue(dialogHas(latestDialog(), R.id.close_dialog));
        host.skip(17100);
        assertEquals("Connected WorldWide", ((TextView) activity.findViewById(R.id.TXT_body)).getText().toString());
        assertTrue(dialogHas(latestDialog(), R.id.ratingBar));
    }

    @Test
    public void theFirstClickAsksForVpnPermissionAndTheNextConnects() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        launchToMain();
        click(R.id.Connection_VPN_Manager);
        // The consent intent makes the click start the permission activity with request code 85
        // instead of connecting.
        assertEquals(85, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("disconnected", status());
        ShadowVpnService.setPrepareResult(null);
        connect();
    }

    @Test
    public void rayConnectsThroughTheTunnelToTheRayEngine() throws Exception {
        server.data.put("default_protocol", "xd_ray");
        launchToMain();
        connect();
        assertTrue(activity.mainViewModel.isRunning().getValue());
        // The ray engine runs while OpenVPN is not connected, yet the activity still counts the
        // VPN as connected.
        assertFalse(VpnStatus.isConnected());
        assertTrue(activity.isVpnConnected());
    }

    @Test
    public void withEveryProtocolDisabledOpenVpnStartsDirectly() throws Exception {
        // The static tunnel instance may remain from an earlier test, so it is cleared before
        // checking that none starts.
        if (XD_TUNNEL.getInstance() != null) {
            XD_TUNNEL.getInstance().stopTunnel();
        }
        server.data.put("global_enable_xd_sh", false).put("global_enable_xd_ray", false).put("global_enable_xd_tunnel", false);
        launchToMain();
        assertEquals("openvpn", prefs().getString("VpnType", ""));
        connect();
        assertTrue(VpnStatus.isConnected());
        assertNull(XD_TUNNEL.getInstance());
    }

    @Test
    public void aServerWithoutTheTypeIsDrawnAgain() throws Exception {
        // A copy of the first server with ip "lacking" and no types; if it is drawn, another draw
        // follows, so real_ip ends up as the usable server's address.
        JSONObject lacking = new JSONObject(firstServer().toString()).put("ip", "lacking").put("data_tunnel", new JSONObject());
        server.data.getJSONArray("server_list").put(lacking);
        launchToMain();
        connect();
        host.skip(100);
        assertEquals("127.0.0.1", prefs().getString("real_ip", ""));
    }

    @Test
    public void tenFailedPingsShowTryAgainAndRestart() throws Exception {
        // Every ping to this host fails; the status ends at "Try Again" and the app ends within 30
        // s.
        firstServer().getJSONObject("data_tunnel").getJSONObject("xd_sh").put("host_ping", "unreachable.invalid");
        launchToMain();
        click(R.id.Connection_VPN_Manager);
        host.skip(1000);
        assertTrue(host.waitFor(host::ended, 30000));
        assertEquals("Try Again", status());
        assertFalse(VpnStatus.isRunning());
    }

    @Test
    public void withNoServerHavingTheTypeTheDrawsEndAtTheAttemptLimit() throws Exception {
        firstServer().put("data_tunnel", new JSONObject());
        launchToMain();
        click(R.id.Connection_VPN_Manager);
        host.skip(1000);
        // No server can be drawn, so the attempt limit is reached within the first second.
        assertTrue(host.ended());
        assertEquals("Try Again", status());
    }

    @Test
    public void aTypeConfigWithoutCheckPingEndsAtTheAttemptLimit() throws Exception {
        firstServer().getJSONObject("data_tunnel").getJSONObject("xd_sh").remove("CheckPing");
        launchToMain();
        click(R.id.Connection_VPN_Manager);
        host.skip(1000);
        assertTrue(host.ended());
        assertEquals("Try Again", status());
    }

    @Test
    public void withCheckPingOffNothingIsPinged() throws Exception {
        // The unreachable ping host does not stop xd_tunnel from connecting, so nothing is pinged
        // for it.
        firstServer().getJSONObject("data_tunnel").getJSONObject("xd_tunnel").put("host_ping", "unreachable.invalid");
        server.data.put("default_protocol", "xd_tunnel");
        launchToMain();
        connect();
        assertTrue(VpnStatus.isConnected());
    }

    @Test
    public void theServersConfigReachesTheEngines() throws Exception {
        server.data.put("mXDBlockIPV4", true);
        firstServer().getJSONObject("ray_config_options").put("mux", "on");
        launchToMain();
        connect();
        // The OpenVPN profile gets the name and both block flags; the ray side gets one imported
        // server and the mux option in MMKV's SETTING store.
        assertEquals("VPN V2Ray", activity.getProfile().mName);
        assertTrue(activity.getProfile().mXDBlockIPV4);
        assertTrue(activity.getProfile().mXDBlockIPV6);
        assertEquals(1, AngConfigManager.INSTANCE.getServers().size());
        assertEquals("on", MMKV.mmkvWithID("SETTING", 2).decodeString("mux"));
    }

    @Test
    public void rayTextThatImportsNothingShowsFailure() throws Exception {
        firstServer().put("ray_config", "no links here");
        launchToMain();
        click(R.id.Connection_VPN_Manager);
        host.skip(1000);
        assertTrue(host.waitFor(() -> "Import failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void withoutConnectedTheAttemptTimesOutAndReportsTheIp() throws Exception {
        pointConfigAtClosedPort();
        launchToMain();
        startConnecting();
        // After the timeout the backend receives the failed server's ip, the title reads ERROR and
        // OpenVPN is stopped.
        assertTrue(host.waitFor(() -> !server.errIps.isEmpty(), 30000));
        assertEquals("127.0.0.1", server.errIps.get(0));
        assertEquals("disconnected", status());
        assertEquals("ERROR", ((TextView) activity.findViewById(R.id.TXT_title)).getText().toString());
        assertFalse(VpnStatus.isRunning());
    }

    @Test
    public void aClickWhileConnectingCancels() throws Exception {
        pointConfigAtClosedPort();
        launchToMain();
        startConnecting();
        // Two seconds into connecting, a click cancels instead of waiting for the timeout.
        host.skip(2000);
        click(R.id.Connection_VPN_Manager);
        assertEquals("disconnected", status());
        assertFalse(VpnStatus.isRunning());
    }

    @Test
    public void disconnectDialogNoCloseAndOk() throws Exception {
        // With the rate dialog off, only the disconnect dialog can be the latest one.
        server.data.put("show_rate_dialog", false);
        launchToMain();
        connect();
        host.skip(17100);
        // bt_no and close_dialog each close the dialog without disconnecting; clicks are spaced 3
        // s apart.
        for (int id : new int[]{R.id.bt_no, R.id.close_dialog}) {
            host.skip(3000);
            click(R.id.Connection_VPN_Manager);
            Dialog dialog = latestDialog();
            assertTrue(dialogHas(dialog, R.id.bt_ok));
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
        }
        host.skip(3000);
        click(R.id.Connection_VPN_Manager);
        latestDialog().findViewById(R.id.bt_ok).performClick();
        assertEquals("Disconnecting", ((TextView) latestDialog().findViewById(R.id.del_title_txt)).getText().toString());
        // bt_ok shows a Disconnecting dialog, and the disconnect completes about 20 s later.
        host.skip(20100);
        assertEquals("disconnected", status());
        assertFalse(anyEngineRunning());
    }

    @Test
    public void aDisconnectDueWhilePausedFinishesOnResume() throws Exception {
        server.data.put("show_rate_dialog", false);
        launchToMain();
        connect();
        host.skip(17100);
        click(R.id.Connection_VPN_Manager);
        latestDialog().findViewById(R.id.bt_ok).performClick();
        host.controller.pause();
        // The delayed disconnect does not run while paused; OpenVPN stays connected until resume
        // finishes it.
        host.skip(20100);
        assertTrue(VpnStatus.isConnected());
        host.controller.resume();
        host.skip(100);
        assertFalse(VpnStatus.isRunning());
        assertEquals("disconnected", status());
    }

    @Test
    public void protocolSwitchesOnlyWhileDisconnected() throws Exception {
        launchToMain();
        RadioGroup group = activity.findViewById(R.id.Choose_VpnType);
        group.check(R.id.XD_TUNNEL_RadioBtn);
        assertEquals("xd_tunnel", prefs().getString("VpnType", ""));
        connect();
        // While connected the choice is refused with a toast, the check reverts to xd_tunnel and
        // VpnType is kept.
        group.check(R.id.XD_RAY_RadioBtn);
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.XD_TUNNEL_RadioBtn, group.getCheckedRadioButtonId());
        assertEquals("xd_tunnel", prefs().getString("VpnType", ""));
    }

    @Test
    public void anEngineThatStopsClosesTheConnection() throws Exception {
        launchToMain();
        connect();
        // Revoking OpenVPN's service acts as the engine stopping on its own.
        VpnBaseActivity.openVpnService.onRevoke();
        host.skip(100);
        assertEquals("disconnected", status());
        assertFalse(anyEngineRunning());
    }

    @Test
    public void aConnectionStillStartingIsDroppedOnPauseFromTheThirdLaunch() throws Exception {
        // A count of 2 makes this the third launch, from which a pause during connecting stops the
        // engine.
        prefs().edit().putInt("open_main_app", 2).commit();
        pointConfigAtClosedPort();
        launchToMain();
        startConnecting();
        host.controller.pause();
        host.skip(100);
        assertFalse(VpnStatus.isRunning());
    }

    @Test
    public void aSessionLeftRunningIsStoppedAtStart() throws Exception {
        launchToMain();
        connect();
        // A second launch while connected stops the running session.
        host.launch();
        host.skip(100);
        assertFalse(VpnStatus.isRunning());
    }
}
