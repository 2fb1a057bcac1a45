/*
 * Exercises account flows through MainActivity against the test server. It covers sign-in with and
 * without remember-me across an App restart, field checks and server errors on sign-in and
 * sign-up, password reset, deep links, and an expired session. The helpers reuse MainScreenTest's
 * drawer access. restartApp reruns App.onCreate on the same application, so only what the app
 * persisted carries over.
 */
package com.sylavan.vpn.ui;

import static com.sylavan.vpn.ui.MainScreenTest.choose;
import static com.sylavan.vpn.ui.MainScreenTest.drawer;
import static com.sylavan.vpn.ui.MainScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sylavan.vpn.App;
import com.sylavan.vpn.R;
import com.sylavan.vpn.ServerBackedTest;

import de.blinkt.openvpn.DisconnectVPN;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerBackedTest {

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Each click idles for 100 ms so the work it posts on the main looper runs before the next
        // step. Server answers may still need await.
        idleFor(100);
    }

    private MainActivity openLoginScreen() {
        MainActivity main = launch(MainActivity.class);
        // While no account is held, the account item reads Sign in and leads to the login screen.
        choose(main, MainActivity.ACCOUNT_POSITION);
        assertTrue(shown(main) instanceof LoginFragment);
        return main;
    }

    private static void restartApp() {
        ((App) RuntimeEnvironment.getApplication()).onCreate();
    }

    private static String accountItem(MainActivity main) {
        return (String) drawer(main).getAdapter().getItem(MainActivity.ACCOUNT_POSITION);
    }

    @Test
    public void signInWithRememberMeKeepsTheAccountAcrossARestart() {
        String email = registerAccount("secret");
        MainActivity main = openLoginScreen();
        type(main, R.id.editEmail, email);
        type(main, R.id.editPassword, "secret");
        ((CheckBox) main.findViewById(R.id.checkBoxRemember)).setChecked(true);
        click(main, R.id.buttonLogin);
        await(() -> shown(main) instanceof HomeFragment);
        assertEquals("Sign out", accountItem(main));
        // The token is taken before the restart so that the same account must come back from
        // storage.
        String token = connector().getAccountToken();

        restartApp();
        assertEquals(token, connector().getAccountToken());
    }

    @Test
    public void signInRefusesEmptyFieldsShowsTheServersMessageAndForgetsUnrememberedAccounts() {
        String email = registerAccount("secret");
        MainActivity main = openLoginScreen();
        // Login requests are counted so the check below proves that neither empty-field attempt
        // reached the server.
        int logins = server.requests("/accounts/login").size();
        type(main, R.id.editPassword, "secret");
        click(main, R.id.buttonLogin);
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        type(main, R.id.editEmail, email);
        type(main, R.id.editPassword, "");
        click(main, R.id.buttonLogin);
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        assertEquals(logins, server.requests("/accounts/login").size());

        type(main, R.id.editPassword, "wrong");
        click(main, R.id.buttonLogin);
        // The wrong-password message comes from the server's answer and is shown as a toast. The
        // login screen stays, and no AuthMeta is kept.
        await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main) instanceof LoginFragment);
        assertNull(connector().getAuthMeta());

        type(main, R.id.editPassword, "secret");
        click(main, R.id.buttonLogin);
        await(() -> shown(main) instanceof HomeFragment);
        restartApp();
        // Without remember-me, the account is not restored after a restart, so no token remains.
        assertNull(connector().getAccountToken());
    }

    @Test
    public void forgotPasswordSendsTheResetForTheTypedEmail() {
        MainActivity main = openLoginScreen();
        click(main, R.id.textForgotPassword);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the reset dialog with its field empty is refused with the empty-email toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());

        click(main, R.id.textForgotPassword);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("lost@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The user leaves the screen before the answer; the toast still comes, and nothing crashes.
        shadowOf(drawer(main)).performItemClick(MainActivity.HOME_POSITION);
        // Runs the fragment switch now, so the login screen is really gone when the answer
        // arrives.
        main.getSupportFragmentManager().executePendingTransactions();
        await(() -> "Password reset instructions have been sent to your email".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("lost@example.com", server.requests("/accounts/reset").get(0).get("email"));
    }

    @Test
    public void signUpLeadsToTheLoginScreenWithTheSignedUpDialog() {
        MainActivity main = openLoginScreen();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        click(main, R.id.buttonGoToSignUp);
        assertTrue(shown(main) instanceof SignUpFragment);
        // The sign-up screen replaces the drawer icon with an up arrow, and after a successful
        // sign-up the drawer icon is back.
        assertFalse(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        // nanoTime makes the email new on each run, so the server accepts it.
        type(main, R.id.editEmail, "new-" + System.nanoTime() + "@example.com");
        type(main, R.id.editPassword, "secret");
        click(main, R.id.buttonSignUp);
        await(() -> shown(main) instanceof LoginFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your account is ready. Sign in with your email and password.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersMessageAndUpGoesBack() {
        String email = registerAccount("secret");
        MainActivity main = openLoginScreen();
        click(main, R.id.buttonGoToSignUp);
        type(main, R.id.editEmail, email);
        type(main, R.id.editPassword, "other");
        click(main, R.id.buttonSignUp);
        // A taken email keeps the user on the sign-up screen and shows the server's error.
        await(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main) instanceof SignUpFragment);

        // android.R.id.home is the up button, which returns to the login screen and restores the
        // drawer icon.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idleFor(100);
        assertTrue(shown(main) instanceof LoginFragment);
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
    }

    @Test
    public void deepLinksSignInConnectDisconnectAndPay() {
        String email = registerAccount("secret");
        // The account is signed in and then forgotten locally, so only the deep link's token can
        // bring it back.
        signIn(email, "secret", false);
        String token = connector().getAccountToken();
        connector().removeStoredAccount();
        MainActivity main = launch(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sylavanvpn://login?token=" + token)));
        await(() -> "Sign out".equals(accountItem(main)));
        assertTrue(shown(main) instanceof HomeFragment);
        assertFalse(server.requests("/accounts/autologined").isEmpty());
        assertEquals(token, connector().getAccountToken());
        await(() -> connector().getCountryList() != null);
        // Activities started while signing in and loading the list are dropped, so the next check
        // sees only what the connect link opens.
        dropStartedActivities();

        // A connect link with serverId 2 starts ConnectionActivity, which then asks the server for
        // vpnSrvId 2 and starts the VPN.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sylavanvpn://connect?serverId=2")));
        Intent connect = nextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), connect.getComponent().getClassName());
        launch(ConnectionActivity.class, connect);
        awaitStartedActivity();
        assertEquals("2", server.requests("/server/connect").get(server.requests("/server/connect").size() - 1).get("vpnSrvId"));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sylavanvpn://disconnect")));
        assertEquals(DisconnectVPN.class.getName(), nextStartedActivity().getComponent().getClassName());

        main.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("sylavanvpn://disconnect.payment?url=https://account.sample-vpn.example/buy/week")));
        assertEquals("https://account.sample-vpn.example/buy/week", nextStartedActivity().getDataString());

        // An outside address, a short query and a link without an authority open nothing.
        for (String link : new String[] {"sylavanvpn://disconnect.payment?url=https://pay.example/checkout",
                "sylavanvpn://disconnect.payment?u", "sylavanvpn:disconnect"}) {
            main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            // The link itself is the failure message, so a failing case names the link that opened
            // something.
            assertNull(link, nextStartedActivity());
        }
    }

    @Test
    public void anExpiredSessionSignsOutWithAToast() {
        String email = registerAccount("secret");
        signIn(email, "secret", true);
        MainActivity main = launch(MainActivity.class);
        assertEquals("Sign out", accountItem(main));
        // From here on the test server rejects the held session, so the next authenticated request
        // fails.
        server.expireSessions();

        choose(main, MainActivity.SUPPORT_POSITION);
        type(main, R.id.editTextMessage, "Hello");
        // Submitting a support message is the authenticated request that meets the expired
        // session.
        click(main, R.id.buttonSubmit);
        await(() -> ShadowToast.showedToast("Your session has expired. Please sign in again."));
        // On expiry the app drops the account, so the drawer item reads Sign in again and no token
        // remains.
        assertEquals("Sign in", accountItem(main));
        assertNull(connector().getAccountToken());
    }
}
