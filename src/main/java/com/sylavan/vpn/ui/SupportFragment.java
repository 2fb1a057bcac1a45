/*
 * Shows a support form and sends its message through the server connector with this fragment as
 * the result callback. A sender email is required only when no account is signed in, and the email
 * field is shown only in that case. When the result arrives, the progress dialog closes and a
 * toast is shown; on success the host activity is also notified. The host must implement
 * OnSupportRequestSentListener, since onAttach casts to it.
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

public class SupportFragment extends BaseFragment
    implements View.OnClickListener, GambleServerConnector.ResultCallback
{
    private OnSupportRequestSentListener listener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement the listener.
        listener = (OnSupportRequestSentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        findViewById(R.id.buttonSubmit).setOnClickListener(this);

        if (App.getInstance().getServerConnector().getAuthMeta() == null) {
            findViewById(R.id.editEmail).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that a result arriving after detach does not call into an old activity.
        listener = null;
    }

    @Override
    public void onClick(View v)
    {
        onSupportSubmitClicked();
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.title_support);
    }

    private void onSupportSubmitClicked()
    {
        EditText messageField = findViewById(R.id.editTextMessage);
        EditText addressField = findViewById(R.id.editEmail);
        String senderAddress = null;

        // A typed address is always sent. With the field empty, a signed-in user sends null as the
        // address, while a guest gets a toast and nothing is sent.
        if (!TextUtils.isEmpty(addressField.getText())) {
            senderAddress = addressField.getText().toString();
        } else if (App.getInstance().getServerConnector().getAuthMeta() == null) {
            Toast.makeText(getActivity(), R.string.toast_empty_email,
                    Toast.LENGTH_LONG).show();
            return;
        }

        showProgress(getString(R.string.progress_support));
        App.getInstance()
           .getServerConnector()
           .submitSupportMessage(senderAddress, messageField.getText().toString(), this);
    }

    @Override
    public void onFinish(int code)
    {
        // The dialog closes before the activity check, so it is dismissed even when the fragment
        // has been detached.
        hideProgress();

        if (getActivity() != null) {
            // Only success and fail codes produce feedback. Any other code just closes the dialog.
            if (code == GambleServerConnector.STATUS_SUCCESS) {
                notifyListener();
                Toast.makeText(getActivity(), R.string.toast_support_request_succeeded,
                        Toast.LENGTH_LONG).show();
            } else if (code == GambleServerConnector.STATUS_FAIL) {
                Toast.makeText(getActivity(), R.string.toast_support_request_failed,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void notifyListener()
    {
        if (listener != null) {
            listener.onSupportRequestSent();
        }
    }

    public interface OnSupportRequestSentListener {
        void onSupportRequestSent();
    }
}
