/*
 * Full-screen progress shown while a VPN connection is set up. onStart posts startConnection,
 * which checks the network, asks the server connector to start a connection and, on success,
 * launches LaunchVPN for the connector's profile. States from VpnStatusController, and states the
 * activity feeds to itself, drive the text and progress bar through onStateChange. Connected or
 * disconnected finishes the activity. An auth failure is retried twice after a 2-second pause, and
 * a no-network or final auth failure turns into disconnected after 3 seconds unless a newer state
 * arrives.
 */
package com.sylavan.vpn.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;
import com.sylavan.vpn.VpnStatusController;

import de.blinkt.openvpn.ConnectionProgressBar;
import de.blinkt.openvpn.LaunchVPN;

public class ConnectionActivity extends AppCompatActivity implements VpnStatusController.Listener {

    private static final String TAG = ConnectionActivity.class.getSimpleName();

    /**
     * Extra keys sent to LaunchVPN, one with the profile name and one with a log-window flag.
     */
    private static final String EXTRA_HIDELOG = "de.blinkt.openvpn.showNoLogWindow";
    private static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";

    /**
     * Delay in ms before a no-network or final auth-failed state falls back to disconnected.
     */
    private static final int UPDATE_STATE_TIME = 3000;
    /**
     * Pause in ms before an auth failure starts another attempt.
     */
    private static final int RELOAD_PAUSE_TIME = 2000;

    /**
     * Retries allowed after auth failures; the third failure in a row is final.
     */
    private static final int CONNECTION_COUNT_MAX = 2;

    private ConnectionProgressBar progressBar;
    private TextView textStatus;
    /**
     * Retries used since the last onStart, which resets it.
     */
    private int connectionCount;

    /**
     * Last state handled by onStateChange. The delayed check in updateStatus reads it to see
     * whether the screen is still in a failure state.
     */
    private VpnStatusController.ConnectionStates connectionStatus;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        textStatus = (TextView) findViewById(R.id.textStatus);
        progressBar = (ConnectionProgressBar) findViewById(R.id.progressConnect);

        // Listens for the activity's whole lifetime; onDestroy removes it.
        App.getInstance().getVpnStatusController().addListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("Start VPN");
        // Each start gets a fresh retry budget.
        connectionCount = 0;
        handler.post(startConnectionRunnable);
    }

    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending retry, so no connection attempt starts after destruction.
        handler.removeCallbacks(startConnectionRunnable);
        App.getInstance().getVpnStatusController().removeListener(this);
    }

    @Override
    public void onStateChange(VpnStatusController.ConnectionStates status) {
        Log.e(TAG, "onStateChange status:" + status);

        switch (status) {
            case STATE_GET_CONFIG:
                textStatus.setText(R.string.state_get_config);
                progressBar.setConnectionActive(true);
                break;
            case STATE_CONNECTED:
                progressBar.setConnectionActive(false);
                textStatus.setText(R.string.state_connected);
                finish();
                break;
            case STATE_DOWNLOAD:
            case STATE_CONNECTING:
                progressBar.setConnectionActive(true);
                textStatus.setText(R.string.state_connecting);
                break;
            // Disconnected shows the no-process text and closes the screen. It is also the state
            // the delayed checks in updateStatus fall back to.
            case STATE_DISCONNECTED:
                int id = R.string.state_noprocess;
                updateStatus(status, id);
                finish();
                break;
            // No network: the text shows now and turns into disconnected after UPDATE_STATE_TIME
            // unless a newer state arrives.
            case STATE_NONETWORK:
                id = R.string.state_nonetwork;
                updateStatus(status, id);
                break;
            case STATE_AUTH_FAILED:
                id = R.string.state_auth_failed;
                // Past the limit the failure is shown and falls back to disconnected, which
                // closes the screen.
                if (connectionCount < CONNECTION_COUNT_MAX) {
                    // Example: the first failure (count 0) and the second (count 1) each retry
                    // after 2 s; the third, with count 2, goes to updateStatus.
                    handler.postDelayed(startConnectionRunnable, RELOAD_PAUSE_TIME);
                    textStatus.setText(id);
                    ++connectionCount;
                } else {
                    updateStatus(status, id);
                }
                break;
            // User declined and waiting-for-permission show the no-process text and keep the
            // screen open, because the delayed check only converts no-network and auth-failed.
            case STATE_USER_DECLINED:
                id = R.string.state_noprocess;
                updateStatus(status, id);
                break;
            case STATE_PAUSED:
                progressBar.setConnectionActive(false);
                textStatus.setText(R.string.state_userpause);
                break;
            case STATE_WAITING_USER_PERMISSION:
                id = R.string.state_noprocess;
                updateStatus(status, id);
                break;
            default:
                break;
        }
        // Stored after the switch, so a later state overwrites it and cancels a pending fallback
        // in updateStatus.
        connectionStatus = status;
    }

    /**
     * Stops the progress animation and shows the message. For any status other than disconnected,
     * it also schedules a check after UPDATE_STATE_TIME that feeds disconnected back in if the
     * latest state is still no-network or auth-failed. Example: no network at 0 s shows its text;
     * at 3 s, if nothing newer came, the screen closes.
     */
    void updateStatus(final VpnStatusController.ConnectionStates status, @StringRes int id) {
        progressBar.setConnectionActive(false);
        // Skipped for disconnected, because that is the state the check would produce.
        if (status != VpnStatusController.ConnectionStates.STATE_DISCONNECTED) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectionStatus == VpnStatusController.ConnectionStates.STATE_NONETWORK
                            || connectionStatus == VpnStatusController.ConnectionStates.STATE_AUTH_FAILED)
                        onStateChange(VpnStatusController.ConnectionStates.STATE_DISCONNECTED);
                }
            }, UPDATE_STATE_TIME);
        }
        textStatus.setText(id);
    }

    /**
     * Empty body, so log calls compile but output nothing.
     */
    private static void log(String msg) {
    }


    /**
     * True only when an active network exists and reports connected; a null active network gives
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public void startOpenVPNActivity() {
        log("startOpenVPNActivity");
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra(EXTRA_NAME, GambleServerConnector.PROFILE_NAME);
        intent.putExtra(EXTRA_HIDELOG, true);
        startActivity(intent);
    }

    /**
     * A missing handler is swallowed, so nothing happens when no app can view the URI.
     */
    private void openUri(Uri uri) {
        log("opening uri: " + uri);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * One shared instance, so removeCallbacks in onDestroy can cancel retries posted with it.
     */
    private final Runnable startConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            startConnection();
        }
    };

    private void startConnection() {
        // Fed straight into onStateChange, so the no-network path also gets the delayed fallback
        // to disconnected.
        if (!isNetworkAvailable()) {
            onStateChange(VpnStatusController.ConnectionStates.STATE_NONETWORK);
        } else {
            // Shown before the server replies, so the progress bar is active while the request
            // runs.
            onStateChange(VpnStatusController.ConnectionStates.STATE_GET_CONFIG);

            App.getInstance().getServerConnector().startVpnConnection(new GambleServerConnector.ResultCallback() {
                @Override
                public void onFinish(int status) {
                    // Any code but STATUS_SUCCESS is treated as an auth failure and may
                    // trigger a retry.
                    if (status == GambleServerConnector.STATUS_SUCCESS) {
                        startOpenVPNActivity();
                    } else {
                        onStateChange(VpnStatusController.ConnectionStates.STATE_AUTH_FAILED);
                    }
                }
            });
        }
    }
}
