// Stand-in for the OpenVPN client library (de.blinkt.openvpn), which no registry serves. The tunnel
// is a device, so this plain stand-in opens none: it finds the named profile and reports the
// levels a connect goes through, or the auth failure when the profile or its credentials are
// missing.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.sylavan.vpn.R;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class LaunchVPN extends Activity {

    public static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfile profile = ProfileManager.getInstance(this)
                .getProfileByName(getIntent().getStringExtra(EXTRA_NAME));
        if (profile == null || TextUtils.isEmpty(profile.mUsername) || TextUtils.isEmpty(profile.mPassword)) {
            VpnStatus.updateStateString("AUTH_FAILED", "No profile or no credentials",
                    R.string.state_auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED);
        } else {
            String remote = profile.mServerName + ":" + profile.mServerPort;
            VpnStatus.updateStateString("CONNECTING", remote, R.string.state_connecting,
                    ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            VpnStatus.updateStateString("CONNECTED", remote, R.string.state_connected,
                    ConnectionStatus.LEVEL_CONNECTED);
        }
        finish();
    }
}
