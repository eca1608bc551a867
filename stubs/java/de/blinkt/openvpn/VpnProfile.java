// Stand-in for the OpenVPN library's VpnProfile: the settings the app sets on it, plus the
// config text and the server (`remote host port`) that VpnBaseActivity.loadConfig reads into it.
package de.blinkt.openvpn;

public class VpnProfile {

    public boolean p0;
    public boolean Y;
    public String mName;
    public boolean mXDBlockIPV4;
    public boolean mXDBlockIPV6;

    public String config = "";
    public String remoteHost;
    public int remotePort;
}
