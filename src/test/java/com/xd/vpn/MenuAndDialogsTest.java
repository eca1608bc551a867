/*
 * Drives the launched main activity under Robolectric against the local backend and checks the
 * menu, language list, sharing, rate dialog, in-app update flow, notification permission,
 * back-to-exit and the app's own toast. The activity's shadow queues every intent it starts, and
 * the helpers here consume that queue. A test therefore drains earlier starts before it reads the
 * one it checks. Each click is followed by a short clock skip so that the handlers it posts run
 * before the asserts. Real waits are used only where network I/O must finish, such as the flag
 * image and the translated initialize answer.
 */
package com.xd.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.outline.vpnv2ray.R;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuAndDialogsTest extends AppTestBase {

    /**
     * Play Store page of the package; both the Play Store share entry and a five-star rating must
     * lead to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.outline.vpnv2ray";

    /**
     * Pops the next intent the activity started from the shadow's queue, so each call consumes
     * one; null once the queue is empty.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Expects the next start to be a chooser and reads the extra from the intent the chooser
     * wraps, not from the chooser itself.
     */
    private String chosen(String what) {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(what);
    }

    /**
     * Drains every start-for-result and counts the update flows among them, meaning request code
     * 124 with the update action; because it drains, a second call returns 0 unless a new flow
     * began in between.
     */
    private int flows() {
        int n = 0;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            n += r.requestCode == 124 && "appupdate.action.UPDATE_FLOW".equals(r.intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * skip moves the clock in whole 100 ms steps, so 50 gives one 100 ms step, in which the
     * handlers the click posts run.
     */
    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        host.skip(50);
    }

    /**
     * Opens the menu, taps one item and checks that the menu closed; the result is whatever dialog
     * is latest after that, so it is useful only for items that open a dialog.
     */
    private Dialog menuItem(int id) {
        click(R.id.linearMenu);
        Dialog menu = latestDialog();
        tap(menu, id);
        assertFalse(menu.isShowing());
        return latestDialog();
    }

    @Test
    public void languageChoiceRestartsAndTheNextInitializeTranslatesAndLoadsItsImage() throws Exception {
        // Set in the answer data before launch, so the very first initialize asks the app to show
        // the language list on its own.
        server.data.put("ShowLangList_WhenOpenAppFirstTime", true);
        launchToMain();
        ImageView flag = activity.findViewById(R.id.IMG_Language);
        // A real wait, not skip: the image comes over HTTP from the server's GET, which advancing
        // the looper clock cannot hurry.
        assertTrue(host.waitFor(() -> flag.getDrawable() != null, 10000));
        assertEquals(100, flag.getDrawable().getIntrinsicWidth());
        // first launch shows the list by itself
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        first.dismiss();
        click(R.id.linearLayoutLanguage);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The click builds a new list dialog rather than showing the dismissed one again.
        assertNotSame(first, dialog);
        assertArrayEquals(new CharSequence[]{"en", "de"}, shadowOf(dialog).getItems());
        // Item 1 is "de"; its handler stores the choice, finishes this activity and starts
        // MainActivity again.
        shadowOf(dialog).clickOnItem(1);
        host.skip(50);
        assertEquals("de", prefs().getString("lang", ""));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // Robolectric only records the started intent, so the test plays out the restart itself by
        // destroying the old activity and launching a new one.
        host.controller.pause().stop().destroy();
        activity = host.launch();
        host.skip(1500);
        // The second initialize sends lang=de, the server answers with its "de" languages entry as
        // lang_content, and the app stores that.
        assertTrue(host.waitFor(() -> prefs().getString("lang_content", "").contains("Verbinden"), 10000));
        host.skip(15500);
        // Index 1 is the second POST the server received, the relaunch's initialize; index 0 was
        // the first launch's.
        assertEquals("de", server.requests.get(1).get("lang"));
        String screen = host.describeScreen();
        // The screen text is the failure message, so a failed check shows what was on screen.
        assertTrue(screen, screen.contains("Verbinden") && screen.contains("Sprache") && screen.contains("Getrennt"));
        // This is still the dialog chosen from, so the relaunch showed no new alert dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuShowsNotificationOpensPrivacyAndSharesLinks() throws Exception {
        launchToMain();
        Dialog text = menuItem(R.id.parent_notification);
        assertTrue(text.isShowing());
        assertEquals("Servers are updated every day.", ((TextView) text.findViewById(R.id.TXT_content)).getText().toString());
        // The result is ignored: this item starts a browser intent, read next, rather than opening
        // a dialog.
        menuItem(R.id.parent_privacy);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "privacy", view.getDataString());
        // Each share entry is tapped on a freshly opened share dialog, which menuItem returns.
        tap(menuItem(R.id.parent_share), R.id.linear_DownloadLink);
        // The shared text is the message, a === line and the link, here the server's download URL.
        assertEquals("A free VPN for everyone.\n===\n" + server.url() + "download", chosen(Intent.EXTRA_TEXT));
        tap(menuItem(R.id.parent_share), R.id.linear_PlayStoreLink);
        assertEquals("A free VPN for everyone.\n===\n" + STORE, chosen(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareApkCopiesThePackageAndServesItThroughTheFileProvider() throws Exception {
        launchToMain();
        Dialog share = menuItem(R.id.parent_share);
        tap(share, R.id.linear_ApkFile);
        assertFalse(share.isShowing());
        Intent chooser = started();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // A provider authority that AppHost installed from the manifest, so the Uri resolves
        // through the app's own provider.
        assertEquals("com.outline.vpnv2ray.provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The bytes must equal target/resources.ap_, which AppHost sets as the app's
            // sourceDir, so the shared file is the app's own package.
            assertArrayEquals(Files.readAllBytes(Path.of("target/resources.ap_")), in.readAllBytes());
        }
    }

    @Test
    public void rateDialogRulesByStars() throws Exception {
        launchToMain();
        // Drains the starts made during launch, so the null and store checks below see only what
        // the rate dialog starts.
        while (started() != null) {
        }
        activity.showRateDialog();
        Dialog rate = latestDialog();
        // With no stars set, sending only shows a toast and leaves the dialog open.
        tap(rate, R.id.bt_send_review);
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        // With four stars, the send shows the thanks toast, closes the dialog, starts nothing and
        // leaves rate false.
        tap(rate, R.id.bt_send_review);
        assertEquals("Thanks :(", ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isShowing());
        assertNull(started());
        assertFalse(prefs().getBoolean("rate", false));
        activity.showRateDialog();
        rate = latestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        // With five stars, rate is stored as true and the store page is opened.
        tap(rate, R.id.bt_send_review);
        assertTrue(prefs().getBoolean("rate", false));
        assertEquals(STORE, started().getDataString());
        tap(rate, R.id.close_dialog);
        assertFalse(rate.isShowing());
    }

    @Test
    public void noUpdateStartsNothingAndAnAvailableOneStartsTheFlow() throws Exception {
        launchToMain();
        // Before setAvailableVersionCode is called, the check made at launch starts no flow.
        assertEquals(0, flows());
        AppUpdateManagerFactory.setAvailableVersionCode(10);
        // a failure checks again, and now finds the update
        activity.onActivityResult(124, 1, null);
        host.skip(100);
        assertEquals("Update Failed! Result Code: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, flows());
        // nine ahead is not forced: cancel asks nothing again
        activity.onActivityResult(124, 0, null);
        host.skip(100);
        assertEquals("Please Update to latest version", ShadowToast.getTextOfLatestToast());
        assertEquals(0, flows());
    }

    @Test
    public void updateTenAheadIsForcedAndCancelAsksAgain() throws Exception {
        // Set before launch, so the check made at launch already finds it and starts one flow.
        AppUpdateManagerFactory.setAvailableVersionCode(11);
        launchToMain();
        assertEquals(1, flows());
        // Cancelling a forced update starts exactly one new flow.
        activity.onActivityResult(124, 0, null);
        host.skip(100);
        assertEquals(1, flows());
        // -1 is RESULT_OK: a success toast, and no further flow.
        activity.onActivityResult(124, -1, null);
        host.skip(100);
        assertEquals("Update success! Result Code: -1", ShadowToast.getTextOfLatestToast());
        assertEquals(0, flows());
    }

    private static final String[] PERM = {"android.permission.POST_NOTIFICATIONS"};

    // the system answers the pending request, if one was made
    private boolean answered(Integer grant) {
        // Keeps the last permission request among all queued starts and consumes the rest of the
        // queue on the way.
        Intent request = null;
        for (Intent i; (i = started()) != null; ) {
            request = "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) ? i : request;
        }
        if (request != null) {
            // Answers with RESULT_OK (-1) and no data when grant is null, as a cancelled request
            // would; otherwise one result per name, where 0 is PERMISSION_GRANTED and -1
            // PERMISSION_DENIED.
            shadowOf(activity).receiveResult(request, -1, grant == null ? null : new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERM)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
        }
        return request != null;
    }

    @Test
    public void notificationPermissionAskedUntilDeniedTwiceAndAGrantResetsTheCount() throws Exception {
        launchToMain();
        // Launch asks for notifications with request code 112.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERM, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // a cancelled request (no answer) counts as a denial
        Integer[] answers = {null, 0, -1, -1};
        // The deny count expected after each answer: a cancel makes it 1, a grant resets it to 0,
        // then two denials make it 1 and then 2.
        int[] denials = {1, 0, 1, 2};
        for (int i = 0; i < 4; i++) {
            assertTrue(answered(answers[i]));
            assertEquals(denials[i], prefs().getInt("deny_POST_NOTIFICATIONS", -1));
            // Pausing and resuming makes the app check again and ask again while the count is
            // below two.
            host.controller.pause().resume();
        }
        // After the second denial, resume makes no request.
        assertFalse(answered(null));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        launchToMain();
        // The first back press only shows a toast and opens the two-second window.
        activity.onBackPressed();
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the window, so this press counts as a new first press.
        host.skip(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // 1500 ms is within the window, so this second press finishes the activity.
        host.skip(1500);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownToastSlidesInAndHidesOnTapOrAfterItsTime() throws Exception {
        launchToMain();
        View toast = activity.findViewById(R.id.xd_toast);
        // Type "warning" selects the toast_warning drawable; 5000 is how long it stays if not
        // tapped.
        activity.showToast("warning", 5000, "Title", "Body");
        assertTrue(shown(R.id.xd_toast));
        // It starts 500 below its resting place and slides up, reaching 0 by 700 ms later.
        assertEquals(500f, toast.getTranslationY(), 0);
        host.skip(700);
        assertEquals(0f, toast.getTranslationY(), 0);
        assertEquals("Title", ((TextView) activity.findViewById(R.id.TXT_title)).getText().toString());
        assertEquals("Body", ((TextView) activity.findViewById(R.id.TXT_body)).getText().toString());
        assertEquals(R.drawable.toast_warning,
                shadowOf(((ImageView) activity.findViewById(R.id.IMG_bg)).getDrawable()).getCreatedFromResId());
        click(R.id.xd_toast);
        // A tap disables the toast and starts hiding it; 1100 ms later it is no longer shown.
        assertFalse(toast.isEnabled());
        host.skip(1100);
        assertFalse(shown(R.id.xd_toast));
        // Without a tap, a 1000 ms toast is hidden within 1700 ms.
        activity.showToast("success", 1000, "T", "B");
        host.skip(1700);
        assertFalse(shown(R.id.xd_toast));
    }
}
