/*
 * Robolectric tests of the main screen: the navigation drawer, the home panels, signing out, and
 * the drawer entries that open the browser. The static helpers are shared with the other UI test
 * classes. shown gives the fragment in the main container, inner gives the fragment nested in that
 * one's container_inner, drawer gives the navigation list, choose taps a drawer row and lets the
 * looper run, and title reads the toolbar. Drawer rows are addressed through MainActivity's
 * position constants, so the tests follow the activity's own order.
 */
package com.sylavan.vpn.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavan.vpn.R;
import com.sylavan.vpn.ServerBackedTest;

import de.blinkt.openvpn.DisconnectVPN;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends ServerBackedTest {

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static Fragment inner(MainActivity main) {
        // Throws NullPointerException when nothing is in the main container yet, because the child
        // manager is taken from shown's result.
        return shown(main).getChildFragmentManager().findFragmentById(R.id.container_inner);
    }

    static ListView drawer(MainActivity main) {
        // The drawer fragment's root view is cast to ListView, so that fragment's whole view must
        // be the list.
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    static void choose(MainActivity main, int position) {
        // performItemClick on the shadow fires the list's item click as a tap would. The 100 ms
        // idle lets the fragment change posted by the click run before the caller checks shown or
        // title.
        shadowOf(drawer(main)).performItemClick(position);
        idleFor(100);
    }

    static String title(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast requires the drawer adapter's items to be the row labels as Strings.
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * DrawerLayout moves the drawer step by step in computeScroll; calling it 100 times with 16 ms
     * of looper time between steps runs the open or close animation to its end, so isDrawerOpen
     * gives the final state.
     */
    private static void settle(DrawerLayout layout) {
        for (int i = 0; i < 100; i++) {
            layout.computeScroll();
            idleFor(16);
        }
    }

    @Test
    public void opensOnHomeAndTheDrawerTakesToEachScreen() {
        MainActivity main = launch(MainActivity.class);
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("Home", title(main));
        assertEquals(asList("Home", "My account", "Server list", "Support", "Privacy policy", "Sign in"),
                items(drawer(main)));

        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // The toolbar's home button opens the drawer, and back then closes the drawer instead of
        // finishing the activity.
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle(layout);
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        settle(layout);
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        choose(main, MainActivity.SUPPORT_POSITION);
        assertTrue(shown(main) instanceof SupportFragment);
        assertEquals("Support", title(main));
        choose(main, MainActivity.SERVER_LIST_POSITION);
        assertTrue(shown(main) instanceof ServerListFragment);
        choose(main, MainActivity.ACCOUNT_POSITION);
        assertTrue(shown(main) instanceof LoginFragment);
        choose(main, MainActivity.HOME_POSITION);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void homeShowsTheTimeLeftAndThePanelOfTheState() {
        // With an order added for the signed-in account, home settles on the idle panel with the
        // days remaining, 30 for addOrder(email, 1), and the switch off; a connected level then
        // turns on the switch and the connected panel.
        String email = registerAccount("secret");
        server.addOrder(email, 1);
        signIn(email, "secret", false);
        MainActivity main = launch(MainActivity.class);
        await(() -> inner(main) instanceof HomeIdleStateFragment);
        assertEquals("30 days left", ((TextView) main.findViewById(R.id.textSubscriptExpire)).getText().toString());
        assertFalse(((SwitchCompat) main.findViewById(R.id.vpnSwitch)).isChecked());

        reportLevel(VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(inner(main) instanceof HomeConnectedStateFragment);
        assertTrue(((SwitchCompat) main.findViewById(R.id.vpnSwitch)).isChecked());
    }

    @Test
    public void signOutClearsTheAccountAndShowsTheLoginScreen() {
        String email = registerAccount("secret");
        server.addOrder(email, 0);
        signIn(email, "secret", true);
        MainActivity main = launch(MainActivity.class);
        // When signed in, the account row reads Sign out, and choosing it signs out in place. The
        // label turns back to Sign in, the login screen is shown, and the stored token and limits
        // are cleared.
        assertEquals("Sign out", drawer(main).getAdapter().getItem(MainActivity.ACCOUNT_POSITION));

        choose(main, MainActivity.ACCOUNT_POSITION);
        assertEquals("Sign in", drawer(main).getAdapter().getItem(MainActivity.ACCOUNT_POSITION));
        assertTrue(shown(main) instanceof LoginFragment);
        assertNull(connector().getAccountToken());
        assertNull(connector().getStoredAccountLimits());
    }

    @Test
    public void myAccountAndPrivacyOpenTheBrowserOnceDisconnected() {
        String email = registerAccount("secret");
        signIn(email, "secret", false);
        MainActivity main = launch(MainActivity.class);
        // Connected first, so the account entry has to disconnect before it may open the browser.
        reportLevel(VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        dropStartedActivities();

        choose(main, MainActivity.MY_ACCOUNT_POSITION);
        Intent disconnect = nextStartedActivity();
        assertEquals(DisconnectVPN.class.getName(), disconnect.getComponent().getClassName());
        // Only the disconnect is started at first; the browser intent follows only after
        // DisconnectVPN has run.
        assertNull(nextStartedActivity());
        Robolectric.buildActivity(DisconnectVPN.class, disconnect).create();
        idleFor(100);
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("account.sample-vpn.example", browser.getData().getHost());
        // The account link carries the account token as its token query parameter.
        assertEquals(connector().getAccountToken(), browser.getData().getQueryParameter("token"));

        // The VPN is already down after the previous step, so the privacy entry opens its link at
        // once.
        choose(main, MainActivity.PRIVACY_POLICY_POSITION);
        assertEquals("https://sample-vpn.example/privacy", nextStartedActivity().getDataString());
    }
}
