/*
 * Home screen holding an on/off VPN switch, a remaining-time label and one inner panel chosen from
 * the connection state and cached account limits. On attach it loads cached limits from the server
 * connector, requests fresh ones whose reply comes to onFinish, and starts listening to
 * VpnStatusController. User toggles go to the host activity, which must implement
 * OnHomeFragmentActionListener. The inner panel is replaced on start, on each state change while
 * resumed, and after fresh limits arrive.
 */
package com.sylavan.vpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;
import com.sylavan.vpn.VpnStatusController;
import com.sylavan.vpn.VpnStatusController.ConnectionStates;
import com.sylavan.vpn.model.AccountLimits;
import com.sylavan.vpn.model.Product;

public class HomeFragment extends BaseFragment implements VpnStatusController.Listener, GambleServerConnector.ResultCallback {

    /**
     * Callbacks the host activity must provide; the cast in onAttach throws if it does not.
     */
    public interface OnHomeFragmentActionListener {
        void onProductPurchaseClicked(Product product);

        void onVpnSwitchChecked(boolean isOn);
    }

    private OnHomeFragmentActionListener mListener;
    private SwitchCompat vpnSwitch;
    private TextView textSubscriptExpire;
    /**
     * Last known limits, taken from the connector's cache on attach and refreshed in onFinish. May
     * be null.
     */
    private AccountLimits storedAccountLimits;

    public HomeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (OnHomeFragmentActionListener) activity;
        App.getInstance().getVpnStatusController().addListener(this);
        // The cache is read before the network request, so the panel and text can render before
        // the reply arrives.
        storedAccountLimits = App.getInstance().getServerConnector().getStoredAccountLimits();
        App.getInstance().getServerConnector().readAccountLimits(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        selectInnerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vpnSwitch = findViewById(R.id.vpnSwitch);
        textSubscriptExpire = findViewById(R.id.textSubscriptExpire);
        ConnectionStates status = App.getInstance().getVpnStatusController().getStatus();
        // Set before the listener is attached, so restoring the state does not notify the host.
        if (status == ConnectionStates.STATE_CONNECTED || status == ConnectionStates.STATE_CONNECTING) {
            vpnSwitch.setChecked(true);
        }
        vpnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onVpnSwitchChecked(isChecked);
            }
        });
        fillText();
    }

    /**
     * Writes the time, its unit and a suffix only when time left is non-empty, and that value must
     * parse as an int. Positive time turns the text green, while zero or negative keeps the layout
     * color. Example: "5" with unit "d" shows "5 d " plus the suffix, in green.
     */
    private void fillText() {
        if (storedAccountLimits != null && !TextUtils.isEmpty(storedAccountLimits.getTimeLeft())) {
            final int time = Integer.parseInt(storedAccountLimits.getTimeLeft());
            if (time > 0) {
                textSubscriptExpire.setTextColor(getResources().getColor(R.color.product_bg_green));
            }
            textSubscriptExpire.setText(storedAccountLimits.getTimeLeft() + " " + storedAccountLimits.getTimeMeasure() + " " + getString(R.string.text_left_suffix));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Paired with addListener in onAttach.
        App.getInstance().getVpnStatusController().removeListener(this);
    }

    @Override
    public void onStateChange(ConnectionStates status) {
        // Ignored while not resumed; onStart selects the panel again on return.
        if (isResumed()) {
            selectInnerFragment();
        }
    }

    public void onVpnSwitchChecked(boolean isChecked) {
        if (mListener != null) {
            mListener.onVpnSwitchChecked(isChecked);
        }
    }

    /**
     * Builds a new panel on every call and replaces the container's content. It runs only from
     * onStart or while resumed, before state is saved, where commit is allowed. Example:
     * connecting with time left "0" gives the no-subscription panel, and with "3" the idle panel.
     */
    private void selectInnerFragment() {
        final ConnectionStates status = App.getInstance().getVpnStatusController().getStatus();
        final Fragment newInnerItem;
        if (status == ConnectionStates.STATE_CONNECTED) {
            newInnerItem = new HomeConnectedStateFragment();
        } else {
            // Any nonzero value, negatives included, selects the idle panel here, while fillText
            // colors only positive values.
            if (storedAccountLimits != null && !TextUtils.isEmpty(storedAccountLimits.getTimeLeft()) &&
                    Integer.parseInt(storedAccountLimits.getTimeLeft()) != 0) {
                newInnerItem = new HomeIdleStateFragment();
            } else {
                newInnerItem = new HomeNoSubscriptionFragment();
            }
        }
        getChildFragmentManager().beginTransaction().replace(R.id.container_inner, newInnerItem).commit();
    }

    /**
     * Does nothing before onViewCreated. Changing the state here fires the switch listener and so
     * notifies the host.
     */
    void setSwitchChecked(boolean checked) {
        if (vpnSwitch != null) {
            vpnSwitch.setChecked(checked);
        }
    }

    /**
     * Does nothing before onViewCreated.
     */
    void setSwitchEnabled(boolean enabled) {
        if (vpnSwitch != null) {
            vpnSwitch.setEnabled(enabled);
        }
    }

    @Override
    public void onFinish(int status) {
        // Any other status keeps the cached limits. Results that arrive while not resumed are
        // dropped until the next attach.
        if (status == GambleServerConnector.STATUS_SUCCESS && isResumed()) {
            storedAccountLimits = App.getInstance().getServerConnector().getStoredAccountLimits();
            selectInnerFragment();
            fillText();
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_home);
    }
}
