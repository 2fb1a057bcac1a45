/*
 * Sets up process-wide objects when the application starts. It stores itself in a static instance,
 * then builds the server connector and VPN status controller that other code reaches through the
 * getters. If more than a day has passed since the last successful check-in recorded in private
 * preferences, it checks in with the server. The timestamp is written only when the callback
 * reports success, so a failed check-in is tried again on the next launch.
 */
package com.sylavan.vpn;

import android.app.Application;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

public class App extends Application {
    private static final String PREF_NAME = "WoogambleApp";
    private static final String LOGIN_TIME = "logintime";
    /**
     * Assigned in onCreate, so getInstance returns null for any caller that runs before the
     * platform creates the application.
     */
    private static App mInstance;
    private GambleServerConnector mServerConnector;
    private VpnStatusController mVpnStatusController;
    private SharedPreferences mPrefs;
    private static final long MSEC_IN_DAY = TimeUnit.DAYS.toMillis(1);
    public static final boolean IS_DEBUG = false;

    public static App getInstance() {
        return mInstance;
    }
    private static void log(final String message) {
    }

    @Override
    public void onCreate() {
        log("onCreate");
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        mInstance = this;
        mServerConnector = new GambleServerConnector(mInstance);
        mVpnStatusController = new VpnStatusController(this);

        mPrefs = mInstance.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Defaults to 0 on first launch, so the day test always passes then. For example, a value
        // stored 90,000,000 ms ago exceeds the 86,400,000 ms day and triggers a check-in.
        final long msecPrev = mPrefs.getLong(LOGIN_TIME, 0);
        final long msec = System.currentTimeMillis();
        // Check in with the server at most once a day
        if((msec - msecPrev) > MSEC_IN_DAY) {
            log("onCreate start login");
            mServerConnector.checkInToServer(new GambleServerConnector.ResultCallback() {
                @Override
                public void onFinish(int status) {
                    log("onCreate start login status " + status);
                    if(status == GambleServerConnector.STATUS_SUCCESS) {
                        // Saves the time captured at launch rather than when the reply arrived, so
                        // the next one-day window counts from app start.
                        mPrefs.edit().putLong(LOGIN_TIME, msec).apply();
                    }
                }
            });
        }
    }

    public GambleServerConnector getServerConnector() {
        return mServerConnector;
    }

    public VpnStatusController getVpnStatusController() {
        return mVpnStatusController;
    }
}
