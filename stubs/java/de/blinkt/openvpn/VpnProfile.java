// Stand-in for the OpenVPN client library (de.blinkt.openvpn), which no registry serves: a VPN
// profile with the settings that ConfigParser fills and the app's connector completes.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    public final String mName;
    public final UUID mUuid;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mCaFilename;
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }
}
