/*
 * Drives the VPN screen under Robolectric against the test server. It covers the automatic connect
 * after start, the button stopping, restarting and cancelling, a closed screen ignoring later
 * states, and the menu's server switch and support link. runStarted plays the system's part by
 * creating each activity the screen launches.
 */
package com.sylavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.blinkt.openvpn.ConnectionProgressBar;
import de.blinkt.openvpn.DisconnectVPN;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class StartGamblerActivityTest extends ServerBackedTest {

    private static String status(StartGamblerActivity screen) {
        return ((TextView) screen.findViewById(R.id.gamble_status_content)).getText().toString();
    }

    private static int buttonImage(StartGamblerActivity screen) {
        ImageView background = screen.findViewById(R.id.imageButtonBackground);
        // Robolectric's shadow records which resource the drawable was built from, so the test
        // compares resource ids instead of images.
        return shadowOf(background.getDrawable()).getCreatedFromResId();
    }

    private static void runStarted(Class<? extends Activity> expected) {
        Intent intent = awaitStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Only create is run on the started activity, and the short idle lets what it posts reach
        // the screen before the caller asserts.
        Robolectric.buildActivity(expected, intent).create();
        idleFor(100);
    }

    @Test
    public void connectsByItselfAndTheButtonStopsStartsAndCancels() {
        StartGamblerActivity screen = launch(StartGamblerActivity.class);
        assertEquals("Not connected", status(screen));
        // One second of idle lets the screen's delayed automatic connect begin, which moves the
        // status to getting configuration.
        idleFor(1000);
        assertEquals("Getting configuration…", status(screen));
        assertTrue(((ConnectionProgressBar) screen.findViewById(R.id.connect_progress)).isSyncActive());
        runStarted(LaunchVPN.class);
        assertEquals("Connected", status(screen));
        assertEquals(R.drawable.button_active_top, buttonImage(screen));

        screen.findViewById(R.id.imageButton).performClick();
        runStarted(DisconnectVPN.class);
        // The positive button of the stop dialog ends the connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("Not connected", status(screen));
        assertEquals(R.drawable.button_top, buttonImage(screen));

        screen.findViewById(R.id.imageButton).performClick();
        // Runs only the posted start, so the server's answer can't arrive before the cancel.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Getting configuration…", status(screen));
        screen.findViewById(R.id.imageButton).performClick();
        // A second tap while the configuration is being fetched cancels, so no LaunchVPN may be
        // started afterwards.
        await(() -> status(screen).equals("Not connected"));
        assertNull(nextStartedActivity());

        // After a cancel, a server picked from the menu connects.
        idleFor(3000);
        shadowOf(screen).clickMenuItem(R.id.gambler_menu_item_select_server);
        // Item 1 is the second server in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        runStarted(LaunchVPN.class);
        assertEquals("Connected", status(screen));
    }

    @Test
    public void aClosedScreenHearsNoMoreStates() {
        StartGamblerActivity screen = Robolectric.buildActivity(StartGamblerActivity.class).setup()
                .pause().stop().destroy().get();
        reportLevel(ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("Not connected", status(screen));
    }

    @Test
    public void theMenuSwitchesServerAndOpensSupport() {
        StartGamblerActivity screen = launch(StartGamblerActivity.class);
        idleFor(1000);
        runStarted(LaunchVPN.class);

        shadowOf(screen).clickMenuItem(R.id.gambler_menu_item_select_server);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView servers = dialog.getListView();
        // The first row's label is built from the load value the connector holds for that server.
        assertEquals("Load: 25%", ((TextView) servers.getAdapter().getView(0, null, servers)
                .findViewById(R.id.load_label)).getText().toString());
        shadowOf(dialog).clickOnItem(2);
        Intent stop = nextStartedActivity();
        // Switching servers while connected stops the VPN without the confirm dialog, because the
        // stop intent carries showdialog false.
        assertFalse(stop.getBooleanExtra("showdialog", true));
        Robolectric.buildActivity(DisconnectVPN.class, stop).create();
        idleFor(2000);
        runStarted(LaunchVPN.class);
        List<Map<String, String>> connects = server.requests("/server/connect");
        // Row 2 of the dialog is sent as vpnSrvId 3, so here the server ids run one above the row
        // positions.
        assertEquals("3", connects.get(connects.size() - 1).get("vpnSrvId"));
        assertEquals("Connected", status(screen));

        shadowOf(screen).clickMenuItem(R.id.gambler_menu_item_support);
        assertEquals("http://www.product-site.example/support", nextStartedActivity().getDataString());
    }
}
