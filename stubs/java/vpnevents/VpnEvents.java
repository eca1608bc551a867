// Stand-in for the VPN library's event channel: each engine's level reaches the StatusListener
// of every registered activity, by the level's name, on the main looper.
package vpnevents;

import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vpnbase.VpnBaseActivity;

public class VpnEvents {

    private static final List<VpnBaseActivity> ACTIVITIES = new CopyOnWriteArrayList<>();

    public static void register(VpnBaseActivity activity) {
        ACTIVITIES.add(activity);
    }

    public static void unregister(VpnBaseActivity activity) {
        ACTIVITIES.remove(activity);
    }

    // Engines call this from any thread.
    public static void report(ConnectionStatus level) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (VpnBaseActivity activity : ACTIVITIES) {
                VpnBaseActivity.StatusListener listener = activity.getStatusListener();
                if (listener != null) {
                    deliver(listener, level);
                }
            }
        });
    }

    private static void deliver(VpnBaseActivity.StatusListener listener, ConnectionStatus level) {
        switch (level) {
            case LEVEL_CONNECTED:
                listener.onConnected();
                break;
            case LEVEL_START:
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_WAITING_FOR_USER_INPUT:
                listener.onConnecting();
                break;
            case LEVEL_NOTCONNECTED:
                listener.onDisconnected();
                break;
            case LEVEL_AUTH_FAILED:
                listener.onAuthFailed();
                break;
            case LEVEL_NONETWORK:
                listener.onNoNetwork();
                break;
            case LEVEL_VPNPAUSED:
                listener.onPaused();
                break;
            default:
                listener.onUnknown();
                break;
        }
    }
}
