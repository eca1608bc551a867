// Stand-in for the OpenVPN library's VPNLaunchHelper: hands the profile to OpenVPNService and
// starts it.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        OpenVPNService.profile = profile;
        // Never starts it as a foreground service.
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
