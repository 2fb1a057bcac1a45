/*
 * Keeps the app's view of the VPN state and pushes each change to the registered listeners. The
 * constructor subscribes to the OpenVPN library's VpnStatus; updateState reposts each callback
 * onto this object's Handler, and setState then maps library levels to ConnectionStates. The
 * mapped value is stored for getStatus and sent to every listener in the order they were added. A
 * broadcast receiver feeds a status extra through the same setState path.
 */
package com.sylavan.vpn;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

public class VpnStatusController implements VpnStatus.StateListener {
    private static final String TAG = VpnStatusController.class.getSimpleName();
    private static final String VPN_STATUS_ACTION = "de.blinkt.openvpn.VPN_STATUS";

    /**
     * The application context is held, so this object keeps no caller's activity alive; it is also
     * used to start activities.
     */
    private Context mApp;
    private ConnectionStates mPrevLocalConnectionStatus;
    private ConnectionStates mLocalConnectionStatus;
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * Created in the constructor, so it binds to the constructing thread's looper, and that thread
     * must have one.
     */
    private Handler mHandler;

    public VpnStatusController(final Context context) {
        mApp = context.getApplicationContext();
        mPrevLocalConnectionStatus = ConnectionStates.STATE_DISCONNECTED;
        mLocalConnectionStatus = mPrevLocalConnectionStatus;
        mHandler = new Handler();
        VpnStatus.addStateListener(this);
    }

    public void addListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        // Duplicates are not checked: a listener added twice is notified twice and needs two
        // removals.
        mListeners.add(listener);
        log("addListener. total count: " + mListeners.size());
    }

    public void removeListener(Listener listener) {
        // Removing a listener that was never added changes nothing.
        mListeners.remove(listener);
        log("removeListener. total count: " + mListeners.size());
    }

    public ConnectionStates getStatus() {
        // DISCONNECTED until the first update is mapped.
        return mLocalConnectionStatus;
    }

    private void openPromoPage(){
        log("openPromoPage");
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.promo-site.example/start"));
            // NEW_TASK is required because the activity is started from a non-activity context.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApp.startActivity(myIntent);
        }
        catch (ActivityNotFoundException e) {
        }
    }

    private void setState(VpnStatus.ConnectionStatus cs, String detailedStatus) {
        switch (cs) {
            case LEVEL_CONNECTED:
                mLocalConnectionStatus = ConnectionStates.STATE_CONNECTED;
                break;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
                mLocalConnectionStatus = ConnectionStates.STATE_CONNECTING;
                break;
            case LEVEL_NOTCONNECTED:
                mLocalConnectionStatus = ConnectionStates.STATE_DISCONNECTED;
                break;
            case LEVEL_VPNPAUSED:
                mLocalConnectionStatus = ConnectionStates.STATE_PAUSED;
                break;
            case LEVEL_AUTH_FAILED:
                mLocalConnectionStatus = ConnectionStates.STATE_AUTH_FAILED;
                break;
            case LEVEL_NONETWORK:
                mLocalConnectionStatus = ConnectionStates.STATE_NONETWORK;
                break;
            case LEVEL_WAITING_FOR_USER_INPUT:
                mLocalConnectionStatus = ConnectionStates.STATE_WAITING_USER_PERMISSION;
                break;
            // A level with no case leaves the previous state in place, and that state is still
            // sent to the listeners.
            default:
        }
        notifyListeners(mLocalConnectionStatus);
    }

    private void notifyListeners(ConnectionStates newState) {
        for (Listener listener : mListeners) {
            listener.onStateChange(newState);
        }
    }


    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("status");
            String detailstatus = intent.getStringExtra("detailstatus");
            log("StatusReceiver status:" + status + " detailstatus:" + detailstatus);
            // valueOf throws if the extra is missing or matches no ConnectionStatus constant.
            VpnStatus.ConnectionStatus connectionStatus = VpnStatus.ConnectionStatus.valueOf(status);
            log("ConnectionStatus: " + connectionStatus);
            setState(connectionStatus, detailstatus);
        }
    };

    private static void log(String msg) {
    }

    @Override
    public void updateState(final String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        log("updateState state:" + state + " logmessage:" + logmessage + " level:" + level);
        // Callbacks may arrive on a background thread; apply the state on the handler's thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The library's state text is passed as the detailed status, which setState does
                // not read.
                setState(level, state);
            }
        });
    }

    public enum ConnectionStates {
        STATE_DOWNLOAD,
        STATE_DISCONNECTED,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_PAUSED,
        STATE_NONETWORK,
        STATE_AUTH_FAILED,
        STATE_GET_CONFIG,
        STATE_USER_DECLINED,
        STATE_WAITING_USER_PERMISSION;
    }

    public interface Listener {
        void onStateChange(ConnectionStates status);
    }
}
