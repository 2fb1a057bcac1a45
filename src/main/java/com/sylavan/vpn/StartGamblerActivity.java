/*
 * Main screen that starts, stops and shows one OpenVPN connection through an image button, a
 * status text and a progress bar. A start posts startConnectionRunnable on the UI handler, which
 * checks the network, asks the server connector for a config and, on success, launches the
 * library's LaunchVPN activity. Stopping launches DisconnectVPN instead. States reach
 * onStateChange both from the shared VpnStatusController and from direct calls made here, and the
 * last one kept in mConnectionStatus decides what the button, the menu and the retries do. Auth
 * failures are retried on a timer up to a fixed count, and error states fall back to disconnected
 * after a pause.
 */
package com.sylavan.vpn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavan.vpn.ui.CountryArrayAdapter;

import de.blinkt.openvpn.ConnectionProgressBar;
import de.blinkt.openvpn.DisconnectVPN;
import de.blinkt.openvpn.LaunchVPN;

@Deprecated
public class StartGamblerActivity extends Activity implements VpnStatusController.Listener {

    private static final String TAG = StartGamblerActivity.class.getSimpleName();
    private static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    private static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";
    private static final String EXTRA_HIDELOG = "de.blinkt.openvpn.showNoLogWindow";
    /**
     * Number of automatic retries after an auth failure: with 2, a third failure in a row is shown
     * and not retried.
     */
    private static final int ConnectionCountMax = 2;
    /**
     * Delay in milliseconds before a retry, or before reconnecting after a silent disconnect.
     */
    private static final int RELOAD_PAUSE_TIME = 2000;
    /**
     * Milliseconds an error message stays on screen before the view falls back to disconnected.
     */
    private static final int UPDATE_STATE_TIME = 3000;
    /**
     * Stops loadServerList from starting a second request while one is pending; the connector's
     * callback clears it whatever the result.
     */
    private boolean mLoadServerListInProcess;

    /**
     * Set when the button is pressed while a config is being fetched; the connector's callback
     * reads it to report USER_DECLINED instead of launching the VPN.
     */
    private volatile boolean mIsUserStop;

    private BtnClickListener btnClickListener = new BtnClickListener();

    private ImageView imageButtonBackgroundView;
    private ImageView imageButtonView;
    private TextView textView;
    private ConnectionProgressBar mProgressBar;
    /**
     * The last state this screen acted on; it can differ from the controller's status because this
     * class also sets states such as GET_CONFIG and USER_DECLINED itself.
     */
    private VpnStatusController.ConnectionStates mConnectionStatus;
    /**
     * Kept so the button look can be restored after initUi inflates a new layout.
     */
    private boolean mIsButtonActive;
    /**
     * Created with the activity, so every posted runnable runs on the UI thread, after the
     * callback that posted it returns.
     */
    private Handler handler = new Handler();
    /**
     * When this action arrives through onNewIntent, a new connection attempt starts.
     */
    public static final String VPN_PROFILE_RELOAD = "com.woogamble.vpn.action.RELOADPROFILE";
    private static final String VPN_STATUS_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    /**
     * Auth-failure retries made since the last start from the button; only the button handler
     * resets it.
     */
    private int connectionCount;

    private Runnable startConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // With no active connected network, NONETWORK is reported; onStateChange shows it and
            // later falls back to disconnected.
            if (! isNetworkAvailable()) {
                onStateChange(VpnStatusController.ConnectionStates.STATE_NONETWORK);
            } else {
                onStateChange(VpnStatusController.ConnectionStates.STATE_GET_CONFIG);
                // The callback picks one of three outcomes, and a user stop wins over success, so
                // a press during the fetch never launches the VPN.
                App.getInstance().getServerConnector().startVpnConnection(new GambleServerConnector.ResultCallback() {
                    @Override
                    public void onFinish(int status) {
                        if (mIsUserStop) {
                            onStateChange(VpnStatusController.ConnectionStates.STATE_USER_DECLINED);
                        } else if (status == GambleServerConnector.STATUS_SUCCESS) {
                            startOpenVPNActivity();
                        } else {
                            // Any status other than success goes through the auth-failure path in
                            // onStateChange, which may post this runnable again.
                            onStateChange(VpnStatusController.ConnectionStates.STATE_AUTH_FAILED);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(true);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gambler_actionbar_background));
        bar.setIcon(R.drawable.logo_small);

        initUi();
        // The listener is registered before the status is read, so a change from the controller in
        // between is still delivered; onDestroy removes it.
        App.getInstance().getVpnStatusController().addListener(this);
        log("onCreate Start VPN");

        mConnectionStatus = App.getInstance().getVpnStatusController().getStatus();
        log("onCreate ConnectionStates " + mConnectionStatus);
        // Auto-start one second after opening, but only when idle; a screen reopened while
        // connected just shows the connected state.
        if (mConnectionStatus == VpnStatusController.ConnectionStates.STATE_DISCONNECTED) {
            handler.postDelayed(startConnectionRunnable, 1000);
        }
        // Renders the status read above, so the views match it from the start.
        onStateChange(mConnectionStatus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().getVpnStatusController().removeListener(this);
    }

    @Override
    protected void onStart() {
        log("onStart");
        super.onStart();
        // Refreshes the server list each time the screen becomes visible; loadServerList skips the
        // request when one is pending, when not disconnected, or when offline.
        loadServerList();
    }

    private void loadServerList() {
        if (! mLoadServerListInProcess &&
            mConnectionStatus == VpnStatusController.ConnectionStates.STATE_DISCONNECTED &&
                isNetworkAvailable()) {
            mLoadServerListInProcess = true;
            App.getInstance().getServerConnector().readVpnServerList(new GambleServerConnector.ResultCallback() {

                @Override
                public void onFinish(int status) {
                    log("onStart readVpnServerList status " + status);
                    log(status == GambleServerConnector.STATUS_SUCCESS ? "Serverlist downloaded" : "Serverlist failed");
                    mLoadServerListInProcess = false;
                }
            });
        }
    }

    /**
     * Called again on a configuration change, and the new views lose their text and progress
     * state, which is why onConfigurationChanged saves and restores them.
     */
    private void initUi() {
        setContentView(R.layout.activity_start_gambler);
        findViewById(R.id.play_button).setOnClickListener(btnClickListener);
        findViewById(R.id.stop_button).setOnClickListener(btnClickListener);
        textView = (TextView) findViewById(R.id.gamble_status_content);
        mProgressBar = (ConnectionProgressBar) findViewById(R.id.connect_progress);
        imageButtonBackgroundView = (ImageView) findViewById(R.id.imageButtonBackground);
        imageButtonView = (ImageView) findViewById(R.id.imageButton);
        imageButtonView.setOnClickListener(btnClickListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        log("onNewIntent action:" + action);
        super.onNewIntent(intent);
        if (VPN_PROFILE_RELOAD.equals(action)) {
            handler.post(startConnectionRunnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged ");
        // Read the visible state before initUi replaces the views, then copy it onto the new ones.
        boolean isActive = mProgressBar.isSyncActive();
        CharSequence txt = textView.getText();
        super.onConfigurationChanged(newConfig);
        initUi();
        textView.setText(txt);
        mProgressBar.setConnectionActive(isActive);
        setButtonActiveState(mIsButtonActive);
    }

    private static void log(String msg) {
    }

    public void startOpenVPNActivity() {
        log("startOpenVPNActivity");

        Intent startVPN = new Intent(this, LaunchVPN.class);
        startVPN.setAction(Intent.ACTION_MAIN);
        // The profile is chosen by its fixed name, and the no-log-window flag goes with it.
        startVPN.putExtra(EXTRA_NAME, GambleServerConnector.PROFILE_NAME);
        startVPN.putExtra(EXTRA_HIDELOG, true);
        startActivity(startVPN);
    }

    public void stopOpenVPNActivity() {
        stopOpenVPNActivity(true);
    }

    public void stopOpenVPNActivity(boolean isShowDialog) {
        log("stopOpenVPNActivity");

        Intent intent = new Intent(this, DisconnectVPN.class);
        // The showdialog extra is added only when false, so the default call sends no extra and
        // DisconnectVPN keeps its own default.
        if (! isShowDialog) {
            intent.putExtra("showdialog", isShowDialog);
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        log("onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.startgamble_menu, menu);
        MenuItem item = menu.findItem(R.id.gambler_menu_item_start_open_vpn);
        // The start item stays hidden even though onOptionsItemSelected still has a case for it.
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onMenuOpened (int featureId,Menu menu) {
        log("onMenuOpened featureId:" + featureId);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items act only in a settled state, connected or disconnected; in any other state the tap
        // is ignored but still reported as handled.
        if (mConnectionStatus == VpnStatusController.ConnectionStates.STATE_CONNECTED ||
          mConnectionStatus == VpnStatusController.ConnectionStates.STATE_DISCONNECTED) {
            switch (item.getItemId()) {
                case R.id.gambler_menu_item_select_server:
                    openServersDialogImg();
                    break;
                case R.id.gambler_menu_item_support:
                    openSupportPage();
                    break;
                case R.id.gambler_menu_item_start_open_vpn:
                    handler.post(startConnectionRunnable);
                    break;
            }
        }
        return true;
    }

    private void openServersDialogImg() {
        String[] countries = App.getInstance().getServerConnector().getCountryList();
        String[] flagUrl = App.getInstance().getServerConnector().getFlagUrlList();
        int preferred = App.getInstance().getServerConnector().getPreferredServerIndex();
        int[] load = App.getInstance().getServerConnector().getServerListLoad();
        // A null list means none has been loaded yet, so a load starts instead of the dialog, and
        // the dialog must be opened again once the list arrives.
        if (countries == null) {
            loadServerList();
        } else {
            CountryArrayAdapter adapter = new CountryArrayAdapter(this, countries, flagUrl, preferred, load);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select server");

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    App.getInstance().getServerConnector().setPreferredServerIndex(item);
                    log("dialog item onclick " + item);
                    // Clears any earlier stop request so the new attempt can reach LaunchVPN.
                    mIsUserStop = false;
                    if (mConnectionStatus == VpnStatusController.ConnectionStates.STATE_CONNECTED) {
                        // Disconnect silently, then reconnect to the newly chosen server
                        stopOpenVPNActivity(false);
                        // The 2000 ms pause gives the disconnect time to happen before the new
                        // config is fetched.
                        handler.postDelayed(startConnectionRunnable, RELOAD_PAUSE_TIME);
                    } else {
                        handler.post(startConnectionRunnable);
                    }
                }
            }).show();
        }
    }

    private void setButtonActiveState(boolean isActive) {
        if (isActive) {
            imageButtonBackgroundView.setImageResource(R.drawable.button_active_top );
        } else {
            imageButtonBackgroundView.setImageResource(R.drawable.button_top);
        }
        // Recorded for onConfigurationChanged, which reapplies it to the new views.
        mIsButtonActive = isActive;
    }

    private void openSupportPage() {
        try{
            // If no app can open the link, the exception is caught and nothing happens.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-site.example/support"));
            startActivity(myIntent);
        }catch (ActivityNotFoundException e) {
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // A null active network means the device has no network at all.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    @Override
    public void onStateChange(VpnStatusController.ConnectionStates status) {
        log("onStateChange status:" + status);
        switch (status) {
            case STATE_DOWNLOAD:
            case STATE_CONNECTING: {
                mProgressBar.setConnectionActive(true);
                setButtonActiveState(false);
                textView.setText(R.string.state_connecting);
                break;
            }
            case STATE_CONNECTED: {
                mProgressBar.setConnectionActive(false);
                setButtonActiveState(true);
                textView.setText(R.string.state_connected);
                break;
            }
            case STATE_AUTH_FAILED:
            case STATE_NONETWORK:
            case STATE_USER_DECLINED:
            case STATE_DISCONNECTED: {
                mProgressBar.setConnectionActive(false);
                setButtonActiveState(false);
                // A plain disconnect and a user decline keep this default text.
                int id = R.string.state_noprocess;
                if (status == VpnStatusController.ConnectionStates.STATE_NONETWORK) {
                    id = R.string.state_nonetwork;
                } else if (status == VpnStatusController.ConnectionStates.STATE_AUTH_FAILED) {
                    id = R.string.state_auth_failed;
                    // Retry a limited number of times before giving up
                    if (connectionCount < ConnectionCountMax) {
                        handler.postDelayed(startConnectionRunnable, RELOAD_PAUSE_TIME);
                        textView.setText(id);
                        connectionCount++;
                        // Returning here skips both the fallback timer and the update of
                        // mConnectionStatus, so while the retry is pending the screen acts on its
                        // previous state.
                        return;
                    }
                }
                if (status != VpnStatusController.ConnectionStates.STATE_DISCONNECTED) {
                    // Fall back to the disconnected state after showing the error for a while
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Switches only if no newer state arrived during the pause; a state
                            // that moved on, for example to CONNECTING, is left as it is.
                            if (mConnectionStatus == VpnStatusController.ConnectionStates.STATE_NONETWORK ||
                                    mConnectionStatus == VpnStatusController.ConnectionStates.STATE_AUTH_FAILED ||
                                    mConnectionStatus == VpnStatusController.ConnectionStates.STATE_USER_DECLINED) {
                                onStateChange(VpnStatusController.ConnectionStates.STATE_DISCONNECTED);
                            }
                        }
                    }, UPDATE_STATE_TIME);
                }
                textView.setText(id);
                break;
            }
            case STATE_PAUSED: {
                // The button look is left unchanged while paused.
                mProgressBar.setConnectionActive(false);
                textView.setText(R.string.state_userpause);
                break;
            }
            case STATE_GET_CONFIG: {
                textView.setText(R.string.state_get_config);
                mProgressBar.setConnectionActive(true);
                break;
            }
        }
        // Each case that does not return, and any state without a case such as
        // WAITING_USER_PERMISSION, ends by recording the new state here.
        mConnectionStatus = status;
    }


    private class BtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The image button is the only case, so clicks from the other views that share this
            // listener have no effect.
            switch (v.getId()) {
                case R.id.imageButton:
                    log("onClick VPN Button");
                    if (mConnectionStatus == VpnStatusController.ConnectionStates.STATE_CONNECTED
                            || mConnectionStatus == VpnStatusController.ConnectionStates.STATE_CONNECTING) {
                        log("Stop VPN");
                        // Uses the overload that lets DisconnectVPN show its dialog.
                        stopOpenVPNActivity();
                    } else if (mConnectionStatus == VpnStatusController.ConnectionStates.STATE_DISCONNECTED
                            || mConnectionStatus == VpnStatusController.ConnectionStates.STATE_USER_DECLINED) {
                        log("Start VPN");
                        // A fresh count gives the new attempt its full number of retries.
                        connectionCount = 0;
                        handler.post(startConnectionRunnable);
                        // The posted runnable runs on this thread after onClick returns, so this
                        // flag is cleared before it starts.
                        mIsUserStop = false;
                    } else if (mConnectionStatus == VpnStatusController.ConnectionStates.STATE_GET_CONFIG) {
                        // The fetch is not cancelled; its callback sees the flag and reports
                        // USER_DECLINED instead of launching.
                        mIsUserStop = true;
                    }
                    break;

            }
        }
    }
}
