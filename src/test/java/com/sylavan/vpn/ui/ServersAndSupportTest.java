/*
 * Robolectric tests of the server list and support screens, both reached through the drawer with
 * MainScreenTest.choose. What the app sent is read back from the test server's record: lastRequest
 * takes the newest request to a path as a map of parameter names to values. submit fills the email
 * and message fields and presses the submit button. ShadowToast gives the latest toast, which is
 * how the tests see what the user was told.
 */
package com.sylavan.vpn.ui;

import static com.sylavan.vpn.ui.MainScreenTest.choose;
import static com.sylavan.vpn.ui.MainScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavan.vpn.R;
import com.sylavan.vpn.ServerBackedTest;

import de.blinkt.openvpn.LaunchVPN;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class ServersAndSupportTest extends ServerBackedTest {

    private static Map<String, String> lastRequest(String path) {
        List<Map<String, String>> requests = server.requests(path);
        // Throws IndexOutOfBoundsException when no request reached the path; each call below
        // follows a wait for the request's result.
        return requests.get(requests.size() - 1);
    }

    private static void submit(MainActivity main, String email, String message) {
        ((EditText) main.findViewById(R.id.editEmail)).setText(email);
        ((EditText) main.findViewById(R.id.editTextMessage)).setText(message);
        main.findViewById(R.id.buttonSubmit).performClick();
    }

    @Test
    public void choosingAServerChecksItReturnsHomeAndConnectsToIt() {
        MainActivity main = launch(MainActivity.class);
        choose(main, MainActivity.SERVER_LIST_POSITION);
        ListView list = main.findViewById(R.id.list);
        // The list is filled later, so the test waits for an adapter holding three servers before
        // reading row 1.
        await(() -> list.getAdapter() != null && list.getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Netherlands", ((TextView) row.findViewById(R.id.country_label)).getText().toString());
        assertEquals("Load: 60%", ((TextView) row.findViewById(R.id.load_label)).getText().toString());
        dropStartedActivities();

        // Tapping row 1 must mark it checked, go back to home and start ConnectionActivity. The
        // connect request sent from there carries vpnSrvId 2.
        shadowOf(list).performItemClick(1);
        idleFor(100);
        // The checked state is read from a newly built row, so the choice has to be kept beyond
        // the tapped view.
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBoxCountry)).isChecked());
        assertTrue(shown(main) instanceof HomeFragment);
        Intent connect = nextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), connect.getComponent().getClassName());
        launch(ConnectionActivity.class, connect);
        assertEquals(LaunchVPN.class.getName(), awaitStartedActivity().getComponent().getClassName());
        assertEquals("2", lastRequest("/server/connect").get("vpnSrvId"));
    }

    @Test
    public void signedOutSupportNeedsAnEmailAndSendsItWithTheMessage() {
        MainActivity main = launch(MainActivity.class);
        choose(main, MainActivity.SUPPORT_POSITION);
        assertEquals(View.VISIBLE, main.findViewById(R.id.editEmail).getVisibility());
        int sent = server.requests("/support").size();
        // An empty email is refused with a toast before anything is sent: the /support count stays
        // the same.
        submit(main, "", "It does not connect");
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.requests("/support").size());

        submit(main, "me@example.com", "It does not connect");
        await(() -> "Your message has been sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("me@example.com", lastRequest("/support").get("address"));
        assertEquals("It does not connect", lastRequest("/support").get("message"));
        // After a successful send the app returns to home.
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void signedInSupportSendsNoAddressAndAFailureIsToldSo() {
        String email = registerAccount("secret");
        signIn(email, "secret", false);
        MainActivity main = launch(MainActivity.class);
        choose(main, MainActivity.SUPPORT_POSITION);
        // Signed in, the email field is hidden and the request carries no address key, even though
        // the typed email is empty.
        assertEquals(View.GONE, main.findViewById(R.id.editEmail).getVisibility());
        submit(main, "", "Thanks");
        await(() -> "Your message has been sent".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lastRequest("/support").containsKey("address"));

        // Support is chosen again because the earlier success went back to home; with the server
        // failing, the failure toast is shown and the screen stays on support.
        choose(main, MainActivity.SUPPORT_POSITION);
        server.setFailing(true);
        submit(main, "", "Again");
        await(() -> "Your message could not be sent. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main) instanceof SupportFragment);
    }
}
