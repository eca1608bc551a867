// Stand-in for the ray client's V2RayVpnService. There is no TUN device here: the engine takes the
// first stored share link, tries a TCP connection to its host and port, and when that succeeds it
// runs (state broadcast running=true, LEVEL_CONNECTED); otherwise it stays connecting.
package v2ray.ang.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;

import v2ray.ang.util.AngConfigManager;
import vpnevents.VpnEvents;

public class V2RayVpnService extends VpnService {

    public static final String ACTION_STATE = "v2ray.ang.action.STATE";
    public static final String EXTRA_RUNNING = "running";

    private enum State { STOPPED, STARTING, RUNNING }

    private static State state = State.STOPPED;
    // Each start is a session; a stop or a newer start makes an older attempt's result void.
    private static int session;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        List<String> links = AngConfigManager.INSTANCE.getServers();
        InetSocketAddress address = links.isEmpty() ? null : parse(links.get(0));
        int current;
        synchronized (V2RayVpnService.class) {
            current = ++session;
            State was = state;
            state = State.STARTING;
            if (was == State.RUNNING) {
                sendState(context, false);
            }
            if (was != State.STARTING) {
                VpnEvents.report(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            }
        }
        if (address != null) {
            new Thread(() -> connect(context, address, current)).start();
        }
        return START_NOT_STICKY;
    }

    // Stops the engine; reports only if it was starting or running.
    public static void stopEngine(Context context) {
        synchronized (V2RayVpnService.class) {
            session++;
            if (state != State.STOPPED) {
                state = State.STOPPED;
                sendState(context, false);
                VpnEvents.report(ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }

    // host:port of a vless, trojan or ss link; vmess (and anything else) counts as unparsable.
    private static InetSocketAddress parse(String link) {
        if (link.startsWith("vmess://")) {
            return null;
        }
        try {
            URI uri = new URI(link.split("#", 2)[0]);
            if (uri.getHost() == null || uri.getPort() <= 0) {
                return null;
            }
            return InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort());
        } catch (Exception e) {
            return null;
        }
    }

    private static void connect(Context context, InetSocketAddress address, int current) {
        try (Socket socket = new Socket()) {
            // Only TCP reachability is checked; no proxy protocol is spoken.
            socket.connect(new InetSocketAddress(address.getHostString(), address.getPort()), 2000);
        } catch (Exception e) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (V2RayVpnService.class) {
                if (current == session && state == State.STARTING) {
                    state = State.RUNNING;
                    sendState(context, true);
                    VpnEvents.report(ConnectionStatus.LEVEL_CONNECTED);
                }
            }
        });
    }

    private static void sendState(Context context, boolean running) {
        Intent intent = new Intent(ACTION_STATE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_RUNNING, running);
        context.sendBroadcast(intent);
    }
}
