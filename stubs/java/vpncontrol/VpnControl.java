// Stand-in for the VPN library's VpnControl: stops the OpenVPN engine without a service binding.
package vpncontrol;

import android.content.Context;

import de.blinkt.openvpn.core.VpnStatus;

public class VpnControl {

    public static void stop(Context context) {
        synchronized (VpnStatus.class) {
            if (VpnStatus.isRunning()) {
                VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }
}
