package com.xd.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.squareup.picasso.Picasso;
import com.tencent.mmkv.MMKV;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;
import v2ray.ang.viewmodel.MainViewModel;

import vpnbase.VpnBaseActivity;

import vpncontrol.VpnControl;

import vpnevents.VpnEvents;

public class MainActivity extends VpnBaseActivity {

    /**
     * Static start time of the current connect attempt; startVpn and onVpnConnected clear it to
     * null, and the first poll in watchConnectionTimeout fills it in, so the 20 s limit is
     * measured from that poll.
     */
    public static Date connectStartDate;
    public static String appPackageName;
    public static int versionCode;
    /**
     * Set in onCreate to the newest instance; getInstance returns it to callers such as stopVpn
     * and onVpnConnected, and it is null until the first onCreate runs.
     */
    private static MainActivity instance;
    private ImageView disconnectedImage;
    private ImageView connectedImage;
    private ImageView connectingImage;
    private TextView statusText;
    /**
     * Created in onCreate; supplies the prefs, editor, secrets, translate and translateViews used
     * throughout, so no method that touches it may run before onCreate.
     */
    public AppHelper appHelper;
    /**
     * Filled only by a successful load callback and cleared right after it is shown, so a non-null
     * value means an ad is ready to show exactly once.
     */
    InterstitialAd interstitialAd;
    private LinearLayout splashLayout, mainLayout;
    private RadioGroup vpnTypeGroup;
    private String[] normalDomains, vpnDomains;
    MainViewModel mainViewModel;
    private BottomSheetDialog disconnectDialog;
    private BottomSheetDialog connectionCheckerDialog;
    private AppUpdateManager updateManager;
    LinearLayout toastLayout;
    /**
     * Set true when an interstitial is shown; onPause reads it so that an ad covering the screen
     * does not tear down the connection checker.
     */
    boolean adShowing = false;
    /**
     * True from onResume on and false after onDestroy; requestInterstitial, showInterstitialAd and
     * onVpnConnected return early while it is false. onPause does not clear it.
     */
    public boolean isActive = false;
    /**
     * Counts onResume calls for this instance; when it reaches maxResumeCount (10) onResume calls
     * restartApp, which starts the count again at zero in the new process.
     */
    private int resumeCount = 0;
    private int maxResumeCount = 10;
    private boolean adsInitialized = false;
    /**
     * Default address until connectWithConfig replaces it with the chosen server's "ip"; it is
     * saved as "real_ip" by the connection checker and sent in the "err_ip" report after a
     * timeout.
     */
    private String realIp = "203.0.113.90";
    /**
     * Values set by this class are "disconnect" (initial), "connecting", "connected" and
     * "disconnected"; the setters write it at once on the calling thread and update the views
     * later on the UI thread, and the status text shows its translation.
     */
    public String connectionState = "disconnect";
    /**
     * Set by finishDisconnect when the activity is not resumed, so that onResume completes the
     * disconnect the next time it runs.
     */
    private boolean pendingDisconnect = false;
    /**
     * "resume" after onResume, "pause" after onPause or onDestroy; ping results and
     * finishDisconnect check it before touching the connection.
     */
    private String lifecycleState = "resume";
    /**
     * A full turn around the view's center; onCreate sets a 1 s duration and infinite repeats,
     * showConnectingState starts it and the other two state views cancel it.
     */
    private RotateAnimation rotateAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F,
            Animation.RELATIVE_TO_SELF, 0.5F);
    /**
     * One of "xd_sh", "xd_tunnel", "xd_ray", or "openvpn" when the server enables none of the
     * three; loaded from the "VpnType" preference and used by startVpn, fetchConfig and
     * getConfigKey.
     */
    private String vpnType = "xd_sh";
    /**
     * MMKV store with id "SETTING" opened in multi-process mode so other processes of the app can
     * open the same data; connectWithConfig clears it and refills it with each ray_config_options
     * entry.
     */
    private MMKV settingsStore = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE);
    /**
     * Set by startUpdate when the store version is at least 10 ahead; if it is set, a cancelled
     * update flow starts a new update check instead of being accepted.
     */
    private boolean forceUpdate = false;
    /**
     * Limit on attempts within one connect try; each failed ping, missing config entry or error
     * adds one to pingAttempts, and at 10 fetchConfig gives up with a null config.
     */
    private int maxPingAttempts = 10;
    /**
     * Shared across the recursive fetchConfig calls and the ping thread's callbacks; reset by
     * findServer, by a successful ping and when the limit is hit.
     */
    private int pingAttempts = 0;
    /**
     * Next positions in normalDomains and vpnDomains; each wraps to 0 after the last entry, and
     * the timeout path resets normalDomainIndex to 0.
     */
    private int normalDomainIndex = 0;
    private int vpnDomainIndex = 0;
    /**
     * domainAttempts counts every nextDomain call on both lists and no shown code resets it, so
     * after 6 calls in this instance nextDomain returns null and sendInitializeRequest stops.
     */
    private int maxDomainAttempts = 6;
    private int domainAttempts = 0;
    /**
     * Length in milliseconds of the fadeIn and fadeOut animations, fixed at 500 by the
     * constructor.
     */
    private final int fadeDuration;
    /**
     * Set by the first back press and cleared 2 s later by resetBackPress; a second press while it
     * is true finishes the activity.
     */
    boolean backPressedOnce;

    public MainActivity() {
        fadeDuration = 500;
        backPressedOnce = false;
    }

    /**
     * Disables taps on the banner, plays the out animation (300 ms plus 200 ms), then after 1 s
     * forces GONE as well, so the banner ends hidden even if the animation listener never ran.
     */
    private void hideToast() {
        toastLayout.setEnabled(false);
        animateToastOut();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.toastLayout.setVisibility(View.GONE);
            }
        }, 1000L);
    }

    /**
     * Close-button handler of the connection checker: stops both VPN paths, then removes the
     * handler's pending 15 s and 17 s callbacks so onConnectionCheckerDone cannot run after the
     * dialog has gone. Dismissing also fires the dismiss listener, which re-enables the connect
     * button.
     */
    private void onConnectionCheckerClose(Handler handler, View view) {
        stopVpn();
        try {
            // Any exception from stopping the tunnel is ignored so that the callbacks are still
            // removed and the dialog still closes.
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception e) {}
        handler.removeCallbacksAndMessages(null);
        connectionCheckerDialog.dismiss();
    }

    /**
     * Full-screen dialog shown after a connection comes up; it cannot be cancelled, its close
     * button appears at 15 s and it closes itself at 17 s through onConnectionCheckerDone. It also
     * asks for an interstitial and saves the server address as "real_ip". Returns early while the
     * activity is finishing.
     */
    private void showConnectionCheckerDialog() {
        if (isFinishing()) {
            return;
        }
        (connectionCheckerDialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog))
                .requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionCheckerDialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_connection_checker);
        connectionCheckerDialog.setCancelable(false);
        // The dialog window's attributes are copied, widened to MATCH_PARENT both ways and applied
        // only after show(), once the window exists.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(connectionCheckerDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // A local handler shared with the close listener, which calls removeCallbacksAndMessages
        // on it to cancel both timed steps.
        Handler handler = new Handler();
        handler.postDelayed(() -> showCheckerCloseButton(), 15000L);
        handler.postDelayed(() -> onConnectionCheckerDone(), 17000L);
        requestInterstitial(false);
        appHelper.editor.putString("real_ip", realIp).apply();
        connectionCheckerDialog.findViewById(com.outline.vpnv2ray.R.id.close_dialog)
                .setOnClickListener(view -> onConnectionCheckerClose(handler, view));
        // Every way the dialog closes, by button, timer or pause, ends with the connect button
        // enabled again.
        connectionCheckerDialog.setOnDismissListener(dialogInterface -> enableConnectButton());
        appHelper.translateViews(connectionCheckerDialog.findViewById(com.outline.vpnv2ray.R.id.parent));
        connectionCheckerDialog.show();
        connectionCheckerDialog.getWindow().setAttributes(params);
    }

    /**
     * Returns the last instance created by onCreate, or null before that; stopVpn and
     * onVpnConnected go through it, so they can act on a newer instance than the caller.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    private void onDisconnectDialogClose(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * Runs 20 s after the user confirms a disconnect. If the activity is resumed, it stops the
     * VPN, updates the views, closes the dialog and tries one more ad; otherwise it only sets
     * pendingDisconnect.
     */
    private void finishDisconnect() {
        if (lifecycleState.equals("resume")) {
            pendingDisconnect = false;
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
            setDisconnected();
            disconnectDialog.dismiss();
            showInterstitialAd(0);
        } else {
            // Finished later in onResume
            pendingDisconnect = true;
        }
    }

    /**
     * Maps the selected type to its key in the decrypted tunnel configs: "xd_ray" reads the
     * "xd_tunnel" entry, while "xd_sh" and "xd_tunnel" read their own names.
     */
    private String getConfigKey() {
        return vpnType.equals("xd_ray") ? "xd_tunnel" : vpnType;
    }

    /**
     * Acts only while isVpnConnected is true; otherwise the OK tap does nothing and the dialog
     * stays open. It schedules finishDisconnect 20 s ahead and tries interstitials at 0, 2, 6, 10
     * and 15 s, each of which shows only if an ad has loaded by then.
     */
    private void onDisconnectConfirm(View view) {
        if (isVpnConnected()) {
            new Handler().postDelayed(() -> finishDisconnect(), 20000L);
            showInterstitialAd(0);
            requestInterstitial(false);
            showInterstitialAd(2000);
            showInterstitialAd(6000);
            showInterstitialAd(10000);
            showInterstitialAd(15000);
            // Once the disconnect has started the dialog can no longer be cancelled: its buttons
            // and warning are hidden and a progress bar with "Disconnecting" takes their place
            // until finishDisconnect closes it.
            disconnectDialog.setCancelable(false);
            disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.bt_ok).setVisibility(View.GONE);
            disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.bt_no).setVisibility(View.GONE);
            ((TextView) disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.del_title_txt))
                    .setText(appHelper.translate("Disconnecting"));
            disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.progressBar).setVisibility(View.VISIBLE);
            disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.disconnect_alert).setVisibility(View.GONE);
        }
    }

    // Rotates through the encrypted domains; a separate list is used while a VPN is up.
    private String nextDomain() {
        // The normal list is used only when this app's VPN is not connected and no VPN network of
        // any app is present; otherwise the VPN list is used.
        if (!isVpnConnected() && !isVpnNetworkPresent()) {
            Log.e("#####->", "Used NORMAL DOMAIN");
            Log.e("--->", "DOMAIN");
            // Checked before the counter is raised, so the sixth call still returns a domain and
            // the seventh returns null.
            if (domainAttempts >= maxDomainAttempts) {
                return null;
            }
            domainAttempts++;
            // The list entry is decrypted with two key values read from appHelper.secrets; the
            // result is the URL that sendInitializeRequest and the timeout report post to.
            String domain = Crypto.decrypt(
                    appHelper.secrets.get6bc7738a0c8132416105ddef25ae2a62(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                    normalDomains[normalDomainIndex],
                    appHelper.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
            // Round-robin with wrap: with the five built-in entries the index goes 0, 1, 2, 3, 4
            // and then 0 again, so the sixth and last allowed call reuses entry 0.
            if (normalDomainIndex < normalDomains.length - 1) {
                normalDomainIndex++;
            } else {
                normalDomainIndex = 0;
            }
            return domain;
        }
        Log.e("#####->", "Used VPN DOMAIN");
        Log.e("--->", "DOMAIN VPN ENABLED");
        if (domainAttempts >= maxDomainAttempts) {
            return null;
        }
        domainAttempts++;
        String domain = Crypto.decrypt(
                appHelper.secrets.get6bc7738a0c8132416105ddef25ae2a62(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                vpnDomains[vpnDomainIndex],
                appHelper.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
        // Same wrap for the VPN list, which keeps its own index, while the attempt limit is shared
        // with the normal list.
        if (vpnDomainIndex < vpnDomains.length - 1) {
            vpnDomainIndex++;
        } else {
            vpnDomainIndex = 0;
        }
        return domain;
    }

    private void onDisconnectCancel(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * Finds the "lang_list" entry whose "symbol" equals the "lang" preference (default "en") and
     * returns its "img". It returns the text "null" when nothing matches or the stored list is
     * missing or not valid JSON.
     */
    private String getLanguageImage() {
        try {
            JSONArray array = new JSONArray(appHelper.prefs.getString("lang_list", ""));
            for (int i = 0; i < array.length(); i++) {
                JSONObject language = array.getJSONObject(i);
                if (language.getString("symbol").equals(appHelper.prefs.getString("lang", "en"))) {
                    return language.getString("img");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Builds and shows the cancelable disconnect confirmation; the OK button leads to
     * onDisconnectConfirm and the other two buttons only close it.
     */
    private void showDisconnectDialog() {
        (disconnectDialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog))
                .requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_disconnector);
        disconnectDialog.setCancelable(true);
        // Full width with wrap-content height; the attributes are applied after show() because the
        // window only takes them once it exists.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(disconnectDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.close_dialog)
                .setOnClickListener(view -> onDisconnectDialogClose(view));
        disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.bt_ok).setOnClickListener(view -> onDisconnectConfirm(view));
        disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.bt_no).setOnClickListener(view -> onDisconnectCancel(view));
        appHelper.translateViews(disconnectDialog.findViewById(com.outline.vpnv2ray.R.id.parent));
        disconnectDialog.show();
        disconnectDialog.getWindow().setAttributes(params);
    }

    /**
     * First step of a connect: draws a random server from the stored list, builds the object that
     * connectWithConfig reads, and for the three tunnel types decrypts the server's tunnel configs
     * and hands off to checkPing. Failed pings and errors come back here through recursion, each
     * one adding to pingAttempts, until the limit ends the try.
     */
    private void fetchConfig() {
        Log.e("=====>", "Getting Config ...");
        // The button is dimmed and disabled here; connectWithConfig re-enables it after 2 s and
        // the checker's dismiss listener re-enables it too.
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(0.5F);
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(false);
        JSONObject object = new JSONObject();
        JSONObject server;
        JSONObject tunnelConfigs;
        try {
            JSONArray array = new JSONArray(appHelper.prefs.getString("server_list", ""));
            // nextInt(last + 1) equals nextInt(length), so each index from 0 to length - 1 is
            // equally likely; e.g. 4 servers give an index in 0..3.
            int last = array.length() - 1;
            server = array.getJSONObject(new Random().nextInt(last + 1));
            // Each of these keys must be present; if one is missing, getString or getJSONObject
            // throws JSONException and the catch below sends a null config.
            object.put("config", server.getString("config"));
            object.put("ray_config", server.getString("ray_config"));
            object.put("ray_config_options", server.getJSONObject("ray_config_options"));
            object.put("ip", server.getString("ip"));
            // Here && binds tighter than ||. The condition is true for any type outside the three,
            // e.g. "openvpn", and for "xd_sh" only when all three global flags are false;
            // "xd_tunnel" and "xd_ray" never take this shortcut. A true condition skips the tunnel
            // configs and connects directly.
            if ((!appHelper.prefs.getBoolean("global_enable_xd_tunnel", true)
                    && !appHelper.prefs.getBoolean("global_enable_xd_sh", true)
                    && !appHelper.prefs.getBoolean("global_enable_xd_ray", true) || !vpnType.equals("xd_sh"))
                    && !vpnType.equals("xd_tunnel") && !vpnType.equals("xd_ray")) {
                connectWithConfig(object);
                return;
            }
            // Two layers of decryption: Crypto.decrypt with keys joined from three secret values
            // each and separated by dots, then the class's own decrypt; the resulting JSON is
            // keyed by getConfigKey and holds "CheckPing" and "host_ping" per type.
            tunnelConfigs = new JSONObject(decrypt(Crypto.decrypt(
                    appHelper.secrets.get4c0a51c7cda8932593d21e274efd1dff(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + appHelper.secrets.get0cd0ec5955f325c7587f7bda4554bcd6(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + appHelper.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                    server.getString("data_tunnel"),
                    appHelper.secrets.get5c61c34891ec5879f6d658a16cf14e99(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + appHelper.secrets.get92a03cf1fe62000e7ec664610003135c(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + appHelper.secrets.getfe85113606297a309881305f512359e7(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")))));
            // When the decrypted configs have no entry for the selected type, the method calls
            // itself again and draws a fresh random server. Each draw counts toward
            // maxPingAttempts; at the limit the attempt ends below, as after failed pings.
            if (!tunnelConfigs.has(getConfigKey()) && pingAttempts < maxPingAttempts) {
                pingAttempts++;
                fetchConfig();
                return;
            }
            Log.e("----->", "FIND CONFIG");
        } catch (JSONException e) {
            e.printStackTrace();
            connectWithConfig(null);
            return;
        }
        try {
            if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
                Log.e("====>", "ping");
                Log.e("====>", server.getString("ip"));
                // After maxPingAttempts (10) failed attempts the counter resets and a null config
                // is passed on, and that restarts the process.
                if (pingAttempts >= maxPingAttempts) {
                    pingAttempts = 0;
                    statusText.setText(appHelper.translate("Try Again"));
                    connectWithConfig(null);
                    return;
                }
                // The server's raw "data_tunnel" value is saved before the ping so it is in
                // preferences by the time the tunnel starts.
                appHelper.editor.putString("data_tunnel", server.getString("data_tunnel")).apply();
                // checkPing returns at once and does its work on a new thread; the outcome comes
                // back on the UI thread through onPingSkipped, onPingSuccess or onPingFailed, so
                // nothing after this call may rely on the result.
                checkPing(object, tunnelConfigs, tunnelConfigs.getJSONObject(getConfigKey()).getBoolean("CheckPing"));
                return;
            }
        } catch (Exception e) {
            Log.e("===========>", "ERROR::::::::::::::" + e);
            pingAttempts++;
            fetchConfig();
            return;
        }
        connectWithConfig(object);
    }

    /**
     * Static helper used by the rate dialog's close button.
     */
    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Maps the checked radio button to a type name: the SH button gives "xd_sh", the RAY button
     * "xd_ray" and any other checked id "xd_tunnel".
     */
    private String getSelectedVpnType(RadioGroup group) {
        View view = findViewById(group.getCheckedRadioButtonId());
        if (view.getId() == com.outline.vpnv2ray.R.id.XD_SH_RadioBtn) {
            return "xd_sh";
        }
        if (view.getId() == com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn) {
            return "xd_ray";
        }
        return "xd_tunnel";
    }

    /**
     * Ratings above 4.0 (e.g. 4.5 or 5) set the "rate" flag, so onConnectionCheckerDone stops
     * offering the dialog, and open the store page without closing the dialog. A rating of 0 only
     * shows a hint and keeps the dialog open; any other rating closes it with a thank-you toast.
     */
    private void onSendReview(ScaleRatingBar bar, BottomSheetDialog dialog, View view) {
        if (bar.getRating() > 4.0F) {
            appHelper.editor.putBoolean("rate", true).apply();
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } else if (bar.getRating() == 0.0F) {
            Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    /**
     * Whole seconds from start to end, truncated toward zero: 19,999 ms gives 19 and 20,000 ms
     * gives 20; the result is negative when end comes before start.
     */
    public static int secondsBetween(Date start, Date end) {
        long difference = end.getTime() - start.getTime();
        return (int) TimeUnit.MILLISECONDS.toSeconds(difference);
    }

    /**
     * Opens the update URL from the server; when no installed app can handle it, opens the store
     * page of this package instead.
     */
    private void onUpdateClick(String url, View view) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Returns true only if some WIFI- or MOBILE-type network is connected, so a device whose only
     * link is Ethernet reports false. Any exception while querying returns true, so onCreate goes
     * on with startup rather than showing the no-network dialog.
     */
    private boolean isInternetAvailable() {
        boolean available;
        boolean wifiConnected;
        boolean mobileConnected;
        try {
            available = true;
            NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getAllNetworkInfo();
            wifiConnected = false;
            mobileConnected = false;
            for (NetworkInfo info : allNetworkInfo) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                    wifiConnected = true;
                }
                if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                    mobileConnected = true;
                }
            }
        } catch (Exception e) {
            Log.e("--->", "internet check");
            return true;
        }
        return !wifiConnected && !mobileConnected ? false : available;
    }

    /**
     * With cancelable false, used for forced updates, the dialog cannot be dismissed by back or
     * outside taps and its only action is the update button.
     */
    private void showUpdateDialog(boolean cancelable, String url) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_update);
        dialog.setCancelable(cancelable);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.findViewById(com.outline.vpnv2ray.R.id.BTN_update).setOnClickListener(view -> onUpdateClick(url, view));
        appHelper.translateViews(dialog.findViewById(com.outline.vpnv2ray.R.id.parent));
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Fades to transparent and then sets GONE so the hidden layout neither takes space nor
     * receives taps.
     */
    private void fadeOut(LinearLayout layout) {
        layout.animate().alpha(0.0F).setDuration(fadeDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets alpha to 1.0 as well as enabling the button, since onConnectClick treats any alpha
     * below 1.0 as busy.
     */
    private void enableConnectButton() {
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(1.0F);
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(true);
    }

    /**
     * A 50 ms pulse, using VibrationEffect on API 26 and later and the older long overload below
     * that.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50L);
        }
    }

    private void showOpenAppInterstitial() {
        showInterstitialAd(0);
    }

    /**
     * Runs once MobileAds has initialized: sets up the native ad slot with its own errors ignored,
     * then if the server asked for an open-app interstitial it requests one and tries to show it 6
     * s later.
     */
    private void onAdsInitialized(InitializationStatus status) {
        try {
            setupNativeAd(appHelper.prefs.getBoolean("show_custom_ads_native", false),
                    appHelper.prefs.getString("CustomAds_native_url", ""),
                    appHelper.prefs.getString("CustomAds_native_img", ""),
                    appHelper.prefs.getString("NativeUnitId", "null"));
        } catch (Exception e) {}
        if (appHelper.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {
            requestInterstitial(false);
            new Handler().postDelayed(() -> showOpenAppInterstitial(), 6000L);
        }
    }

    /**
     * Does nothing until the server has stored "AppUnitId", since the default "empty" returns
     * early; sendInitializeRequest calls it again after storing it. adsInitialized is set before
     * initializing so later calls are skipped.
     */
    private void initAds() {
        if (appHelper.prefs.getString("AppUnitId", "empty").equals("empty")) {
            return;
        }
        adsInitialized = true;
        try {
            // Writes the server's app id into the meta-data bundle of the ApplicationInfo just
            // read, logging the value before and after; a missing package or missing meta-data
            // bundle is only logged, and initialization goes on either way.
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            BaseBundle metaData = applicationInfo.metaData;
            Log.e("****>", "Name Found: " + metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
            applicationInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID",
                    appHelper.prefs.getString("AppUnitId", "null"));
            Log.e("****>", "ReNamed Found: " + metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        MobileAds.initialize(this, status -> onAdsInitialized(status));
    }

    private void prepareAds() {
        new AdPreparer().prepare(this);
    }

    /**
     * Returns early when the server disabled ads without a VPN ("ShowAds_WhenVpnDisabled" false)
     * and none is active. With an ad already loaded and reload false it shows that ad instead of
     * loading; otherwise it loads a new one into interstitialAd. A failed load leaves the field as
     * it was.
     */
    private void loadInterstitial(boolean reload) {
        if (!appHelper.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive()) {
            Log.e("---->", "ads return");
            return;
        }
        Log.e("---->", "ads continue");
        if (interstitialAd != null && !reload) {
            showInterstitialAd(0);
            Log.e("========>", "interstitial Video is Loaded (Return From Load).");
            return;
        }
        new Handler().postDelayed(() -> prepareAds(), 250L);
        Log.i("------->", "InterstitialUnitId: " + appHelper.prefs.getString("InterstitialUnitId", "null"));
        Log.e("========>", "REQUEST");
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(this, appHelper.prefs.getString("InterstitialUnitId", "null"), request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        MainActivity.this.interstitialAd = ad;
                    }
                });
    }

    /**
     * Uses the same ad gate as loadInterstitial. The loaded ad is shown once and the field
     * cleared, so each display needs a new load; with no ad ready it only logs.
     */
    private void showInterstitial() {
        if (!appHelper.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive()) {
            Log.e("---->", "ads return");
            return;
        }
        Log.e("---->", "ads continue");
        InterstitialAd ad = interstitialAd;
        String message;
        if (ad != null) {
            adShowing = true;
            ad.show(this);
            interstitialAd = null;
            message = "interstitial is Showed.";
        } else {
            message = "The interstitial ad wasn't ready yet.";
        }
        Log.e("========>", message);
    }

    /**
     * The delay is in milliseconds; callers reach this through runOnUiThread, so the Handler is
     * bound to the main looper.
     */
    private void showInterstitialDelayed(int delay) {
        new Handler().postDelayed(() -> showInterstitial(), delay);
    }

    /**
     * Copies the installed APK from its sourceDir to ExtractedApk/<label>.apk in the external
     * cache, with the label lowercased and spaces removed, and shares it through the FileProvider
     * whose authority is the package name plus ".provider". It returns silently if the folder or
     * file cannot be created, and only logs an I/O failure.
     */
    private void shareApk() {
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("*/*");
        File sourceFile = new File(sourceDir);
        try {
            File directory = new File(getExternalCacheDir() + "/ExtractedApk");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            File apkFile = new File(directory.getPath() + "/"
                    + getString(applicationInfo.labelRes).replace(" ", "").toLowerCase() + ".apk");
            if (!apkFile.exists() && !apkFile.createNewFile()) {
                return;
            }
            try (InputStream input = new FileInputStream(sourceFile);
                    OutputStream output = new FileOutputStream(apkFile)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    // read returns -1 at end of stream, so the copy stops there; each pass moves
                    // at most 1024 bytes.
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
            }
            intent.putExtra("android.intent.extra.STREAM",
                    FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", apkFile));
            startActivity(Intent.createChooser(intent, "Share app via"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start path by type: an enabled "xd_sh" or "xd_tunnel" starts the XD_TUNNEL service with that
     * type and which_vpn "openvpn". An enabled "xd_ray" starts it with type "xd_tunnel" and
     * which_vpn "rayvpn". A disabled type, or any other value, goes through
     * requestVpnPermissionOnUi. Afterwards the start date is cleared and the timeout watcher is
     * scheduled.
     */
    private void startVpn() {
        Intent intent;
        if (vpnType.equals("xd_sh")) {
            if (!appHelper.prefs.getBoolean("global_enable_xd_sh", true)) {
                requestVpnPermissionOnUi("openvpn");
            } else {
                intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            }
        } else if (vpnType.equals("xd_tunnel")) {
            if (!appHelper.prefs.getBoolean("global_enable_xd_tunnel", true)) {
                requestVpnPermissionOnUi("openvpn");
            } else {
                intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            }
        } else if (vpnType.equals("xd_ray")) {
            if (appHelper.prefs.getBoolean("global_enable_xd_ray", true)) {
                intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "rayvpn");
                startService(intent);
            } else {
                requestVpnPermissionOnUi("rayvpn");
            }
        } else {
            requestVpnPermissionOnUi("openvpn");
        }
        // Clearing the start date makes the watcher's first tick, 2.5 s later, record the start,
        // so a connect that never completes is dropped on the tick 22.5 s after this call.
        connectStartDate = null;
        watchConnectionTimeout();
    }

    /**
     * Makes the native ad template visible with default styling and binds the loaded ad to it.
     */
    private void showNativeAd(NativeAd nativeAd) {
        TemplateView view = findViewById(com.outline.vpnv2ray.R.id.admobNativeAd);
        view.setVisibility(View.VISIBLE);
        view.setStyles(new NativeTemplateStyle.Builder().build());
        view.setNativeAd(nativeAd);
    }

    /**
     * Plain text sheet; the text is translated before display and the dialog can be cancelled by
     * default.
     */
    private void showTextDialog(String text) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_only_text);
        ((TextView) dialog.findViewById(com.outline.vpnv2ray.R.id.TXT_content)).setText(appHelper.translate(text));
        appHelper.translateViews(dialog.findViewById(com.outline.vpnv2ray.R.id.parent));
        dialog.show();
    }

    /**
     * Posts the "initialize" command to one domain, and every failure calls it again with
     * nextDomain; after 6 domains nextDomain returns null and the chain stops here. Each call also
     * schedules its own finishSplash, so retries add further splash timers.
     */
    private void sendInitializeRequest(String domain) {
        if (domain == null) {
            return;
        }
        // The splash timer is 10 s, or 15 s when the stored server list parses as an empty array;
        // a missing list throws JSONException when parsed and keeps 10 s.
        int timeout = 10000;
        try {
            if (new JSONArray(appHelper.prefs.getString("server_list", "")).length() <= 0) {
                timeout = 15000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Handler().postDelayed(() -> finishSplash(), timeout);
        // Sends "type:extraInfo" of the active network, or "null" when there is no active network
        // or the lookup throws.
        String network = "null";
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity"))
                    .getActiveNetworkInfo();
            network = activeNetworkInfo.getType() + ":" + activeNetworkInfo.getExtraInfo();
        } catch (Exception e) {}
        // The auth token changes each UTC hour; AndroidNetworking must be initialized first, which
        // the delayed startup in onCreate does before its first call.
        AndroidNetworking.post(domain).addBodyParameter("auth", getAuthToken())
                .addBodyParameter("command", "initialize")
                .addBodyParameter("lang", appHelper.prefs.getString("lang", "en"))
                .addBodyParameter("package", getPackageName())
                .addBodyParameter("version", String.valueOf(versionCode))
                .addBodyParameter("network", network)
                .addBodyParameter("username", getAndroidId())
                .setPriority(Priority.HIGH).build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError error) {
                Log.e("#####->", "Error AnError: " + error.getErrorDetail() + " | " + error.getErrorCode());
                MainActivity activity = MainActivity.this;
                activity.sendInitializeRequest(activity.nextDomain());
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Fields are saved one by one, so if a later field is missing the
                    // JSONException is caught below and the next domain is tried, with the earlier
                    // fields already stored.
                    if (object.getString("result").equals("success")) {
                        Log.e("#####->", "SUCCESS INITIALIZE");
                        appHelper.editor.putString("server_list", object.getJSONArray("server_list").toString())
                                .apply();
                        // Only the first entry of "admob_list" is used for the ad unit ids and ad
                        // flags.
                        JSONObject admob = object.getJSONArray("admob_list").getJSONObject(0);
                        appHelper.editor.putString("AppUnitId", admob.getString("AppUnitId")).apply();
                        appHelper.editor.putString("InterstitialUnitId", admob.getString("InterstitialUnitId")).apply();
                        appHelper.editor.putString("NativeUnitId", admob.getString("NativeUnitId")).apply();
                        appHelper.editor.putBoolean("global_enable_xd_tunnel",
                                object.getBoolean("global_enable_xd_tunnel")).apply();
                        appHelper.editor.putBoolean("global_enable_xd_sh", object.getBoolean("global_enable_xd_sh"))
                                .apply();
                        appHelper.editor.putBoolean("global_enable_xd_ray", object.getBoolean("global_enable_xd_ray"))
                                .apply();
                        appHelper.editor.putBoolean("show_rate_dialog", object.getBoolean("show_rate_dialog")).apply();
                        appHelper.editor.putString("default_protocol", object.getString("default_protocol")).apply();
                        // A stored choice is kept unless it is empty, but a
                        // "force_default_protocol" value other than the text "null" always
                        // replaces it.
                        if (appHelper.prefs.getString("VpnType", "").equals("")) {
                            appHelper.editor.putString("VpnType", object.getString("default_protocol")).apply();
                        }
                        if (!object.getString("force_default_protocol").equals("null")) {
                            appHelper.editor.putString("VpnType", object.getString("force_default_protocol")).apply();
                        }
                        // check() fires the radio group's listener, which saves the selection as
                        // "VpnType" again when no VPN is up or starting.
                        if (appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                            MainActivity.this.vpnTypeGroup.check(com.outline.vpnv2ray.R.id.XD_SH_RadioBtn);
                        } else if (appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                            MainActivity.this.vpnTypeGroup.check(com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn);
                        } else {
                            MainActivity.this.vpnTypeGroup.check(com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn);
                        }
                        // Hides the types the server disabled and may replace "VpnType" with
                        // "default_protocol" or "openvpn".
                        MainActivity.this.updateVpnTypeOptions();
                        appHelper.editor.putBoolean("mXDBlockIPV4", object.getBoolean("mXDBlockIPV4")).apply();
                        appHelper.editor.putBoolean("mXDBlockIPV6", object.getBoolean("mXDBlockIPV6")).apply();
                        appHelper.editor.putString("lang_content", object.getJSONObject("lang_content").toString())
                                .apply();
                        appHelper.editor.putString("lang_list", String.valueOf(object.getJSONArray("lang_list")))
                                .apply();
                        try {
                            appHelper.loadLanguageContent(new JSONObject(appHelper.prefs.getString("lang_content", "")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The language list is offered at most once per install: the flag is set
                        // before deciding, so a server that returns false here marks the choice as
                        // made as well.
                        if (!appHelper.prefs.getBoolean("Language_chosen", false)) {
                            appHelper.editor.putBoolean("Language_chosen", true).apply();
                            if (object.getBoolean("ShowLangList_WhenOpenAppFirstTime")) {
                                appHelper.showLanguageDialog();
                            }
                        }
                        appHelper.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial",
                                admob.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                        appHelper.editor.putBoolean("Enable_AdmobOpenApp", admob.getBoolean("Enable_AdmobOpenApp"))
                                .apply();
                        appHelper.editor.putString("AppOpenUnitId", admob.getString("AppOpenUnitId")).apply();
                        appHelper.editor.putBoolean("show_custom_ads", object.getBoolean("show_custom_ads")).apply();
                        appHelper.editor.putString("CustomAds_full_url", object.getString("CustomAds_full_url")).apply();
                        appHelper.editor.putString("CustomAds_full_img", object.getString("CustomAds_full_img")).apply();
                        appHelper.editor.putString("CustomAds_full_id", object.getString("CustomAds_full_id")).apply();
                        appHelper.editor.putString("notification", object.getString("notification")).apply();
                        appHelper.editor.putBoolean("ShowAds_WhenVpnDisabled",
                                object.getBoolean("ShowAds_WhenVpnDisabled")).apply();
                        // Compares the installed version with "last_version" and may show the
                        // update dialog, which cannot be dismissed when "update_force" is true.
                        MainActivity.this.checkForUpdate(object.getInt("last_version"), object.getBoolean("update_force"),
                                object.getString("update_url"));
                        appHelper.editor.putBoolean("show_custom_ads_native", object.getBoolean("show_custom_ads_native"))
                                .apply();
                        appHelper.editor.putString("CustomAds_native_img", object.getString("CustomAds_native_img"))
                                .apply();
                        appHelper.editor.putString("CustomAds_native_url", object.getString("CustomAds_native_url"))
                                .apply();
                        appHelper.editor.putString("share_content", object.getString("share_content")).apply();
                        appHelper.editor.putString("share_url", object.getString("share_url")).apply();
                        appHelper.editor.putString("support_url", object.getString("support_url")).apply();
                        // On a first launch "AppUnitId" was not stored when onCreate ran, so ads
                        // are initialized now that it is.
                        if (!MainActivity.this.adsInitialized) {
                            MainActivity.this.initAds();
                        }
                        appHelper.editor.putString("privacy_url", object.getString("privacy_url")).apply();
                        // The open message is shown only when it is not the text "empty", the
                        // launch counter is a multiple of 3 (e.g. launches 3, 6, 9) and it differs
                        // from the last message shown.
                        if (!object.getString("open_message").equals("empty")
                                && appHelper.prefs.getInt("open_main_app", 1) % 3 == 0
                                && !appHelper.prefs.getString("last_open_message", "")
                                .equals(object.getString("open_message"))) {
                            MainActivity.this.showTextDialog(object.getString("open_message"));
                            appHelper.editor.putString("last_open_message", object.getString("open_message")).apply();
                        }
                        appHelper.translateViews(MainActivity.this.findViewById(com.outline.vpnv2ray.R.id.parent));
                        // Loads the chosen language's flag image at 100 by 100 into the language
                        // button.
                        Picasso.get().load(MainActivity.this.getLanguageImage()).resize(100, 100)
                                .into((ImageView) MainActivity.this.findViewById(com.outline.vpnv2ray.R.id.IMG_Language));
                    } else {
                        // Any "result" other than "success" shows the server's "body" text and
                        // tries the next domain.
                        Toast.makeText(MainActivity.this.getApplicationContext(), object.getString("body"), Toast.LENGTH_LONG).show();
                        MainActivity activity = MainActivity.this;
                        activity.sendInitializeRequest(activity.nextDomain());
                        Log.e("#####->", "Error Domain");
                    }
                } catch (Exception e) {
                    MainActivity activity = MainActivity.this;
                    activity.sendInitializeRequest(activity.nextDomain());
                    Log.e("#####->", "Error Domain: " + e);
                }
            }
        });
    }

    /**
     * Uses the same ad gate as the interstitial; a loaded ad is passed to showNativeAd, and the
     * empty AdListener means load failures are ignored.
     */
    private void loadNativeAd(String unitId) {
        if (!appHelper.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive()) {
            Log.e("---->", "ads return");
            return;
        }
        Log.e("---->", "ads continue");
        Log.e("=======>", "Native: " + unitId);
        new AdLoader.Builder(this, unitId).forNativeAd(nativeAd -> showNativeAd(nativeAd))
                .withAdListener(new AdListener() {}).build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Options sheet whose three rows lead to the notification text, the share options and the
     * privacy URL, each closing the sheet first.
     */
    private void showOptionsMenu() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.outline.vpnv2ray.R.layout.bottom_options_menu);
        dialog.setCancelable(true);
        dialog.findViewById(com.outline.vpnv2ray.R.id.parent_notification)
                .setOnClickListener(view -> onNotificationClick(dialog, view));
        dialog.findViewById(com.outline.vpnv2ray.R.id.parent_share).setOnClickListener(view -> onShareClick(dialog, view));
        dialog.findViewById(com.outline.vpnv2ray.R.id.parent_privacy)
                .setOnClickListener(view -> onPrivacyClick(dialog, view));
        appHelper.translateViews(dialog.findViewById(com.outline.vpnv2ray.R.id.parent));
        dialog.show();
    }

    /**
     * Runs when a splash timer fires. A missing, unparsable or empty server list calls restartApp,
     * which ends the process, so the steps below run only with at least one server. Then the
     * splash fades out, the main layout fades in, an ad is tried, the type choices are refreshed
     * and the button shows the current VPN state.
     */
    private void finishSplash() {
        if (!appHelper.prefs.getString("server_list", "").equals("")) {
            try {
                if (new JSONArray(appHelper.prefs.getString("server_list", "")).length() <= 0) {
                    restartApp();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                restartApp();
            }
        } else {
            restartApp();
        }
        fadeOut(splashLayout);
        fadeIn(mainLayout);
        showInterstitialAd(0);
        updateVpnTypeOptions();
        // Connected is checked before active because a running VPN counts as active as well.
        if (isVpnConnected()) {
            setConnected();
        } else if (isVpnActive()) {
            setConnecting();
        } else {
            setDisconnected();
        }
    }

    /**
     * Skipped while finishing; otherwise the dialog is built on the UI thread.
     */
    private void showDisconnectDialogOnUi() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showDisconnectDialog());
    }

    /**
     * Decrypts the server's ray config in two layers (Crypto.decrypt with keys from a new Secrets
     * instance, then the class's own decrypt) and imports it into the view model, replacing all
     * existing servers. A failure in the second layer restarts the app; a failure in the first
     * propagates to connectWithConfig's catch.
     */
    private void importRayConfig(String encrypted) {
        Secrets secrets = new Secrets();
        String decrypted = Crypto.decrypt(
                secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.get294ef20e05970de0c3cecab7e7456f65(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                encrypted,
                secrets.getfb39e04e45558c0481b428be4277f04c(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.getf592b0b72720d22def62f7f174831e74(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.get0907a9e8d3d05cafbb0ed6e92b26a932(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
        String config;
        try {
            config = decrypt(decrypted);
        } catch (Exception e) {
            getInstance().restartApp();
            return;
        }
        // All existing ray servers are removed before the import, so the view model holds only
        // this server's entries afterwards.
        mainViewModel.remove_all_server();
        String subscriptionId = mainViewModel.getSubscriptionId();
        AngConfigManager manager = AngConfigManager.INSTANCE;
        int imported = manager.importBatchConfig(config, subscriptionId, true);
        // Retry with the decoded form when the raw text imports nothing
        if ((imported <= 0 ? manager.importBatchConfig(Utils.INSTANCE.decode(config), subscriptionId, true)
                : imported) > 0) {
            // At least one entry was imported from the raw or decoded text; otherwise a failure
            // toast is shown and the list is left empty.
            mainViewModel.reloadServerList();
        } else {
            Toast.makeText(getApplicationContext(), com.outline.vpnv2ray.R.string.toast_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the stored server "notification" text, or a default line when none was received.
     */
    private void onNotificationClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showTextDialog(appHelper.prefs.getString("notification", "please try again later"));
    }

    /**
     * Three share options: the APK file itself, a text with the server's "share_url", or a text
     * with the store page link.
     */
    private void showShareOptions() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_share_options_friends);
        dialog.setCancelable(true);
        View downloadLink = dialog.findViewById(com.outline.vpnv2ray.R.id.linear_DownloadLink);
        View apkFile = dialog.findViewById(com.outline.vpnv2ray.R.id.linear_ApkFile);
        View playStoreLink = dialog.findViewById(com.outline.vpnv2ray.R.id.linear_PlayStoreLink);
        apkFile.setOnClickListener(view -> onShareApkClick(dialog, view));
        downloadLink.setOnClickListener(view -> onShareDownloadLinkClick(dialog, view));
        playStoreLink.setOnClickListener(view -> onSharePlayStoreClick(dialog, view));
        appHelper.translateViews(dialog.findViewById(com.outline.vpnv2ray.R.id.parent));
        dialog.show();
    }

    private void onShareClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showShareOptions();
    }

    /**
     * Rate prompt; the dialog is built first but shown only if the activity is neither finishing
     * nor destroyed, and any exception from show() or from applying the layout is ignored.
     */
    final void showRateDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_rate_us);
        dialog.setCancelable(true);
        ScaleRatingBar bar = dialog.findViewById(com.outline.vpnv2ray.R.id.ratingBar);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.findViewById(com.outline.vpnv2ray.R.id.close_dialog).setOnClickListener(view -> dismissDialog(dialog, view));
        dialog.findViewById(com.outline.vpnv2ray.R.id.bt_send_review)
                .setOnClickListener(view -> onSendReview(bar, dialog, view));
        appHelper.translateViews(dialog.findViewById(com.outline.vpnv2ray.R.id.parent));
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            dialog.show();
            dialog.getWindow().setAttributes(params);
        } catch (Exception e) {}
    }

    /**
     * Opens the server's "privacy_url", falling back to a fixed site when none is stored.
     */
    private void onPrivacyClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        startActivity(new Intent("android.intent.action.VIEW",
                Uri.parse(appHelper.prefs.getString("privacy_url", "https://google.com"))));
    }

    /**
     * Skipped while finishing; otherwise the update dialog is built on the UI thread.
     */
    private void showUpdateDialogOnUi(boolean cancelable, String url) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showUpdateDialog(cancelable, url));
    }

    private void onShareApkClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        shareApk();
    }

    /**
     * Starts a flexible in-app update with request code 124, which onActivityResult handles.
     * Example: installed 40 and available 50 gives 50 - 10 = 40 >= 40, so the update counts as
     * forced; available 49 does not.
     */
    private void startUpdate(AppUpdateInfo updateInfo) {
        try {
            if (updateInfo.availableVersionCode() - 10 >= versionCode) {
                forceUpdate = true;
            }
            updateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE, this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the server's "share_content" followed by a separator line and "share_url" as plain
     * text.
     */
    private void onShareDownloadLinkClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent("android.intent.action.SEND");
        String text = appHelper.prefs.getString("share_content", "") + "\n===\n"
                + appHelper.prefs.getString("share_url", "");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", getString(com.outline.vpnv2ray.R.string.app_name));
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(Intent.createChooser(intent, getString(com.outline.vpnv2ray.R.string.app_name)));
    }

    /**
     * Same share text, but the link points to this package's store page.
     */
    private void onSharePlayStoreClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent("android.intent.action.SEND");
        String text = appHelper.prefs.getString("share_content", "")
                + "\n===\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", getString(com.outline.vpnv2ray.R.string.app_name));
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(Intent.createChooser(intent, getString(com.outline.vpnv2ray.R.string.app_name)));
    }

    /**
     * A null config, which fetchConfig uses for every failure, restarts the app. Otherwise it
     * loads the OpenVPN config, refills the MMKV settings, imports the ray config and fills the
     * profile. Errors there are only logged, and the VPN is still started and the state set to
     * connecting.
     */
    private void connectWithConfig(JSONObject object) {
        if (object == null) {
            restartApp();
            return;
        }
        // The connect button is re-enabled after 2 s whatever happens next, so a user can cancel a
        // slow connect.
        new Handler().postDelayed(() -> enableConnectButton(), 2000L);
        try {
            loadConfig(object.getString("config"));
            // The store is cleared first so that no option from a previous server survives; each
            // option is written as a string, and a value that cannot be read as a string is
            // skipped.
            settingsStore.clearAll();
            Iterator<String> keys = object.getJSONObject("ray_config_options").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = object.getJSONObject("ray_config_options").getString(key);
                    settingsStore.encode(key, value);
                } catch (JSONException e) {}
            }
            importRayConfig(object.getString("ray_config"));
            getProfile().p0 = true;
            getProfile().Y = false;
            getProfile().mName = getString(com.outline.vpnv2ray.R.string.app_name);
            // The IPv4 and IPv6 block flags come from the initialize response; without a stored
            // value IPv4 defaults to unblocked and IPv6 to blocked.
            getProfile().mXDBlockIPV4 = appHelper.prefs.getBoolean("mXDBlockIPV4", false);
            getProfile().mXDBlockIPV6 = appHelper.prefs.getBoolean("mXDBlockIPV6", true);
            // realIp is replaced with the chosen server's address, which is later reported if the
            // connection times out.
            Log.e("=======>", realIp = object.getString("ip"));
        } catch (Exception e) {
            Log.e("=======>", "" + e);
        }
        vibrateOnUi();
        startVpn();
        setConnecting();
    }

    private void onUpdateInfo(AppUpdateInfo updateInfo) {
        updateInfo.availableVersionCode();
        // Since && binds tighter than ||, an update starts either when one is available and the
        // flexible type is allowed, or when a developer-triggered update is already in progress.
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                || updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdate(updateInfo);
        }
    }

    private static void onUpdateFailure(Exception e) {
        Log.e("===========>", e.toString());
    }

    /**
     * Rebuilds the type choice from the three global flags. The flags default to false here,
     * unlike in fetchConfig and startVpn, so missing values hide a type. Example: only xd_ray
     * enabled and "VpnType" xd_sh with "default_protocol" xd_ray saves xd_ray and checks RAY, then
     * hides every button because a single type leaves no choice.
     */
    private void updateVpnTypeOptions() {
        findViewById(com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(com.outline.vpnv2ray.R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        List<String> enabledTypes = new ArrayList<>();
        if (appHelper.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            enabledTypes.add("xd_tunnel");
            findViewById(com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (appHelper.prefs.getBoolean("global_enable_xd_sh", false)) {
            enabledTypes.add("xd_sh");
            findViewById(com.outline.vpnv2ray.R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (appHelper.prefs.getBoolean("global_enable_xd_ray", false)) {
            enabledTypes.add("xd_ray");
            findViewById(com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
        }
        // A saved type that the server no longer enables is replaced by "default_protocol", or
        // "xd_tunnel" when none was stored.
        if (!enabledTypes.contains(appHelper.prefs.getString("VpnType", "xd_sh"))) {
            appHelper.editor.putString("VpnType", appHelper.prefs.getString("default_protocol", "xd_tunnel")).apply();
        }
        if (appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(com.outline.vpnv2ray.R.id.XD_SH_RadioBtn);
        } else if (appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn);
        }
        if (enabledTypes.size() <= 1) {
            findViewById(com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(com.outline.vpnv2ray.R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        }
        vpnType = appHelper.prefs.getString("VpnType", "xd_tunnel");
        // With all three types disabled the type becomes "openvpn", which fetchConfig connects
        // without tunnel configs and startVpn starts through the permission path, and all buttons
        // are hidden and unchecked.
        if (!appHelper.prefs.getBoolean("global_enable_xd_sh", false)
                && !appHelper.prefs.getBoolean("global_enable_xd_tunnel", false)
                && !appHelper.prefs.getBoolean("global_enable_xd_ray", false)) {
            vpnType = "openvpn";
            appHelper.editor.putString("VpnType", "openvpn").apply();
            findViewById(com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(com.outline.vpnv2ray.R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
            ((RadioButton) findViewById(com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(com.outline.vpnv2ray.R.id.XD_SH_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn)).setChecked(false);
        }
    }

    /**
     * Request code 70 is used for OpenVPN and 71 for "rayvpn" or "ray_vpn", and onActivityResult
     * starts the matching engine. prepare() returns null when consent already exists; the result
     * handler is then called directly with RESULT_OK so the start goes ahead at once.
     */
    private void requestVpnPermission(String whichVpn) {
        int requestCode;
        if (!whichVpn.equals("rayvpn") && !whichVpn.equals("ray_vpn")) {
            requestCode = 70;
        } else {
            requestCode = 71;
        }
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // Marks the OpenVPN status as waiting for user input while the system consent dialog
            // is shown; if no activity can show it, an error is logged.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", com.outline.vpnv2ray.R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                VpnStatus.logError(com.outline.vpnv2ray.R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    /**
     * Shows the update dialog only when the installed versionCode is below the server's
     * "last_version"; with force true the dialog cannot be dismissed.
     */
    private void checkForUpdate(int lastVersion, Boolean force, String url) {
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            if (packageManager.getPackageInfo(packageName, 0).versionCode < lastVersion) {
                showUpdateDialogOnUi(!force.booleanValue(), url);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openUrl(String url, View view) {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    /**
     * Restarts the screen by finishing this instance and starting a new one, which runs onCreate
     * and its startup again.
     */
    private void onRetryVpnClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Opens the system VPN settings screen in a new task.
     */
    private void openVpnSettings(View view) {
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Connected look: only the connected image is visible and the spinner is stopped.
     */
    private void showConnectedState() {
        disconnectedImage.setVisibility(View.INVISIBLE);
        connectedImage.setVisibility(View.VISIBLE);
        rotateAnimation.cancel();
        connectingImage.setVisibility(View.INVISIBLE);
        statusText.setText(appHelper.translate(connectionState));
    }

    /**
     * Connecting look: the rotating image is shown over the still-visible disconnected image.
     */
    private void showConnectingState() {
        disconnectedImage.setVisibility(View.VISIBLE);
        connectedImage.setVisibility(View.INVISIBLE);
        connectingImage.setVisibility(View.VISIBLE);
        connectingImage.startAnimation(rotateAnimation);
        statusText.setText(appHelper.translate(connectionState));
    }

    /**
     * Disconnected look: only the disconnected image is visible and the spinner is stopped.
     */
    private void showDisconnectedState() {
        disconnectedImage.setVisibility(View.VISIBLE);
        connectedImage.setVisibility(View.INVISIBLE);
        rotateAnimation.cancel();
        connectingImage.setVisibility(View.INVISIBLE);
        statusText.setText(appHelper.translate(connectionState));
    }

    private void resetBackPress() {
        backPressedOnce = false;
    }

    /**
     * Retry from the no-network dialog; recreating the activity repeats the internet check in
     * onCreate.
     */
    private void onRetryNetworkClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    private void onToastClick(View view) {
        hideToast();
    }

    /**
     * An alpha below 1.0 marks the button busy, so taps during a connect step are ignored. While
     * connecting, a tap cancels: it stops both paths and re-enables the button after 3 s. While
     * connected, it tries two ads and opens the disconnect dialog. Otherwise it asks for VPN
     * consent and, once consent exists, starts findServer.
     */
    private void onConnectClick(View view) {
        if (findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).getAlpha() < 1.0F) {
            return;
        }
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(0.5F);
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(false);
        if (connectionState.equals("connecting")) {
            new Handler().postDelayed(() -> enableConnectButton(), 3000L);
            connectionState = "disconnected";
            vibrateOnUi();
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
            setDisconnected();
            return;
        }
        if (isVpnConnected()) {
            new Handler().postDelayed(() -> enableConnectButton(), 3000L);
            showInterstitialAd(0);
            showInterstitialAd(2000);
            showDisconnectDialogOnUi();
        } else {
            // With consent missing, the button is restored and the system dialog is opened with
            // code 85; onActivityResult has no branch for 85, so the next tap, now with consent,
            // gets a null intent and reaches findServer.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(1.0F);
                findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(true);
                try {
                    startActivityForResult(intent, 85);
                } catch (ActivityNotFoundException e) {
                    VpnStatus.logError(com.outline.vpnv2ray.R.string.no_vpn_support_image);
                }
                return;
            }
            findServer();
        }
    }

    private void onCloseCustomAdClick(View view) {
        findViewById(com.outline.vpnv2ray.R.id.custom_native_ads).setVisibility(View.GONE);
    }

    private void onLanguageClick(View view) {
        appHelper.showLanguageDialog();
    }

    private void onMenuClick(View view) {
        showOptionsMenu();
    }

    /**
     * Runs on the UI thread when the server config says no ping is needed. If the activity left
     * the resumed state during the check, the connect is dropped: the button is enabled, both VPN
     * paths are stopped and the checker dialog is closed, with its exceptions ignored because it
     * may not exist.
     */
    private void onPingSkipped(JSONObject object) {
        statusText.setText(appHelper.translate(connectionState));
        if (!lifecycleState.equals("resume")) {
            findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(1.0F);
            findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
            try {
                connectionCheckerDialog.dismiss();
            } catch (Exception e) {}
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        connectWithConfig(object);
    }

    /**
     * Asynchronous check through Play's update manager: success goes to onUpdateInfo and failure
     * is only logged.
     */
    private void checkAppUpdate() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> onUpdateInfo(updateInfo))
                .addOnFailureListener(e -> onUpdateFailure(e));
    }

    /**
     * Same handling as onPingSkipped, reached after the host answered the ping.
     */
    private void onPingSuccess(JSONObject object) {
        statusText.setText(appHelper.translate(connectionState));
        if (!lifecycleState.equals("resume")) {
            findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(1.0F);
            findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
            try {
                connectionCheckerDialog.dismiss();
            } catch (Exception e) {}
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        connectWithConfig(object);
    }

    /**
     * Out animation: a 300 ms nudge up to -100, then a 200 ms slide down to 500, then GONE.
     */
    private void animateToastOut() {
        toastLayout.animate().translationY(-100.0F).setDuration(300L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MainActivity.this.toastLayout.animate().translationY(500.0F).setDuration(200L)
                        .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        MainActivity.this.toastLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Counts the failed server and draws a new random one; fetchConfig ends the loop once
     * pingAttempts reaches 10.
     */
    private void onPingFailed() {
        Log.e("===========>", "Error Ping - Getting new Config");
        pingAttempts++;
        fetchConfig();
    }

    /**
     * Runs on the worker thread started by checkPing and reports back only through runOnUiThread.
     * With checkPing false it resets the counter and connects without pinging. A config without
     * "host_ping" restarts the app.
     */
    private void runPing(boolean checkPing, JSONObject object, JSONObject tunnelConfigs) {
        try {
            if (!checkPing) {
                pingAttempts = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
                runOnUiThread(() -> onPingSkipped(object));
                return;
            }
            String host;
            try {
                host = tunnelConfigs.getJSONObject(getConfigKey()).getString("host_ping");
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            // Sends 2 echo requests with a 2 s reply wait each, so a single check blocks the
            // worker thread for a few seconds at most.
            Process process = Runtime.getRuntime()
                    .exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", host});
            // Only the exit code decides the result: 0 counts as success and any other value as
            // failure; the output is read and thrown away before the process is destroyed.
            int exitCode = process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (reader.readLine() != null) {}
            reader.close();
            process.destroy();
            Runnable runnable;
            if (exitCode == 0) {
                pingAttempts = 0;
                Log.e("===========>", "Success Ping");
                runnable = () -> onPingSuccess(object);
            } else {
                runnable = () -> onPingFailed();
            }
            runOnUiThread(runnable);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            runOnUiThread(() -> onPingFailed());
        }
    }

    // Polls while connecting and gives up after 20 seconds.
    private void watchConnectionTimeout() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The poll reschedules itself every 2.5 s only while the state is "connecting";
                // once the state is connected or disconnected no further tick is posted.
                if (MainActivity.this.connectionState.equals("connecting")) {
                    Date startDate = MainActivity.connectStartDate;
                    // The first tick only records the start, so the 20 s are counted from about
                    // 2.5 s after startVpn.
                    if (startDate == null) {
                        MainActivity.connectStartDate = new Date();
                    } else if (MainActivity.secondsBetween(startDate, new Date()) >= 20) {
                        MainActivity.this.stopVpn();
                        try {
                            XD_TUNNEL.getInstance().stopTunnel();
                        } catch (Exception e) {}
                        MainActivity.this.setDisconnected();
                        MainActivity activity = MainActivity.this;
                        activity.showToast("warning", 5000, activity.appHelper.translate("ERROR"),
                                MainActivity.this.appHelper.translate("Try Again Click Connect"));
                        MainActivity.connectStartDate = null;
                        // The report goes to a fresh pass over the normal list, or to the VPN list
                        // when a VPN network is present; any error, including one caused by
                        // nextDomain returning null, is ignored and the response is not read.
                        MainActivity.this.normalDomainIndex = 0;
                        try {
                            AndroidNetworking.post(MainActivity.this.nextDomain())
                                    .addBodyParameter("auth", MainActivity.this.getAuthToken())
                                    .addBodyParameter("command", "err_ip")
                                    .addBodyParameter("package", MainActivity.this.getPackageName())
                                    .addBodyParameter("version", String.valueOf(MainActivity.versionCode))
                                    .addBodyParameter("username", MainActivity.this.getAndroidId())
                                    .addBodyParameter("ip", MainActivity.this.realIp)
                                    .setPriority(Priority.LOW).build().getAsString(new StringRequestListener() {
                                @Override
                                public void onError(ANError error) {}

                                @Override
                                public void onResponse(String response) {}
                            });
                        } catch (Exception e) {}
                    }
                    // After a timeout the state is already "disconnected", so this posted tick is
                    // the last one.
                    MainActivity.this.watchConnectionTimeout();
                }
            }
        }, 2500L);
    }

    /**
     * Runs 15 s after the checker opens: shows its close button and tries an ad.
     */
    private void showCheckerCloseButton() {
        connectionCheckerDialog.findViewById(com.outline.vpnv2ray.R.id.close_dialog).setVisibility(View.VISIBLE);
        showInterstitialAd(0);
    }

    /**
     * With the server's custom flag the slot shows an image from customImage that opens customUrl
     * when tapped; otherwise the slot is hidden and an AdMob native ad is requested for unitId.
     */
    private void setupNativeAd(boolean showCustom, String customUrl, String customImage, String unitId) {
        View view = findViewById(com.outline.vpnv2ray.R.id.custom_native_ads);
        if (showCustom) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(clicked -> openUrl(customUrl, clicked));
            ImageView image = findViewById(com.outline.vpnv2ray.R.id.custom_native_ads_image);
            Picasso.get().load(customImage).into(image);
        } else {
            view.setVisibility(View.GONE);
            requestNativeAd(unitId);
        }
    }

    /**
     * Runs 17 s after the checker opens. If the VPN is still connected, a success banner is shown,
     * and the rate prompt too if the server enables it and the user has not rated; an ad is tried
     * in any case.
     */
    private void onConnectionCheckerDone() {
        connectionCheckerDialog.dismiss();
        if (isVpnConnected()) {
            showToast("success", 5000, appHelper.translate("CONNECTED"), appHelper.translate("Connected WorldWide"));
            if (appHelper.prefs.getBoolean("show_rate_dialog", false) && !appHelper.prefs.getBoolean("rate", false)) {
                showRateDialog();
            }
        }
        showInterstitialAd(0);
    }

    // SHA-256 of a secret prefix, the current UTC hour and a secret suffix.
    public String getAuthToken() {
        Date date = new Date();
        // The hour pattern makes the token valid for one UTC hour, so a device whose clock falls
        // in a different UTC hour from the server's produces a different hash.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String hour = format.format(date);
        String text = appHelper.secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + hour
                + appHelper.secrets.get4b01a51dee9e3a205824aea188bb4a02(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns each signed byte into 0..255, and single digits get a
                // leading zero: byte 0x0a becomes "0a", giving 64 hex characters for the 32-byte
                // digest.
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception e) {
            // If hashing fails the activity finishes and a fixed placeholder token is returned.
            finish();
            return "xxxx";
        }
    }

    /**
     * Asks only on Android 13 and later (SDK above S_V2) and stops after two recorded denials;
     * onRequestPermissionsResult updates the count for request code 112.
     */
    public void requestNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && appHelper.prefs.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 112);
            }
        } catch (Exception e) {}
    }

    /**
     * && binds tighter than ||: true when OpenVPN reports connected, or when the ray view model
     * reports running and connectionState is not "running".
     */
    public boolean isVpnConnected() {
        return VpnStatus.isConnected() || Boolean.TRUE.equals(mainViewModel.isRunning().getValue()) && !connectionState.equals("running");
    }

    /**
     * True when OpenVPN is running or starting, or the ray view model reports running.
     */
    public boolean isVpnActive() {
        if (!VpnStatus.isRunning() && !Boolean.TRUE.equals(mainViewModel.isRunning().getValue())) {
            return VpnStatus.isStarting();
        }
        return true;
    }

    /**
     * The state string changes at once on the caller's thread, while the views are updated later
     * on the UI thread, so polls and status checks see the new value before the screen does.
     */
    public void setConnected() {
        connectionState = "connected";
        runOnUiThread(() -> showConnectedState());
    }

    @Override
    public String decrypt(String text) {
        return Crypto.decrypt(appHelper.secrets.get6cf9409a3d91e55057d28a9114b6747a(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "openvpnMainActivity", text,
                "thisToast"
                + appHelper.secrets.getb65b9f0ca59ce4652474c1aa7e0f15ba(Crypto.unwrapKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
    }

    /**
     * Warns at most once per install, recorded by the preference flag, when some other VPN network
     * is up and this app's VPN is not active. It returns true when the dialog was shown, and the
     * delayed startup in onCreate then stops before contacting the server.
     */
    public boolean showVpnEnabledDialog(boolean blocking) {
        boolean vpnPresent = isVpnNetworkPresent();
        boolean shown = false;
        if (vpnPresent && !isVpnActive() && !appHelper.prefs.getBoolean("vpn_dialog_once_showed", false)) {
            SharedPreferences.Editor editor = appHelper.editor;
            shown = true;
            editor.putBoolean("vpn_dialog_once_showed", true).apply();
            BottomSheetDialog dialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_vpn_is_enabled);
            // With blocking true the dialog cannot be dismissed; its buttons recreate the activity
            // or open the system VPN settings.
            dialog.setCancelable(!blocking);
            View retryButton = dialog.findViewById(com.outline.vpnv2ray.R.id.XD_BTN_RetryVpn);
            View settingsButton = dialog.findViewById(com.outline.vpnv2ray.R.id.XD_BTN_SettingsVpn);
            retryButton.setOnClickListener(view -> onRetryVpnClick(dialog, view));
            settingsButton.setOnClickListener(view -> openVpnSettings(view));
            appHelper.translateViews(dialog.findViewById(com.outline.vpnv2ray.R.id.parent));
            dialog.show();
        }
        return shown;
    }

    public void setConnecting() {
        connectionState = "connecting";
        runOnUiThread(() -> showConnectingState());
    }

    @Override
    public Intent getNotificationIntent() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Like setConnected, the state changes at once and the views follow on the UI thread.
     */
    public void setDisconnected() {
        connectionState = "disconnected";
        runOnUiThread(() -> showDisconnectedState());
    }

    /**
     * Called from the status listener when a connection comes up. The start date is cleared and
     * the state set to connected, which ends the timeout poll. While isActive is false the method
     * returns before any UI work, so no checker, ad or vibration happens.
     */
    public void onVpnConnected() {
        connectStartDate = null;
        Log.e("========>", "CONNECTED");
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The interstitial is reloaded with reload true so a fresh ad is ready for the
                // checker dialog and the disconnect flow.
                MainActivity.this.requestInterstitial(true);
                MainActivity.this.vibrateOnUi();
                MainActivity.getInstance().showConnectionChecker();
                MainActivity.this.showInterstitialAd(0);
                MainActivity.this.findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(true);
                MainActivity.this.findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(1.0F);
                MainActivity.getInstance().setConnected();
            }
        });
    }

    /**
     * Called on unknown, auth-failed and disconnected status; stops both VPN paths, and stopVpn
     * also sets the disconnected state.
     */
    public void onConnectClose() {
        Log.e("----->", "onConnectClose");
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception e) {}
        connectionState.equals("connecting");
    }

    /**
     * Returns while the activity is not active; otherwise the load runs on the UI thread, as the
     * ads SDK calls here expect.
     */
    public void requestInterstitial(boolean reload) {
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> loadInterstitial(reload));
    }

    /**
     * The ping is run on a new thread because it blocks while it waits for the process, which
     * would freeze the UI thread.
     */
    public void checkPing(JSONObject object, JSONObject tunnelConfigs, boolean checkPing) {
        new Thread(() -> runPing(checkPing, object, tunnelConfigs)).start();
    }

    /**
     * Returns while the activity is not active; the delay in milliseconds is applied on the UI
     * thread.
     */
    public void showInterstitialAd(int delay) {
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> showInterstitialDelayed(delay));
    }

    /**
     * Starts a new instance, finishes this one, then ends the process with status 0; static fields
     * such as instance and connectStartDate therefore start fresh afterwards.
     */
    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * The load runs on the UI thread whichever thread called this.
     */
    public void requestNativeAd(String unitId) {
        runOnUiThread(() -> loadNativeAd(unitId));
    }

    /**
     * Skipped while finishing; otherwise the checker is built on the UI thread, since
     * onVpnConnected may be called from another thread.
     */
    public void showConnectionChecker() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showConnectionCheckerDialog());
    }

    /**
     * setListener(null) removes any listener left on the view's shared animator by an earlier
     * fadeOut, which would otherwise set the view GONE when this fade-in ends.
     */
    public void fadeIn(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        layout.animate().alpha(1.0F).setDuration(fadeDuration).setListener(null);
    }

    /**
     * True for any connected network of type "VPN", including another app's; any exception while
     * querying returns false.
     */
    public boolean isVpnNetworkPresent() {
        try {
            for (NetworkInfo info : ((ConnectivityManager) getSystemService("connectivity")).getAllNetworkInfo()) {
                if ("VPN".equalsIgnoreCase(info.getTypeName()) && info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("--->", "vpn check");
            return false;
        }
    }

    /**
     * Dims and disables the button, then after 1 s resets pingAttempts so each connect try gets
     * the full 10 attempts before fetchConfig runs.
     */
    public void findServer() {
        statusText.setText(appHelper.translate("finding server"));
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setAlpha(0.5F);
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.pingAttempts = 0;
                MainActivity.this.fetchConfig();
            }
        }, 1000L);
    }

    /**
     * Stops every VPN path in turn: marks the current instance disconnected, stops the ray
     * service, stops VpnControl and asks OpenVPN's management interface to stop. Exceptions from
     * the first two steps are ignored so the later steps still run.
     */
    public void stopVpn() {
        try {
            getInstance().setDisconnected();
        } catch (Exception e) {}
        try {
            Utils.INSTANCE.stopVService(this);
        } catch (Exception e) {}
        VpnControl.stop(this);
        OpenVPNService service = VpnBaseActivity.openVpnService;
        // OpenVPN is stopped only when the base class holds a bound service that has a management
        // interface.
        if (service != null && service.getManagement() != null) {
            VpnBaseActivity.openVpnService.getManagement().stopVPN(false);
        }
    }

    public void vibrateOnUi() {
        runOnUiThread(() -> vibrate());
    }

    /**
     * Request 124 is the in-app update: cancelling shows a toast and checks again only for forced
     * updates, while any result other than cancel or OK checks again every time. Then, on
     * RESULT_OK, code 70 starts OpenVPN with the current profile and code 71 starts the ray
     * service; requestVpnPermission calls this with a null intent when consent already exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 124) {
            Context applicationContext = getApplicationContext();
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(applicationContext, "Please Update to latest version", Toast.LENGTH_LONG).show();
                if (forceUpdate) {
                    checkAppUpdate();
                }
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(applicationContext, "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(applicationContext, "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkAppUpdate();
            }
        }
        if (resultCode == RESULT_OK) {
            if (requestCode != 70) {
                if (requestCode == 71) {
                    Utils.INSTANCE.startVServiceFromToggle(this);
                }
            } else {
                VPNLaunchHelper.startOpenVpn(getProfile(), this);
            }
        }
    }

    /**
     * A second back press within 2 s finishes the activity; otherwise a hint toast is shown and
     * the flag is cleared 2 s later on the main looper.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> resetBackPress(), 2000L);
    }

    /**
     * Order matters: appHelper and instance are set before anything reads preferences or calls
     * getInstance, and a leftover VPN session is stopped before the UI is built. Without internet
     * the method shows a blocking dialog and returns, so listeners, server contact, ads and the
     * update check are all skipped until the retry recreates the activity.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.outline.vpnv2ray.R.layout.activity_main);
        instance = this;
        this.appHelper = new AppHelper(this);
        VpnEvents.register(this);
        (mainViewModel = new MainViewModel(getApplication())).startListenBroadcast();
        try {
            // versionCode is static and is sent to the server in the initialize request and the
            // timeout report; it stays 0 if the lookup fails.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appPackageName = getApplicationContext().getPackageName();
        if (VpnStatus.hasLeftoverSession()) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
        }
        pendingDisconnect = false;
        // Launch counter used by the open-message rule (every third launch) and by onPause (drop a
        // pending connect only after two launches).
        appHelper.editor.putInt("open_main_app", appHelper.prefs.getInt("open_main_app", 0) + 1).apply();
        // Five encrypted entries per list, which nextDomain decrypts and walks through
        // round-robin.
        normalDomains = new String[]{"YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "UzoYzCcVUpxTBVs7uejW6ym/NzOTZCQHOmwTjdt9SoSB/0FDJR4BXZzxcFAsL7aul9QfcfEts0FUjpMleR8WqA=="};
        vpnDomains = new String[]{"bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "UzoYzCcVUpxTBVs7uejW6ym/NzOTZCQHOmwTjdt9SoSB/0FDJR4BXZzxcFAsL7aul9QfcfEts0FUjpMleR8WqA=="};
        // A "domains" setting (comma-separated, each encrypted like the lists above) replaces both.
        if (!appHelper.prefs.getString("domains", "").equals("")) {
            // Both fields then refer to the same array, so the two indexes walk the same entries
            // independently.
            normalDomains = vpnDomains = appHelper.prefs.getString("domains", "").split(",");
        }
        // Cached language content from an earlier launch is applied at once, so the splash appears
        // translated before the server answers.
        if (!appHelper.prefs.getString("lang_content", "").equals("")) {
            try {
                appHelper.loadLanguageContent(new JSONObject(appHelper.prefs.getString("lang_content", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            appHelper.translateViews(findViewById(com.outline.vpnv2ray.R.id.parent));
        }
        splashLayout = findViewById(com.outline.vpnv2ray.R.id.linear_splash);
        mainLayout = findViewById(com.outline.vpnv2ray.R.id.linear_main);
        statusText = findViewById(com.outline.vpnv2ray.R.id.TXT_ping_details);
        disconnectedImage = findViewById(com.outline.vpnv2ray.R.id.IMG_BT_N_disconnect_vpn);
        connectedImage = findViewById(com.outline.vpnv2ray.R.id.IMG_BT_N_connect_vpn);
        connectingImage = findViewById(com.outline.vpnv2ray.R.id.IMG_BT_N_connecting_vpn);
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // The connectivity check runs before any listener is attached, so with no network none of
        // the buttons below does anything.
        if (!isInternetAvailable()) {
            BottomSheetDialog dialog = new BottomSheetDialog(this, com.outline.vpnv2ray.R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(com.outline.vpnv2ray.R.layout.dialog_wifi_not_found);
            dialog.setCancelable(false);
            dialog.findViewById(com.outline.vpnv2ray.R.id.BTN_RetryVpn)
                    .setOnClickListener(view -> onRetryNetworkClick(dialog, view));
            appHelper.translateViews(dialog.findViewById(com.outline.vpnv2ray.R.id.parent));
            dialog.show();
            return;
        }
        this.vpnTypeGroup = findViewById(com.outline.vpnv2ray.R.id.Choose_VpnType);
        int checkedId;
        if (appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            checkedId = com.outline.vpnv2ray.R.id.XD_SH_RadioBtn;
        } else if (appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            checkedId = com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn;
        } else {
            checkedId = com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn;
        }
        // Pre-selects the saved type before the listener is attached, so this first check does not
        // save anything.
        vpnTypeGroup.check(checkedId);
        vpnType = appHelper.prefs.getString("VpnType", "xd_sh");
        this.vpnTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checked) {
                // A new type is saved only when no VPN is active, connected or connecting.
                if (!MainActivity.this.isVpnActive() && !MainActivity.this.isVpnConnected() && !VpnStatus.isConnecting()) {
                    MainActivity activity = MainActivity.this;
                    activity.appHelper.editor.putString("VpnType", activity.getSelectedVpnType(group).toLowerCase()).apply();
                    activity.vpnType = activity.appHelper.prefs.getString("VpnType", "xd_sh");
                    return;
                }
                // Switching is not allowed while a VPN is up; restore the saved choice
                Toast.makeText(MainActivity.this.getApplicationContext(),
                        MainActivity.this.appHelper.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                int savedId;
                if (MainActivity.this.appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                    savedId = com.outline.vpnv2ray.R.id.XD_SH_RadioBtn;
                } else if (MainActivity.this.appHelper.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                    savedId = com.outline.vpnv2ray.R.id.XD_RAY_RadioBtn;
                } else {
                    savedId = com.outline.vpnv2ray.R.id.XD_TUNNEL_RadioBtn;
                }
                MainActivity.this.vpnTypeGroup.check(savedId);
            }
        });
        (toastLayout = findViewById(com.outline.vpnv2ray.R.id.xd_toast))
                .setOnClickListener(view -> onToastClick(view));
        findViewById(com.outline.vpnv2ray.R.id.Connection_VPN_Manager).setOnClickListener(view -> onConnectClick(view));
        // Maps base-class status callbacks to this screen: unknown, auth-failed and disconnected
        // all stop the VPN; connecting switches the state only if it is not already connecting;
        // connected goes to onVpnConnected; paused and no-network are ignored.
        setStatusListener(new VpnBaseActivity.StatusListener() {
            @Override
            public void onUnknown() {
                Log.e("----->", "onUnknown");
                MainActivity.this.onConnectClose();
            }

            @Override
            public void onPaused() {}

            @Override
            public void onNoNetwork() {}

            @Override
            public void onAuthFailed() {
                Log.e("----->", "onAuthFailed");
                MainActivity.this.onConnectClose();
            }

            @Override
            public void onConnecting() {
                if (!MainActivity.this.connectionState.equals("connecting")) {
                    MainActivity.this.setConnecting();
                }
            }

            @Override
            public void onConnected() {
                MainActivity.this.onVpnConnected();
            }

            @Override
            public void onDisconnected() {
                Log.e("----->", "onConnectClose");
                MainActivity.this.onConnectClose();
            }
        });
        findViewById(com.outline.vpnv2ray.R.id.linearLayout_close_ads_custom)
                .setOnClickListener(view -> onCloseCustomAdClick(view));
        findViewById(com.outline.vpnv2ray.R.id.linearLayoutLanguage).setOnClickListener(view -> onLanguageClick(view));
        findViewById(com.outline.vpnv2ray.R.id.linearMenu).setOnClickListener(view -> onMenuClick(view));
        // Startup runs 1.5 s after creation, on the UI thread: the VPN-present warning may stop
        // it; otherwise the networking client is set up with 5 s connect, read and write timeouts
        // and the first domain gets the initialize request.
        new Handler().postDelayed(new Runnable() {
            private void startInitialization() {
                if (MainActivity.this.showVpnEnabledDialog(true)) {
                    return;
                }
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                TimeUnit unit = TimeUnit.SECONDS;
                OkHttpClient client = builder.connectTimeout(5L, unit).readTimeout(5L, unit).writeTimeout(5L, unit).build();
                AndroidNetworking.initialize(MainActivity.this, client);
                MainActivity activity = MainActivity.this;
                activity.sendInitializeRequest(activity.nextDomain());
            }

            @Override
            public void run() {
                MainActivity.this.runOnUiThread(() -> startInitialization());
            }
        }, 1500L);
        // Does nothing on a first launch, because no "AppUnitId" is stored yet;
        // sendInitializeRequest initializes ads after saving it.
        if (!adsInitialized) {
            initAds();
        }
        // The update manager must exist before checkAppUpdate and before any update result reaches
        // onActivityResult.
        updateManager = AppUpdateManagerFactory.create(getApplicationContext());
        checkAppUpdate();
    }

    /**
     * Clears isActive first so later ad and connect callbacks return early, unregisters events,
     * unbinds the VPN service and dismisses any open dialog so no window outlives the activity.
     */
    @Override
    protected void onDestroy() {
        isActive = false;
        lifecycleState = "pause";
        Log.e("========>", "onDestroy");
        VpnEvents.unregister(this);
        unbindVpnService();
        try {
            Dialog checker = this.connectionCheckerDialog;
            if (checker != null && checker.isShowing()) {
                this.connectionCheckerDialog.dismiss();
            }
        } catch (Exception e) {}
        try {
            Dialog disconnector = this.disconnectDialog;
            if (disconnector != null && disconnector.isShowing()) {
                this.disconnectDialog.dismiss();
            }
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Leaving the app while the connection checker is open, with no ad on screen, stops the VPN,
     * closes the checker and hides the banner. When an ad is showing, the connection is kept.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = "pause";
        Dialog checker = this.connectionCheckerDialog;
        if (checker != null && checker.isShowing()) {
            Log.e("------>", adShowing + "::::");
            if (!adShowing) {
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stopTunnel();
                } catch (Exception e) {}
                try {
                    this.connectionCheckerDialog.dismiss();
                } catch (Exception e) {}
                hideToast();
            }
        }
        // A connection still in progress is dropped when the app is paused, but only once the
        // "open_main_app" launch counter is above 2.
        if (connectionState.equals("connecting") && appHelper.prefs.getInt("open_main_app", 0) > 2) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
        }
    }

    /**
     * A grant resets the denial count to 0 and any other outcome adds one;
     * requestNotificationPermission stops asking once the count reaches 2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 112) {
            SharedPreferences.Editor editor;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                editor = appHelper.editor.putInt("deny_POST_NOTIFICATIONS", 0);
            } else {
                editor = appHelper.editor.putInt("deny_POST_NOTIFICATIONS",
                        appHelper.prefs.getInt("deny_POST_NOTIFICATIONS", 0) + 1);
            }
            editor.apply();
        }
    }

    /**
     * Marks the activity active and resumed, completes any deferred disconnect, restyles the
     * status bar, syncs the button with the current VPN state and restarts the app on every tenth
     * resume of this instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        Log.e("========>", "onResume");
        lifecycleState = "resume";
        // pendingDisconnect is set only by finishDisconnect, which runs after a confirm in the
        // disconnect dialog, so that dialog exists when it is dismissed here.
        if (pendingDisconnect) {
            pendingDisconnect = false;
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {}
            setDisconnected();
            disconnectDialog.dismiss();
            showInterstitialAd(0);
        }
        int sdk = Build.VERSION.SDK_INT;
        getWindow().setStatusBarColor(ContextCompat.getColor(this, com.outline.vpnv2ray.R.color.colorPrimaryDark));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, com.outline.vpnv2ray.R.color.colorPrimaryDark));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Content is laid out under a transparent status bar. On API 23+, dark status bar icons are
        // asked for too.
        if (sdk >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // The state is re-read from the VPN status on every resume, because the connection may
        // have changed while the screen was hidden.
        if (isVpnConnected()) {
            setConnected();
        } else if (isVpnActive()) {
            setConnecting();
        } else {
            setDisconnected();
        }
        // Pre-incremented, so the tenth resume of this instance triggers the restart.
        if (++resumeCount >= maxResumeCount) {
            restartApp();
        }
        // The notification permission is requested on Android 13 and later when it is not granted,
        // subject to the denial limit in requestNotificationPermission.
        if (sdk >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission();
        }
    }

    /**
     * Settings.Secure ANDROID_ID, sent as "username" in the initialize and err_ip requests.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), "android_id");
    }

    /**
     * In-app banner: picks a success or warning background (any other type keeps the previous
     * one), translates title and body, starts 500 px below, rises to -100 over 300 ms, settles at
     * 0 over 200 ms and begins the out animation after duration milliseconds.
     */
    public void showToast(String type, int duration, String title, String body) {
        toastLayout.setEnabled(true);
        toastLayout.setVisibility(View.VISIBLE);
        ImageView background = toastLayout.findViewById(com.outline.vpnv2ray.R.id.IMG_bg);
        if (type.equals("success")) {
            background.setImageResource(com.outline.vpnv2ray.R.drawable.toast_success);
        } else if (type.equals("warning")) {
            background.setImageResource(com.outline.vpnv2ray.R.drawable.toast_warning);
        }
        ((TextView) toastLayout.findViewById(com.outline.vpnv2ray.R.id.TXT_title)).setText(appHelper.translate(title));
        ((TextView) toastLayout.findViewById(com.outline.vpnv2ray.R.id.TXT_body)).setText(appHelper.translate(body));
        toastLayout.setTranslationY(500.0F);
        toastLayout.animate().translationY(-100.0F).setDuration(300L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MainActivity.this.toastLayout.animate().translationY(0.0F).setDuration(200L)
                        .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {}
                });
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.animateToastOut();
            }
        }, duration);
    }

    /**
     * The consent request runs on the UI thread because it may start the system activity; startVpn
     * calls it for disabled types and "openvpn".
     */
    public void requestVpnPermissionOnUi(String whichVpn) {
        runOnUiThread(() -> requestVpnPermission(whichVpn));
    }
}
