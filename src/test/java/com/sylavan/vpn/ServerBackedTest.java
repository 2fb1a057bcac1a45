package com.sylavan.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import apistub.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the API stand-in, which starts once and which the
 * app's endpoint setting points at before App is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBackedTest {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("sylavan.api.endpoint", server.endpoint());
        }
    }

    private final List<ActivityController<?>> launched = new ArrayList<>();

    /** Ends what the test started, so no screen or controller of it hears the next test. */
    @After
    public void tearDown() throws Exception {
        server.setFailing(false);
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        Field listeners = VpnStatus.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    /** Creates an activity as Android would and brings it to the screen. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Runs the main looper until the condition holds; server answers arrive through it. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Reports a VPN level as the OpenVPN library does, and lets the listeners hear it. */
    protected static void reportLevel(VpnStatus.ConnectionStatus level) {
        VpnStatus.updateStateString(level.name(), "", 0, level);
        idleFor(100);
    }

    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the activities started so far, such as those the start opened. */
    protected static void dropStartedActivities() {
        while (nextStartedActivity() != null) {
            idleFor(1);
        }
    }

    /** Waits for the next activity that the app starts. */
    protected static Intent awaitStartedActivity() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStartedActivity()) != null);
        return started[0];
    }

    protected static GambleServerConnector connector() {
        return App.getInstance().getServerConnector();
    }

    /** Registers a new account through the app's connector and returns its email. */
    protected static String registerAccount(String password) {
        String email = UUID.randomUUID() + "@example.com";
        int[] status = {1};
        connector().registerAccount(email, password, code -> status[0] = code);
        await(() -> status[0] != 1);
        return email;
    }

    /** Signs in through the app's connector, as the login screen does. */
    protected static int signIn(String email, String password, boolean remember) {
        int[] status = {1};
        connector().signIn(email, password, remember, code -> status[0] = code);
        await(() -> status[0] != 1);
        return status[0];
    }
}
