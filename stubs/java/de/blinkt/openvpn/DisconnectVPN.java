// Stand-in for the OpenVPN client library (de.blinkt.openvpn), which no registry serves. The tunnel
// is a device, so this plain stand-in closes none: it reports the not-connected level, after a
// confirm dialog unless the "showdialog" extra is false.
package de.blinkt.openvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sylavan.vpn.R;

import de.blinkt.openvpn.core.VpnStatus;

public class DisconnectVPN extends Activity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("showdialog", true)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_msg_disconnect)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setCancelable(false)
                    .show();
        } else {
            onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
