// Stand-in for the OpenVPN library's VpnStatus: records the OpenVPN engine's level, hands each
// reported level to VpnEvents, and answers questions about it.
package de.blinkt.openvpn.core;

import android.util.Log;

import vpnevents.VpnEvents;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus newLevel) {
        Log.i("VpnStatus", state + " " + msg + " " + newLevel);
        level = newLevel;
        VpnEvents.report(newLevel);
    }

    public static void logError(int resId) {
        // Only logcat; the real VpnStatus keeps a log buffer for its listeners.
        Log.e("VpnStatus", "error, message resource 0x" + Integer.toHexString(resId));
    }

    public static boolean isConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    // Started and not stopped.
    public static boolean isRunning() {
        ConnectionStatus current = level;
        return current != ConnectionStatus.LEVEL_NOTCONNECTED && current != ConnectionStatus.LEVEL_AUTH_FAILED
                && current != ConnectionStatus.UNKNOWN_LEVEL;
    }

    public static boolean isStarting() {
        return level == ConnectionStatus.LEVEL_START;
    }

    public static boolean isConnecting() {
        ConnectionStatus current = level;
        return current == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
                || current == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    // A session left running (checked when the app starts).
    public static boolean hasLeftoverSession() {
        return isRunning();
    }
}
