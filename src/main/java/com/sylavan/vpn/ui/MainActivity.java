/*
 * Runs the app's main screen: a navigation drawer that swaps fragments in one container, plus the
 * logic that connects and disconnects the VPN. Fragment callbacks and deep-link VIEW intents lead
 * into reconnect, onVpnSwitchChecked and openUri, which start ConnectionActivity, LaunchVPN or
 * DisconnectVPN. Connection state comes back through onStateChange from VpnStatusController. That
 * method caches the state in connectionStatus, drives the home switch and runs a pending
 * post-disconnect action. Delayed steps go through one Handler, and a progress dialog covers each
 * sequence that disconnects and then acts.
 */
package com.sylavan.vpn.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;
import com.sylavan.vpn.VpnStatusController;
import com.sylavan.vpn.model.AuthMeta;
import com.sylavan.vpn.model.Product;

import de.blinkt.openvpn.DisconnectVPN;
import de.blinkt.openvpn.LaunchVPN;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
    implements NavigationDrawerFragment.NavigationDrawerCallbacks, ServerListFragment.OnServerSelectedListener,
               HomeFragment.OnHomeFragmentActionListener, VpnStatusController.Listener, LoginFragment.OnLoginActionListener,
               SupportFragment.OnSupportRequestSentListener, SignUpFragment.OnSignUpListener
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Intent action that makes onNewIntent post startConnectionRunnable, which fetches the config
     * and launches the VPN profile.
     */
    public static final String VPN_PROFILE_RELOAD = "com.sylavan.vpn.action.RELOADPROFILE";
    /**
     * Extras put on the LaunchVPN intent: the profile name to start and a flag to hide the log
     * window.
     */
    private static final String EXTRA_NAME = "de.blinkt.openvpn.shortcutProfileName";
    private static final String EXTRA_HIDELOG = "de.blinkt.openvpn.showNoLogWindow";

    /**
     * Tag under which HomeFragment is added; setVpnSwitchChecked finds the home switch by it, so
     * every home transaction must pass it.
     */
    public static final String HOME_FRAGMENT_TAG = "home_fragment";

    /**
     * Drawer positions handled by onNavigationDrawerItemSelected.
     */
    public static final int HOME_POSITION = 0;
    public static final int MY_ACCOUNT_POSITION = 1;
    public static final int SERVER_LIST_POSITION = 2;
    public static final int SUPPORT_POSITION = 3;
    public static final int PRIVACY_POLICY_POSITION = 4;
    public static final int ACCOUNT_POSITION = 5;

    /**
     * Deep-link actions are matched against the authority of the VIEW intent's data URI, so a URI
     * with authority connect and query serverId=7 runs actionConnect.
     */
    private static final String URI_ACTION_LOGIN = "login";
    private static final String URI_ACTION_CONNECT = "connect";
    private static final String URI_ACTION_DISCONNECT = "disconnect";
    private static final String URI_ACTION_DISCONNECT_AND_PAY = "disconnect.payment";

    /**
     * 3000 ms: the pause between stopping and restarting in reconnect, and how long a failure
     * state stays shown before it falls back to disconnected.
     */
    private static final long UPDATE_STATE_TIME = TimeUnit.SECONDS.toMillis(3);

    private NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Set when the user turns the switch off while connected or connecting. A config fetch that
     * finishes afterwards then reports STATE_USER_DECLINED instead of launching the VPN.
     */
    private boolean isUserStop;

    /**
     * Local copy of the VPN state, seeded from the controller in onCreate and then updated only by
     * onStateChange. It can be null before the first state arrives, and onVpnSwitchChecked treats
     * null like disconnected.
     */
    private VpnStatusController.ConnectionStates connectionStatus;

    private DrawerLayout drawerLayout;

    /**
     * Created with the activity, so posted runnables run on the thread that built it, and UI work
     * in them is allowed.
     */
    private final Handler handler = new Handler();

    private ProgressDialog progressDialog;

    private final Runnable startConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            startConnection();
        }
    };

    /**
     * Action to run once after the next STATE_DISCONNECTED; openUri sets it and notifyDisconnected
     * clears it. A second disconnecting openUri before the first completes replaces the earlier
     * action.
     */
    private Runnable mDisconnectionCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationDrawerFragment =
            (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Set up the drawer.
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
        // Register before reading the status so that no state change falls between the read and
        // the subscription.
        App.getInstance().getVpnStatusController().addListener(this);
        connectionStatus = App.getInstance().getVpnStatusController().getStatus();

        // Starts loading the server list up front, with no callback.
        App.getInstance().getServerConnector().readVpnServerList(null);

        Intent intent = getIntent();
        // A deep link that launches the activity arrives here; when the activity is already
        // running it arrives in onNewIntent.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            executeAction(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The account-removed broadcast is only received while resumed. onPause unregisters it, so
        // removals in the background are not seen through this receiver.
        LocalBroadcastManager.getInstance(getApplicationContext())
                             .registerReceiver(accountRemoveReceiver,
                                               new IntentFilter(GambleServerConnector.BROADCAST_ACCOUNT_REMOVED));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext())
                             .unregisterReceiver(accountRemoveReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismisses any dialog and drops a pending connection start so neither outlives the
        // activity. Runnables posted by reconnect or onStateChange are not removed here.
        hideProgress();
        handler.removeCallbacks(startConnectionRunnable);
        App.getInstance().getVpnStatusController().removeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        String action = intent.getAction();
        log("onNewIntent action:" + action);
        if (VPN_PROFILE_RELOAD.equals(action)) {
            handler.post(startConnectionRunnable);
        }
        // Checked separately from the reload action, so one intent could trigger both.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            executeAction(intent);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(NavigationDrawerFragment fragment, int position)
    {
        // Every drawer choice starts from an empty back stack, so a sign-up screen pushed earlier
        // does not stay under the new content.
        clearFragmentBackStack(getSupportFragmentManager());
        switch (position) {
            case HOME_POSITION:
                showFragment(HomeFragment.class, HOME_FRAGMENT_TAG);
                break;

            case MY_ACCOUNT_POSITION:
                Uri accountUri = Uri.parse("https://account.sample-vpn.example");
                Uri.Builder uriBuilder = accountUri.buildUpon();

                // The account page receives the token only when signed in. openUri with true
                // disconnects a live VPN first.
                if (App.getInstance().getServerConnector().getAuthMeta() != null) {
                    uriBuilder.appendQueryParameter("token", App.getInstance()
                                                                .getServerConnector()
                                                                .getAccountToken());
                }

                openUri(uriBuilder.build(), true);
                break;

            case SERVER_LIST_POSITION:
                showFragment(ServerListFragment.class, null);
                break;

            case SUPPORT_POSITION:
                showFragment(SupportFragment.class, null);
                break;

            case PRIVACY_POLICY_POSITION:
                openUri(Uri.parse("https://sample-vpn.example/privacy"));
                break;

            case ACCOUNT_POSITION:
                // This entry acts as sign-out plus login: any stored account is removed and the
                // drawer updated, and then the login screen is shown either way.
                if (App.getInstance().getServerConnector().getAuthMeta() != null) {
                    App.getInstance().getServerConnector().removeStoredAccount();
                    onAccountRemoved();
                }

                showFragment(LoginFragment.class, null);
                break;

            default:
                break;
        }

    }

    @Override
    public void onBackPressed()
    {
        if (navigationDrawerFragment.isDrawerOpen()) {
            navigationDrawerFragment.close();
        } else {
            // When a pushed fragment is about to be popped, the drawer toggle is resynced so the
            // indicator matches the screen below.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                navigationDrawerFragment.syncDrawerToggleState();
            }
            super.onBackPressed();
        }
    }

    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    private void actionLogin(Uri data)
    {
        // Parameter names are case-sensitive and used as written: token, creationtime and
        // lifeTime. Without a non-empty token nothing happens.
        String token = data.getQueryParameter("token");
        String creationTime = data.getQueryParameter("creationtime");
        String lifeTime = data.getQueryParameter("lifeTime");

        if (!TextUtils.isEmpty(token)) {
            final AuthMeta authMeta = new AuthMeta();
            authMeta.setToken(token);

            // Times are set only when they are non-empty and all digits. For example,
            // creationtime=1500 sets 1500, while -5 or 12a leaves the field unset.
            if (!TextUtils.isEmpty(creationTime) && TextUtils.isDigitsOnly(creationTime)) {
                authMeta.setCreationTime(Integer.parseInt(creationTime));
            }

            if (!TextUtils.isEmpty(lifeTime) && TextUtils.isDigitsOnly(lifeTime)) {
                authMeta.setLifeTime(Integer.parseInt(lifeTime));
            }

            // The auth meta is stored before the server calls start. The sign-in then runs only
            // after notifyAutoLoginCompleted reports back, whatever code it gives.
            App.getInstance().getServerConnector().setAuthMeta(authMeta);
            final GambleServerConnector.ResultCallback signInCallback = new GambleServerConnector.ResultCallback() {
                @Override
                public void onFinish(int code)
                {
                    // On success the login flow updates the drawer and reloads home. On failure
                    // home is still force-reloaded so it reflects the new state.
                    clearFragmentBackStack(getSupportFragmentManager());
                    if (code == GambleServerConnector.STATUS_SUCCESS) {
                        onLoginFinish();
                    } else {
                        showFragment(HomeFragment.class, HOME_FRAGMENT_TAG, true);
                    }
                }
            };

            App.getInstance()
               .getServerConnector()
               .notifyAutoLoginCompleted(new GambleServerConnector.ResultCallback() {
                   @Override
                   public void onFinish(int code)
                   {
                       App.getInstance()
                          .getServerConnector()
                          .processSignInResponse(authMeta, true, signInCallback);
                   }
               });
        }
    }

    private void actionConnect(Uri data)
    {
        String serverId = data.getQueryParameter("serverId");
        if (!TextUtils.isEmpty(serverId)) {
            // A new server id is saved and the VPN restarted on it. The same id as the preferred
            // one does nothing. With no id, a connection is started without first stopping a live
            // one.
            if (!serverId.equals(App.getInstance().getServerConnector().getPreferredServerId())) {
                App.getInstance().getServerConnector().setPreferredServerId(serverId);
                reconnect();
            }
        } else {
            reconnect(false);
        }
    }

    private void actionDisconnect()
    {
        stopOpenVPNActivity(false);
    }

    private void actionDisconnectAndPay(Uri data)
    {
        String query = data.getQuery();
        // Only a query that starts with url= is used. Everything after those four characters,
        // including any later & parts, becomes the target. So url=X opens X, and any other query
        // is ignored.
        if (query == null || !query.startsWith("url=")) {
            return;
        }
        String redirectUrl = query.substring("url=".length());
        Uri redirectUri = Uri.parse(redirectUrl);
        String host = redirectUri.getHost();
        // Only pages of the service's own site are opened, so no outside link chooses the target.
        if ("https".equals(redirectUri.getScheme()) && host != null
                && (host.equals("sample-vpn.example") || host.endsWith(".sample-vpn.example"))) {
            openUri(redirectUri, true);
        }
    }

    /**
     * Dispatches on the URI authority. A URI with no authority, or an unknown one, is ignored.
     */
    private void executeAction(Intent intent)
    {
        String dataString = intent.getDataString();
        log("data_string = " + dataString);
        if (dataString != null) {
            Uri data = Uri.parse(dataString);
            if (data.getAuthority() == null) {
                return;
            }
            switch (data.getAuthority()) {
                case URI_ACTION_LOGIN:
                    actionLogin(data);
                    break;

                case URI_ACTION_CONNECT:
                    actionConnect(data);
                    break;

                case URI_ACTION_DISCONNECT:
                    actionDisconnect();
                    break;

                case URI_ACTION_DISCONNECT_AND_PAY:
                    actionDisconnectAndPay(data);
                    break;

                default:
                    break;
            }
        }
    }

    private void openUri(Uri uri)
    {
        log("opening uri: " + uri);
        // With no app able to open the page, a toast is shown instead of letting the exception
        // escape.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (ActivityNotFoundException exc) {
            Toast.makeText(this, R.string.toast_no_app_for_page, Toast.LENGTH_LONG).show();
        }
    }

    private void openUri(final Uri uri, boolean disconnect)
    {
        // When connected, the page opens only after disconnecting. The callback is stored, and
        // notifyDisconnected runs it on STATE_DISCONNECTED to close the dialog and open the page.
        // In any other state the page opens at once.
        if (disconnect && connectionStatus == VpnStatusController.ConnectionStates.STATE_CONNECTED) {
            mDisconnectionCallback = new Runnable() {
                @Override
                public void run()
                {
                    hideProgress();
                    openUri(uri);
                }
            };
            showProgress("Disconnecting...");
            stopOpenVPNActivity(false);
        } else {
            openUri(uri);
        }
    }

    private void showFragment(Class<? extends Fragment> clazz, String tag)
    {
        showFragment(clazz, tag, false);
    }

    private void showFragment(Class<? extends Fragment> clazz, String tag, boolean forceReload)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The current fragment is replaced only when forced, when the container is empty, or when
        // its exact class differs. A subclass counts as different, and a matching fragment is kept
        // as is.
        if (forceReload ||
                fragmentManager.findFragmentById(R.id.container) == null ||
                fragmentManager.findFragmentById(R.id.container).getClass() != clazz) {

            Fragment fragment = Fragment.instantiate(this, clazz.getName());

            fragmentManager.beginTransaction()
                           .replace(R.id.container, fragment, tag)
                           .commit();
        }
    }

    public void startOpenVPNActivity()
    {
        log("startOpenVPNActivity");
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra(EXTRA_NAME, GambleServerConnector.PROFILE_NAME);
        intent.putExtra(EXTRA_HIDELOG, true);
        startActivity(intent);
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager conMgr =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not yet connected, counts as unavailable.
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public void stopOpenVPNActivity()
    {
        stopOpenVPNActivity(false);
    }

    public void stopOpenVPNActivity(boolean showDialog)
    {
        log("stopOpenVPNActivity showDialog = " + showDialog);
        Intent intent = new Intent(this, DisconnectVPN.class);
        intent.putExtra("showdialog", showDialog);
        startActivity(intent);
    }

    private void startConnection()
    {
        // Without a network, STATE_NONETWORK is reported and no server call is made. Otherwise
        // STATE_GET_CONFIG is shown while the config request runs.
        if (!isNetworkAvailable()) {
            onStateChange(VpnStatusController.ConnectionStates.STATE_NONETWORK);
        } else {
            onStateChange(VpnStatusController.ConnectionStates.STATE_GET_CONFIG);
            App.getInstance().getServerConnector().startVpnConnection(new GambleServerConnector.ResultCallback() {
                @Override
                public void onFinish(int code)
                {
                    // A user stop wins over the result, so a config that arrives after the switch
                    // went off never launches the VPN.
                    if (isUserStop) {
                        onStateChange(VpnStatusController.ConnectionStates.STATE_USER_DECLINED);
                    }  else if (code == GambleServerConnector.STATUS_SUCCESS) {
                        startOpenVPNActivity();
                    } else {
                        onStateChange(VpnStatusController.ConnectionStates.STATE_AUTH_FAILED);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // While the drawer is closed, true is returned without adding items, leaving only the
        // title. While it is open, the default handling applies.
        if (!navigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onAccountRemoved()
    {
        // The drawer is updated only while it is resumed. The stored limits are cleared in either
        // case.
        if (navigationDrawerFragment != null && navigationDrawerFragment.isResumed()) {
            navigationDrawerFragment.setStateNoAccount();
        }
        App.getInstance().getServerConnector().removeStoredAccountLimits();
    }

    @Override
    public void onServerSelected(int serverIndex)
    {
        // Switches the drawer to home, then restarts the VPN on the server that has just been
        // selected.
        navigationDrawerFragment.selectItem(HOME_POSITION);
        restoreActionBar();
        reconnect();
    }

    private void reconnect()
    {
        reconnect(true);
    }

    private void reconnect(boolean isCurrentStateConsidered)
    {
        // Only a live connection is stopped first. The restart then waits 3000 ms, so that by then
        // the state has ideally reached one that onVpnSwitchChecked accepts for starting. In all
        // other cases it starts at once.
        if (App.getInstance().getVpnStatusController().getStatus() ==
                VpnStatusController.ConnectionStates.STATE_CONNECTED &&
                isCurrentStateConsidered) {

            showProgress("Reconnecting...");
            stopOpenVPNActivity(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    onVpnSwitchChecked(true);
                    hideProgress();
                }
            }, UPDATE_STATE_TIME);
        } else {
            onVpnSwitchChecked(true);
        }
    }

    @Override
    public void onProductPurchaseClicked(Product product)
    {
        // The product link gets the account token when signed in and is opened after
        // disconnecting, like the account page.
        Uri productUri = Uri.parse(product.getLink());
        Uri.Builder uriBuilder = productUri.buildUpon();
        if (App.getInstance().getServerConnector().getAuthMeta() != null) {
            uriBuilder.appendQueryParameter("token", App.getInstance()
                                                        .getServerConnector()
                                                        .getAccountToken());
        }
        openUri(uriBuilder.build(), true);
    }

    @Override
    public void onLoginFinish()
    {
        // Does nothing when sign-in left no auth meta.
        if (App.getInstance().getServerConnector().getAuthMeta() != null) {
            navigationDrawerFragment.setStateSignedIn();
            showFragment(HomeFragment.class, HOME_FRAGMENT_TAG, true);
        }
    }

    @Override
    public void onSignUpSuccess()
    {
        // ACCOUNT_POSITION is the entry this class maps to the login screen, so after signing up
        // the user is sent there to log in.
        navigationDrawerFragment.selectItem(ACCOUNT_POSITION);

        new AlertDialog.Builder(this)
            .setTitle(R.string.alert_title_signed_up)
            .setMessage(R.string.alert_msg_signed_up)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    @Override
    public void onSupportRequestSent()
    {
       navigationDrawerFragment.selectItem(HOME_POSITION);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up pops a pushed fragment immediately and then re-runs drawer setup to restore the
            // toggle. With an empty back stack, the press goes to the default handling.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStackImmediate();
                navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A broadcast receiver for handling account removal while activity in a foreground state.
     */
    private final BroadcastReceiver accountRemoveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onAccountRemoved();
        }
    };

    @Override
    public void onSignUpClick()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }
        // Added to the back stack so that back and up return to the previous screen.
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.container, new SignUpFragment())
                                   .addToBackStack(null)
                                   .commit();
    }

    @Override
    public void onVpnSwitchChecked(boolean checked)
    {
        log("onVpnSwitchChecked isChecked = " + checked + ", state = " + connectionStatus);
        if (checked) {
            // A start is accepted only from an idle state: null, disconnected, declined or paused.
            // Presses during connecting, config fetch or an error state are ignored.
            if (connectionStatus == null ||
                    connectionStatus == VpnStatusController.ConnectionStates.STATE_DISCONNECTED ||
                    connectionStatus == VpnStatusController.ConnectionStates.STATE_USER_DECLINED ||
                    connectionStatus == VpnStatusController.ConnectionStates.STATE_PAUSED) {
                Intent intent = new Intent(getApplicationContext(), ConnectionActivity.class);
                startActivity(intent);
                isUserStop = false;
            }
        } else {
            // When stopping, the switch is set back on, because the stop is only requested here.
            // It goes off when onStateChange later reports a state such as disconnected.
            if (connectionStatus == VpnStatusController.ConnectionStates.STATE_CONNECTED ||
                    connectionStatus == VpnStatusController.ConnectionStates.STATE_CONNECTING) {
                log("Stop VPN");
                stopOpenVPNActivity();
                isUserStop = true;
                setVpnSwitchChecked(true);
            }
        }
    }

    protected void showProgress(String message)
    {
        // Closes any open dialog first, so at most one exists and its reference is never lost.
        hideProgress();
        progressDialog = ProgressDialog.show(this, "", message, false, false);
        // Removes the dimming behind the dialog. The dialog cannot be cancelled and is closed only
        // by hideProgress.
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    protected void hideProgress()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void setVpnSwitchChecked(boolean checked)
    {
        HomeFragment homeFragment =
            (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT_TAG);
        // Does nothing when home is not the fragment on screen.
        if (homeFragment != null) {
            homeFragment.setSwitchChecked(checked);
        }
    }

    @Override
    public void onStateChange(VpnStatusController.ConnectionStates status)
    {
        log("onStateChange status:" + status);
        connectionStatus = status;

        switch (status) {
            case STATE_CONNECTED:
                setVpnSwitchChecked(true);
                break;

            // DISCONNECTED first runs any pending post-disconnect action, then falls through to
            // turn the switch off.
            case STATE_DISCONNECTED:
                notifyDisconnected();
                // fall through

            case STATE_NONETWORK:
            case STATE_AUTH_FAILED:
            case STATE_USER_DECLINED:
                setVpnSwitchChecked(false);
                // Fall back to the disconnected state after a delay
                if (status != VpnStatusController.ConnectionStates.STATE_DISCONNECTED) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (connectionStatus ==
                                    VpnStatusController.ConnectionStates.STATE_NONETWORK ||
                                    connectionStatus ==
                                            VpnStatusController.ConnectionStates.STATE_AUTH_FAILED ||
                                    connectionStatus ==
                                            VpnStatusController.ConnectionStates.STATE_USER_DECLINED) {
                                onStateChange(VpnStatusController.ConnectionStates.STATE_DISCONNECTED);
                            }
                        }
                    }, UPDATE_STATE_TIME);
                }
                break;

            case STATE_PAUSED:
                setVpnSwitchChecked(false);
                break;

            default:
                break;

        }
    }

    private void notifyDisconnected()
    {
        // Cleared after running so that the action fires at most once per disconnect.
        if (mDisconnectionCallback != null) {
            mDisconnectionCallback.run();
            mDisconnectionCallback = null;
        }
    }

    private static void log(String message)
    {
    }

    public void clearFragmentBackStack(final FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {
            // popBackStack only enqueues a pop, so the count in the condition stays the same
            // during the loop and one pop is queued per entry.
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }

            ((NavigationDrawerFragment) fm.findFragmentById(R.id.navigation_drawer))
                .syncDrawerToggleState();
        }
    }
}
