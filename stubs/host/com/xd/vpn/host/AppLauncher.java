// The start command's launcher (README): starts the stand-in backend, launches MainActivity under
// Robolectric, lets it run in real time, then prints what the screen shows and saves a screenshot.
package com.xd.vpn.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        BackendServer server = new BackendServer();
        AppHost host = new AppHost(server.url());
        host.launch();
        // Runs for only launch.millis of real time, 18000 ms unless that property is set; an app
        // on a phone would keep running.
        host.runFor(Long.getLong("launch.millis", 18000L));
        System.out.println("=== The screen" + (host.ended() ? " (the app ended its process)" : "") + " ===");
        System.out.println(host.describeScreen());
        File screenshot = new File("target/screenshot.png");
        host.screenshot(screenshot);
        System.out.println("=== Screenshot: " + screenshot.getAbsolutePath());
        server.stop();
    }
}
