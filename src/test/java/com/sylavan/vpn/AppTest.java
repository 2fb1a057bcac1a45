/*
 * Checks App's daily check-in. A second start within the day sends no request. Once the saved
 * login time is set 36 hours back, a start sends one request, and that request's failure leaves
 * the saved time unchanged.
 */
package com.sylavan.vpn;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

public class AppTest extends ServerBackedTest {

    @Test
    public void checksInAtMostOnceADayAndSavesTheTimeOnlyOnSuccess() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("WoogambleApp", Context.MODE_PRIVATE);
        // Waits until the first start's check-in has saved a time, so the counts below begin from
        // a settled state.
        await(() -> prefs.getLong("logintime", 0) > 0);
        int checkIns = server.requests("/client/checkin").size();

        app.onCreate();
        Thread.sleep(300);
        assertEquals(checkIns, server.requests("/client/checkin").size());

        long dayAndAHalfAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(36);
        prefs.edit().putLong("logintime", dayAndAHalfAgo).commit();
        server.setFailing(true);
        app.onCreate();
        await(() -> server.requests("/client/checkin").size() == checkIns + 1);
        idleFor(100);
        assertEquals(dayAndAHalfAgo, prefs.getLong("logintime", 0));
    }
}
