// The host's part of running the app under Robolectric, as a phone would do it: it installs the
// manifest's content providers, delivers service bindings, launches the launcher activity, runs the
// services the app starts and idles the main looper in real time; restartApp ends the process.
package com.xd.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xd.vpn.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Installs the app and points its "domains" setting at the given servers. */
    public AppHost(String... domains) throws Exception {
        ProcessGuard.install();
        // A device has an id, which the app sends as its user name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The app's package file is the resources package that aapt built.
        app.getApplicationInfo().sourceDir = new File("target/resources.ap_").getAbsolutePath();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class),
                    provider.authority);
        }
        for (ServiceInfo service : info.services) {
            Intent bind = new Intent().setComponent(new ComponentName(app.getPackageName(), service.name));
            // Every manifest service is created and bound here, before anything launches, whereas
            // Android creates a service only on its first bind or start; every later bind gets
            // this one binder.
            IBinder binder = service(service.name).get().onBind(bind);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
            }
        }
        String[] encrypted = new String[domains.length];
        for (int i = 0; i < domains.length; i++) {
            encrypted[i] = BackendServer.encryptDomain(domains[i]);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("domains", String.join(",", encrypted)).commit();
    }

    private ServiceController<? extends Service> service(String name) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, controller);
        }
        return controller;
    }

    /** Launches the activity of the manifest's launcher intent, as the phone's launcher does. */
    @SuppressWarnings("unchecked")
    public MainActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, intent).setup();
        return controller.get();
    }

    public boolean ended() {
        return ProcessGuard.ended;
    }

    /** Idles the main looper for the given time in real time, while real I/O completes. */
    public void runFor(long millis) {
        waitFor(() -> false, millis);
    }

    /** Runs in real time until the condition holds; false when it did not within the time given. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (!ended() && !condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step(10);
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Moves the main looper's clock on at once, for delays that wait on nothing real. */
    public void skip(long millis) {
        for (long done = 0; done < millis && !ended(); done += 100) {
            step(100);
        }
    }

    private void step(long millis) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // One startId counter runs across all services, whereas Android keeps a count for
                // each service; starts are delivered only while the looper is being stepped.
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
            }
        } catch (ProcessGuard.ProcessEnded e) {
            // restartApp: the process is gone
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts on the screen: the activity's, then each dialog's that shows. */
    public String describeScreen() {
        List<String> texts = new ArrayList<>();
        collect(controller.get().getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.add("| dialog:");
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return String.join("\n", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void screenshot(File file) throws IOException {
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
