/*
 * Robolectric tests of startup: the initialize request and its token, saving the answer into
 * preferences, protocol choice, domain fallback and retries, the network and other-VPN dialogs,
 * the open message, the update dialog, and ending on an empty or unreadable server list. relaunch
 * and network set up each case, and the assertions read preferences, recorded requests, dialogs
 * and started intents.
 */
package com.xd.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.outline.vpnv2ray.R;
import com.xd.vpn.host.BackendServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InitializationTest extends AppTestBase {

    // A new activity in the same install; waits for the server's answer to be saved.
    private void relaunch() throws Exception {
        // Closes the earlier activity and removes privacy_url, so the wait below sees this
        // launch's answer rather than one saved before.
        if (host.controller != null) {
            host.controller.pause().stop().destroy();
        }
        prefs().edit().remove("privacy_url").commit();
        activity = host.launch();
        host.skip(1500);
        assertTrue(host.waitFor(() -> prefs().contains("privacy_url"), 10000));
    }

    private void domains(String... urls) {
        // Each url is encrypted by BackendServer.encryptDomain and the results are joined by
        // commas, in the order they are tried.
        prefs().edit().putString("domains", Arrays.stream(urls).map(BackendServer::encryptDomain)
                .collect(Collectors.joining(","))).commit();
    }

    private int checked() {
        return ((RadioGroup) activity.findViewById(R.id.Choose_VpnType)).getCheckedRadioButtonId();
    }

    private boolean anyOption() {
        return shown(R.id.XD_SH_RadioBtn) || shown(R.id.XD_RAY_RadioBtn) || shown(R.id.XD_TUNNEL_RadioBtn);
    }

    // A network as the platform names it (Robolectric's own have no type name).
    private void network(int type, String name, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        ReflectionHelpers.setField(info, "mTypeName", name);
        // The shadowed ConnectivityManager then reports this info for the given type.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void initializesWithAValidTokenSavesTheAnswerAndShowsTheMainScreen() throws Exception {
        prefs().edit().putString("lang", "de").commit();
        // The token depends on the date, so values taken before and after the launch together
        // cover a change that happens while it runs.
        String before = BackendServer.authToken(new Date());
        launchToMain();
        Map<String, String> form = server.requests.get(0);
        String auth = form.get("auth");
        assertTrue(auth.equals(before) || auth.equals(BackendServer.authToken(new Date())));
        assertEquals("initialize|de|com.outline.vpnv2ray|1|a1b2c3d4e5f60718", String.join("|", form.get("command"),
                form.get("lang"), form.get("package"), form.get("version"), form.get("username")));
        Map<String, ?> saved = prefs().getAll();
        String base = server.url().replaceAll("/$", "");
        JSONObject ad = server.data.getJSONArray("admob_list").getJSONObject(0);
        for (String k : ("AppUnitId InterstitialUnitId NativeUnitId AppOpenUnitId ShowIn_OpenApp_AdmobInterstitial "
                + "Enable_AdmobOpenApp global_enable_xd_tunnel global_enable_xd_sh global_enable_xd_ray show_rate_dialog "
                + "default_protocol mXDBlockIPV6 notification share_content share_url support_url privacy_url "
                + "CustomAds_full_url ShowAds_WhenVpnDisabled").split(" ")) {
            // A key present in the first admob entry is read from there and any other key from the
            // top level; ${base} becomes the server url without its trailing slash.
            Object want = ad.has(k) ? ad.get(k) : server.data.get(k);
            assertEquals(k, String.valueOf(want).replace("${base}", base), String.valueOf(saved.get(k)));
        }
        assertEquals("127.0.0.1", new JSONArray(prefs().getString("server_list", "")).getJSONObject(0).getString("ip"));
        assertEquals(2, new JSONArray(prefs().getString("lang_list", "")).length());
        // With lang "de" the answer's translations are saved, and the status shows the translated
        // "Getrennt".
        assertEquals("Verbunden", new JSONObject(prefs().getString("lang_content", "")).getString("connected"));
        assertFalse(shown(R.id.linear_splash));
        assertTrue(shown(R.id.linear_main));
        assertEquals("Getrennt", status());
        assertNull(latestDialog());
        // A request with a wrong auth gets the result "error".
        String wrong = new OkHttpClient().newCall(new Request.Builder().url(server.url())
                .post(new FormBody.Builder().add("auth", "x").add("command", "initialize").build()).build())
                .execute().body().string();
        assertEquals("error", new JSONObject(wrong).getString("result"));
    }

    @Test
    public void radioGroupTakesForcedThenSavedThenDefaultProtocol() throws Exception {
        // First the default protocol applies; after a click the saved choice beats it; then
        // force_default_protocol beats both and is saved as VpnType.
        server.data.put("default_protocol", "xd_ray");
        relaunch();
        assertEquals(R.id.XD_RAY_RadioBtn, checked());
        click(R.id.XD_TUNNEL_RadioBtn);
        relaunch();
        assertEquals(R.id.XD_TUNNEL_RadioBtn, checked());
        server.data.put("force_default_protocol", "xd_sh");
        relaunch();
        assertEquals(R.id.XD_SH_RadioBtn, checked());
        assertEquals("xd_sh", prefs().getString("VpnType", ""));
    }

    @Test
    public void oneOrNoEnabledProtocolHidesTheOptionsAndNoneGivesOpenvpn() throws Exception {
        server.data.put("global_enable_xd_tunnel", false).put("global_enable_xd_ray", false);
        launchToMain();
        // With a single protocol enabled the option buttons are hidden and that protocol becomes
        // VpnType; with none enabled, VpnType is openvpn.
        assertFalse(anyOption());
        assertEquals("xd_sh", prefs().getString("VpnType", ""));
        server.data.put("global_enable_xd_sh", false);
        relaunch();
        host.skip(15500);
        assertFalse(anyOption());
        assertEquals("openvpn", prefs().getString("VpnType", ""));
    }

    @Test
    public void errorsAndRefusalsMoveOnToTheNextDomain() throws Exception {
        BackendServer refusing = new BackendServer();
        refusing.data.put("result", "error").put("body", "Maintenance");
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Tried in order: a closed port, a server whose error body Maintenance is toasted, then
        // the working server; each server is asked exactly once.
        domains("http://127.0.0.1:" + closed + "/", refusing.url(), server.url());
        relaunch();
        assertTrue(ShadowToast.showedToast("Maintenance"));
        assertEquals(1, refusing.requests.size());
        assertEquals(1, server.requests.size());
        refusing.stop();
    }

    @Test
    public void stopsAfterSixTries() throws Exception {
        server.data.put("result", "error").put("body", "Down");
        activity = host.launch();
        host.skip(1500);
        assertTrue(host.waitFor(() -> server.requests.size() >= 6, 10000));
        // A further second of running brings no seventh request.
        host.runFor(1000);
        assertEquals(6, server.requests.size());
    }

    @Test
    public void withoutNetworkTheNoNetworkDialogShowsAndRetryRestarts() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED);
        activity = host.launch();
        host.skip(2000);
        Dialog dialog = latestDialog();
        // With no connected network, a dialog that cannot be cancelled appears before any request;
        // retry finishes the activity and starts MainActivity again.
        assertTrue(dialog.isShowing() && !shadowOf(dialog).isCancelable());
        assertTrue(server.requests.isEmpty());
        dialog.findViewById(R.id.BTN_RetryVpn).performClick();
        assertTrue(activity.isFinishing() && !dialog.isShowing());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void anotherVpnShowsItsDialogOncePerInstall() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
        // A connected VPN network brings up its own dialog; settings opens the VPN settings screen
        // and retry restarts the activity.
        network(ConnectivityManager.TYPE_VPN, "VPN", NetworkInfo.State.CONNECTED);
        activity = host.launch();
        host.skip(2000);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing() && !shadowOf(dialog).isCancelable());
        assertTrue(server.requests.isEmpty());
        dialog.findViewById(R.id.XD_BTN_SettingsVpn).performClick();
        assertEquals("android.net.vpn.SETTINGS", started().getAction());
        dialog.findViewById(R.id.XD_BTN_RetryVpn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        relaunch();
        // The latest dialog is still the old one, so a later launch in the same install does not
        // show it again.
        assertSame(dialog, latestDialog());
    }

    @Test
    public void openMessageShowsEveryThirdLaunchOnceAndNeverEmpty() throws Exception {
        server.data.put("open_message", "Hello");
        String[] want = {"", "", "Hello"};
        for (String text : want) {
            relaunch();
            assertEquals(text, messages());
        }
        prefs().edit().putInt("open_main_app", 5).commit();
        relaunch();
        server.data.put("open_message", "empty");
        prefs().edit().putInt("open_main_app", 8).commit();
        relaunch();
        // messages joins the text of every dialog shown in this test, so the one Hello means that
        // neither later launch added a message, neither with a higher open_main_app nor with
        // open_message "empty".
        assertEquals("Hello", messages());
    }

    private String messages() {
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.TXT_content))
                .filter(v -> v != null).map(v -> v.getText().toString()).collect(Collectors.joining());
    }

    @Test
    public void updateDialogShowsForANewerVersionAndOpensTheUrl() throws Exception {
        server.data.put("last_version", 2).put("update_force", true);
        relaunch();
        Dialog dialog = latestDialog();
        // last_version 2, above the version 1 the app sends, brings up the update dialog, and
        // update_force makes it impossible to cancel.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.BTN_update).performClick();
        assertEquals(server.url() + "download", started().getDataString());
        server.data.put("update_force", false);
        relaunch();
        // Without force, a new dialog appears that can be cancelled.
        assertNotSame(dialog, latestDialog());
        assertTrue(shadowOf(latestDialog()).isCancelable());
    }

    @Test
    public void anEmptyServerListEndsTheProcessAtTheEndOfTheSplash() throws Exception {
        server.data.put("server_list", new JSONArray());
        relaunch();
        assertEquals("[]", prefs().getString("server_list", ""));
        // The empty list is saved, and the app ends between 7 and 11 s after the answer, when the
        // splash ends.
        host.skip(7000);
        assertFalse(host.ended());
        host.skip(4000);
        assertTrue(host.ended());
    }

    @Test
    public void anUnparsableServerListEndsTheProcessAtTheEndOfTheSplash() throws Exception {
        prefs().edit().putString("server_list", "oops").commit();
        server.data.put("result", "error").put("body", "Down");
        activity = host.launch();
        // The saved list cannot be parsed and every request fails, so the app ends between 11 and
        // 12 s after launch.
        host.skip(11000);
        assertFalse(host.ended());
        host.skip(1000);
        assertTrue(host.ended());
    }
}
