/*
 * Robolectric tests that drive the connect and disconnect flow against the inherited test server.
 * The flow runs from the VPN switch on the main screen through ConnectionActivity, which fetches
 * the configuration, to the status controller's listeners. Activities the app starts are only
 * recorded as intents, so each test takes the next intent, checks its target and builds LaunchVPN
 * or DisconnectVPN from it by hand. Looper time is stepped with idleFor, or await polls until a
 * condition holds. The server field is used to count /server/connect requests and to make them
 * fail, and the status and read helpers turn the status label and cache files into strings for
 * comparison.
 */
package com.sylavan.vpn.ui;

import static com.sylavan.vpn.VpnStatusController.ConnectionStates.STATE_AUTH_FAILED;
import static com.sylavan.vpn.VpnStatusController.ConnectionStates.STATE_CONNECTED;
import static com.sylavan.vpn.VpnStatusController.ConnectionStates.STATE_CONNECTING;
import static com.sylavan.vpn.VpnStatusController.ConnectionStates.STATE_DISCONNECTED;
import static com.sylavan.vpn.VpnStatusController.ConnectionStates.STATE_NONETWORK;
import static com.sylavan.vpn.VpnStatusController.ConnectionStates.STATE_PAUSED;
import static com.sylavan.vpn.VpnStatusController.ConnectionStates.STATE_WAITING_USER_PERMISSION;
import static com.sylavan.vpn.ui.MainScreenTest.inner;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;
import com.sylavan.vpn.ServerBackedTest;
import com.sylavan.vpn.VpnStatusController.ConnectionStates;

import de.blinkt.openvpn.ConnectionProgressBar;
import de.blinkt.openvpn.DisconnectVPN;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ConnectionTest extends ServerBackedTest {

    /**
     * Reads the text of the connection screen's status label, which the tests compare with the
     * exact wording shown to the user.
     */
    private static String status(ConnectionActivity screen) {
        return ((TextView) screen.findViewById(R.id.textStatus)).getText().toString();
    }

    /**
     * Reads a whole cache file into one string using the platform default charset.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * The switch itself does not connect: turning it on starts ConnectionActivity. That screen
     * fetches the configuration, writes it to the cache dir, saves the profile and starts
     * LaunchVPN.
     */
    @Test
    public void switchOnFetchesTheConfigSavesTheProfileAndConnects() throws Exception {
        MainActivity main = launch(MainActivity.class);
        // inner(main) is null until the home screen has put a fragment in its inner container, so
        // the switch is touched only after that.
        await(() -> inner(main) != null);
        ((SwitchCompat) main.findViewById(R.id.vpnSwitch)).setChecked(true);
        // Robolectric records a started activity without running it, so the intent is taken here
        // and launched by hand on the next line.
        Intent connect = nextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), connect.getComponent().getClassName());

        ConnectionActivity screen = launch(ConnectionActivity.class, connect);
        // Right after launch, before any configuration has arrived, the screen shows the fetching
        // text.
        assertEquals("Getting configuration…", status(screen));
        // awaitStartedActivity keeps polling because LaunchVPN is started only once the fetched
        // configuration has been saved.
        Intent vpn = awaitStartedActivity();
        assertEquals(LaunchVPN.class.getName(), vpn.getComponent().getClassName());
        File cache = main.getCacheDir();
        // The saved config must name the ca certificate by the absolute path of ca.crt in the same
        // cache dir, so the certificate has to be written beside casino.ovpn.
        assertTrue(read(new File(cache, "casino.ovpn")).contains("ca " + new File(cache, "ca.crt").getAbsolutePath()));
        // client.auth holds the username on its first line and the password on its second, and the
        // profile named GlobusVPN must carry the same two values.
        String[] auth = read(new File(cache, "client.auth")).split("\n");
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("GlobusVPN");
        assertEquals(auth[0], profile.mUsername);
        assertEquals(auth[1], profile.mPassword);
        assertEquals("127.0.0.2", profile.mServerName);

        // LaunchVPN reports the connecting and then the connected level in onCreate, and the 100
        // ms idle lets the posted UI work run. After that the connection screen must be finishing,
        // home must show the connected panel and the switch must stay on.
        Robolectric.buildActivity(LaunchVPN.class, vpn).create();
        idleFor(100);
        assertTrue(screen.isFinishing());
        assertTrue(inner(main) instanceof HomeConnectedStateFragment);
        assertTrue(((SwitchCompat) main.findViewById(R.id.vpnSwitch)).isChecked());
    }

    @Test
    public void aFailedConfigFetchIsTriedThreeTimesThenTheScreenCloses() {
        server.setFailing(true);
        // Requests already recorded are counted first, so with before = 0 the three rounds wait
        // for 1, 2 and 3 requests.
        int before = server.requests("/server/connect").size();
        ConnectionActivity screen = launch(ConnectionActivity.class);
        for (int attempt = 1; attempt <= 3; attempt++) {
            int sent = before + attempt;
            // Each round needs exactly one new request plus the failure text, and idleFor(2000)
            // then lets the retry delay pass before the next round.
            await(() -> server.requests("/server/connect").size() == sent
                    && status(screen).equals("Connection failed"));
            idleFor(2000);
        }
        // After the third failure the progress bar has stopped and the screen is still open; it
        // finishes only after one more second, and no fourth request is sent.
        assertFalse(((ConnectionProgressBar) screen.findViewById(R.id.progressConnect)).isSyncActive());
        assertFalse(screen.isFinishing());
        idleFor(1000);
        assertTrue(screen.isFinishing());
        assertEquals(before + 3, server.requests("/server/connect").size());
    }

    @Test
    public void aProfileThatCannotBePreparedFailsTheConnect() {
        // A folder where the config file goes: it can be neither written nor read back.
        assertTrue(new File(App.getInstance().getCacheDir(), "casino.ovpn").mkdirs());
        // The array holds 1, a value the callback is expected to replace; await polls until it
        // changes, and the new value must be STATUS_FAIL.
        int[] status = {1};
        connector().startVpnConnection(code -> status[0] = code);
        await(() -> status[0] != 1);
        assertEquals(GambleServerConnector.STATUS_FAIL, status[0]);
    }

    @Test
    public void withoutANetworkTheScreenSaysSoAndCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection, so the screen
        // shows the no-network text at launch and has finished after 3 s of looper time.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ConnectionActivity screen = launch(ConnectionActivity.class);
        assertEquals("No network connection", status(screen));
        idleFor(3000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void switchOffDisconnectsEveryScreen() {
        MainActivity main = launch(MainActivity.class);
        // Puts the app in the connected state first, so that unchecking the switch is a real
        // change; dropStartedActivities clears earlier intents so that the next one is the
        // disconnect.
        reportLevel(ConnectionStatus.LEVEL_CONNECTED);
        SwitchCompat vpnSwitch = main.findViewById(R.id.vpnSwitch);
        dropStartedActivities();

        vpnSwitch.setChecked(false);
        Intent disconnect = nextStartedActivity();
        assertEquals(DisconnectVPN.class.getName(), disconnect.getComponent().getClassName());
        // DisconnectVPN reports the not-connected level in onCreate only when the intent's
        // showdialog extra is false; otherwise it waits on a dialog, and the controller could not
        // reach STATE_DISCONNECTED here.
        Robolectric.buildActivity(DisconnectVPN.class, disconnect).create();
        idleFor(100);
        assertEquals(STATE_DISCONNECTED, App.getInstance().getVpnStatusController().getStatus());
        assertFalse(vpnSwitch.isChecked());
        assertFalse(inner(main) instanceof HomeConnectedStateFragment);
    }

    @Test
    public void everyListenerHearsEachLevelAsItsState() {
        List<ConnectionStates> first = new ArrayList<>();
        List<ConnectionStates> second = new ArrayList<>();
        // Both listeners stay registered and must each receive the whole sequence in the same
        // order.
        App.getInstance().getVpnStatusController().addListener(first::add);
        App.getInstance().getVpnStatusController().addListener(second::add);
        for (ConnectionStatus level : asList(ConnectionStatus.LEVEL_CONNECTED,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
                ConnectionStatus.LEVEL_NOTCONNECTED, ConnectionStatus.LEVEL_VPNPAUSED, ConnectionStatus.LEVEL_AUTH_FAILED,
                ConnectionStatus.LEVEL_NONETWORK, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)) {
            reportLevel(level);
        }
        // Both connecting levels, no server reply yet and server replied, become STATE_CONNECTING,
        // so the eight levels give eight states with CONNECTING twice. LEVEL_NOTCONNECTED becomes
        // STATE_DISCONNECTED and LEVEL_WAITING_FOR_USER_INPUT becomes
        // STATE_WAITING_USER_PERMISSION.
        assertEquals(asList(STATE_CONNECTED, STATE_CONNECTING, STATE_CONNECTING, STATE_DISCONNECTED, STATE_PAUSED,
                STATE_AUTH_FAILED, STATE_NONETWORK, STATE_WAITING_USER_PERMISSION), first);
        assertEquals(first, second);
    }

    @Test
    public void theProfileReloadActionConnectsAgain() {
        MainActivity main = launch(MainActivity.class);
        // Clears the intents started by the launch, so the awaited LaunchVPN intent comes from the
        // reload.
        dropStartedActivities();
        int before = server.requests("/server/connect").size();
        // The reload action must fetch the configuration again, exactly one more /server/connect
        // request, and then start LaunchVPN.
        main.onNewIntent(new Intent(MainActivity.VPN_PROFILE_RELOAD));
        assertEquals(LaunchVPN.class.getName(), awaitStartedActivity().getComponent().getClassName());
        assertEquals(before + 1, server.requests("/server/connect").size());
    }
}
