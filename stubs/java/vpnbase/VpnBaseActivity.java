// Stand-in for the VPN library's base activity: loads an encrypted OpenVPN config into the
// profile, binds to OpenVPNService, and holds the listener that VpnEvents delivers states to.
package vpnbase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;

public abstract class VpnBaseActivity extends Activity {

    public interface StatusListener {
        void onUnknown();

        void onPaused();

        void onNoNetwork();

        void onAuthFailed();

        void onConnecting();

        void onConnected();

        void onDisconnected();
    }

    public static OpenVPNService openVpnService;

    private VpnProfile profile = new VpnProfile();
    private StatusListener statusListener;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof OpenVPNService.LocalBinder) {
                openVpnService = ((OpenVPNService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost service, not our own unbind (after which Android calls nothing here).
            if (bound) {
                openVpnService = null;
            }
        }
    };

    public abstract String decrypt(String text);

    public abstract Intent getNotificationIntent();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        bound = bindService(new Intent(this, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindVpnService() {
        if (bound) {
            bound = false;
            unbindService(connection);
        }
    }

    // Decrypts the config and reads it into a new profile; only the first `remote` line matters here.
    public void loadConfig(String encrypted) {
        VpnProfile loaded = new VpnProfile();
        loaded.config = decrypt(encrypted);
        for (String line : loaded.config.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("remote") && parts.length > 1) {
                loaded.remoteHost = parts[1];
                loaded.remotePort = parts.length > 2 ? Integer.parseInt(parts[2]) : 1194;
                break;
            }
        }
        profile = loaded;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }
}
