// The host's end of a process: on a phone restartApp's Runtime.exit ends the app's process. Here the
// app shares the JVM with its host, so an exit from the app is recorded and stops the caller instead,
// with an Error that the app's catch blocks for exceptions don't take, since no code runs after exit.
package com.xd.vpn.host;

import java.security.Permission;

public class ProcessGuard extends SecurityManager {

    public static volatile boolean ended;

    public static void install() {
        if (!(System.getSecurityManager() instanceof ProcessGuard)) {
            System.setSecurityManager(new ProcessGuard());
        }
        ended = false;
    }

    /**
     * Empty, so it allows everything, whereas SecurityManager's own asks the access controller and
     * can throw.
     */
    @Override
    public void checkPermission(Permission permission) {}

    @Override
    public void checkPermission(Permission permission, Object context) {}

    @Override
    public void checkExit(int status) {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().startsWith("com.xd.vpn.") && !element.getClassName().startsWith("com.xd.vpn.host.")) {
                ended = true;
                throw new ProcessEnded();
            }
        }
    }

    /** Thrown out of the app's exit call: the process has ended. */
    public static class ProcessEnded extends Error {}
}
