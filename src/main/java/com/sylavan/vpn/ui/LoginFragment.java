/*
 * Runs the sign-in screen: it checks that email and password are not empty, shows a progress
 * message and passes both, with the remember-me choice, to the server connector, which reports
 * back through onFinish. A successful result tells the host activity through
 * OnLoginActionListener, which also handles the sign-up button. Forgot-password opens a dialog
 * with one text field and sends a reset request through a separate callback, so login and reset
 * results never mix. The host activity must implement OnLoginActionListener, as onAttach casts it.
 */
package com.sylavan.vpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.sylavan.vpn.App;
import com.sylavan.vpn.GambleServerConnector;
import com.sylavan.vpn.R;

/**
 * Implements login screen
 */
public class LoginFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, GambleServerConnector.ResultCallback {

    /**
     * Set in onViewCreated, the same place the click listeners are wired, so they are ready before
     * any click can read them.
     */
    private EditText editEmail;
    private EditText editPassword;

    /**
     * Its state is read only when the user presses login and is sent as the remember flag.
     */
    private CheckBox checkBoxRemember;

    /**
     * Host activity; a host that does not implement the interface fails in onAttach with
     * ClassCastException.
     */
    private OnLoginActionListener loginActionListener;

    /**
     * Creates a new instance of <code>LoginFragment</code>
     *
     * @return new instance of fragment
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginActionListener = (OnLoginActionListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editEmail = findViewById(R.id.editEmail);
        editPassword = findViewById(R.id.editPassword);

        checkBoxRemember = findViewById(R.id.checkBoxRemember);
        checkBoxRemember.setOnCheckedChangeListener(this);

        // All three clickable views share one listener, and onClick tells them apart by view id.
        findViewById(R.id.buttonLogin).setOnClickListener(this);
        findViewById(R.id.buttonGoToSignUp).setOnClickListener(this);
        findViewById(R.id.textForgotPassword).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {
        // Any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.buttonLogin:
                onLogin();
                break;
            case R.id.textForgotPassword:
                onForgotPassword();
                break;
            case R.id.buttonGoToSignUp:
                onOpenSignUp();
                break;
        }
    }

    private void onLogin() {
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();

        // Validate email
        if (TextUtils.isEmpty(email)) {
            // An empty email stops here with a toast; no progress is shown and no request is sent.
            Toast.makeText(getActivity(), R.string.toast_empty_email, Toast.LENGTH_LONG).show();
            return;
        }

        // Validate password
        if (TextUtils.isEmpty(password)) {
            // Same check for the password, reached only once the email is present.
            Toast.makeText(getActivity(), R.string.toast_empty_password, Toast.LENGTH_LONG).show();
            return;
        }

        // Progress must be shown before the request, as onFinish hides it for every result code.
        showProgress(getString(R.string.progress_signing_in));
        // The result comes back in this fragment's onFinish.
        App.getInstance().getServerConnector().signIn(email, password, checkBoxRemember.isChecked(), this);
    }

    private void onOpenSignUp() {
        if (loginActionListener != null) {
            loginActionListener.onSignUpClick();
        }
    }

    private void onForgotPassword() {

        // Prepare EditText for reset
        final EditText view = (EditText) LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_reset_password, null);

        // The dialog layout's root must be an EditText, as the cast above requires; Cancel has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_title_reset_password)
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.button_dialog_reset_password,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is read when the button is pressed, and
                                // sendResetPassword rejects an empty value.
                                sendResetPassword(view.getText().toString());
                            }
                        })
                .show();

    }

    private void sendResetPassword(String email) {

        // With no email the request is not sent and the user gets the same toast as at login.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.toast_empty_email, Toast.LENGTH_LONG).show();
            return;
        }

        // This uses its own callback so a reset result never reaches this fragment's onFinish.
        // That would hide the progress and report a login. Only STATUS_SUCCESS shows a message;
        // other codes stay silent.
        App.getInstance().getServerConnector().resetPassword(email, new GambleServerConnector.ResultCallback() {
            @Override
            public void onFinish(int resultCode) {
                if (resultCode == GambleServerConnector.STATUS_SUCCESS) {
                    // The app's context, as the user may have left this screen by now.
                    Toast.makeText(App.getInstance(), R.string.toast_reset_password, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onFinish(int resultCode) {
        // Hidden first for every result, so a failed sign-in does not leave the progress on
        // screen.
        hideProgress();
        // Only STATUS_SUCCESS counts as success. On any other code the user stays on this screen.
        if (resultCode == GambleServerConnector.STATUS_SUCCESS) {
            // The listener is null before onAttach.
            if (loginActionListener != null) {
                loginActionListener.onLoginFinish();
            }
        }
    }

    @Override
    protected String getTitle() {
        // Screen title taken from a string resource.
        return getString(R.string.title_sign_in);
    }

    /**
     * Implemented by the host activity: onLoginFinish after a successful sign-in, onSignUpClick
     * from the sign-up button.
     */
    public interface OnLoginActionListener {
        void onLoginFinish();

        void onSignUpClick();
    }
}
