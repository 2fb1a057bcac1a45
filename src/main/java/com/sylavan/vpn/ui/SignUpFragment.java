/*
 * Reads the email and password when the button is tapped and refuses an empty field with a toast
 * before any request is made. Otherwise it shows progress and asks the connector to register. On
 * the connector's answer the progress is hidden, and only a success is passed on to the hosting
 * activity, which must implement OnSignUpListener.
 */
package com.sylavan.vpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;

/**
 * Sign-up screen: registers an account with email and password.
 */
public class SignUpFragment extends BaseFragment implements View.OnClickListener, GambleServerConnector.ResultCallback {

    public interface OnSignUpListener {
        void onSignUpSuccess();
    }

    private OnSignUpListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnSignUpListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViewById(R.id.buttonSignUp).setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        String email = ((EditText) findViewById(R.id.editEmail)).getText().toString();
        String password = ((EditText) findViewById(R.id.editPassword)).getText().toString();

        // TextUtils.isEmpty counts both null and a zero-length string as empty, so a value made of
        // spaces is sent as typed.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.toast_empty_email, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.toast_empty_password, Toast.LENGTH_LONG).show();
            return;
        }

        // Progress is shown before the call because onFinish hides it. A failed registration
        // therefore ends with the progress hidden and this screen kept.
        showProgress(getString(R.string.progress_signing_up));
        App.getInstance().getServerConnector().registerAccount(email, password, this);
    }

    @Override
    public void onFinish(int status) {
        hideProgress();
        // listener is null after onDetach, so an answer that arrives after the fragment has left
        // is not passed on.
        if (status == GambleServerConnector.STATUS_SUCCESS && listener != null) {
            listener.onSignUpSuccess();
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_sign_up);
    }
}
