// Stand-in for the OpenVPN library's OpenVPNService. There is no TUN device here: the engine
// reports START and a connecting level, tries a TCP connection to the profile's remote, and
// reports CONNECTED when that succeeds (on failure it stays connecting, as a retrying engine).
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService {

    /**
     * A static hand-off, where the real service looks its profile up from the start intent.
     */
    static volatile VpnProfile profile;
    // Each start is a session; a stop or a newer start makes an older attempt's result void.
    private static int session;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        // Stops the engine; reports only if it was running.
        public void stopVPN(boolean replaceConnection) {
            synchronized (VpnStatus.class) {
                session++;
                if (VpnStatus.isRunning()) {
                    VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
                }
            }
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Management management = new Management();

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    // The system revokes the VPN (the user turned it off, or another app's VPN took over).
    @Override
    public void onRevoke() {
        management.stopVPN(false);
    }

    public Management getManagement() {
        return management;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start that VPNLaunchHelper handed a profile to starts the engine.
        VpnProfile started = profile;
        profile = null;
        if (started == null) {
            return START_NOT_STICKY;
        }
        int current;
        synchronized (VpnStatus.class) {
            current = ++session;
            VpnStatus.updateStateString("START", "", 0, ConnectionStatus.LEVEL_START);
            VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        }
        if (started.remoteHost != null) {
            new Thread(() -> connect(started, current)).start();
        }
        return START_NOT_STICKY;
    }

    private static void connect(VpnProfile started, int current) {
        try (Socket socket = new Socket()) {
            // Only TCP reachability is checked; the real engine speaks OpenVPN over the profile's
            // protocol.
            socket.connect(new InetSocketAddress(started.remoteHost, started.remotePort), 2000);
        } catch (Exception e) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (VpnStatus.class) {
                if (current == session && VpnStatus.isConnecting()) {
                    VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
                }
            }
        });
    }
}
