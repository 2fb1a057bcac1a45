/*
 * Base for screens that set the action bar title on start and show a non-cancelable progress
 * dialog that survives recreation. showProgress and hideProgress share the dialog and its message.
 * onSaveInstanceState stores the message only while the dialog is showing, and onCreate shows it
 * again from that saved message. Subclasses must return a non-null title from getTitle, or onStart
 * throws.
 */
package com.sylavan.vpn.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

public abstract class BaseFragment extends Fragment {

	private static final String SAVED_STATE_PROGRESS_MSG = "progress_msg";

	private ProgressDialog progressDialog;
	private String progressMessage;

	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(@IdRes int id) {
		final View view = getView();
		return view == null ? null : (T) view.findViewById(id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			final String progressMsg = savedInstanceState.getString(SAVED_STATE_PROGRESS_MSG);
			if (progressMsg != null) {
				showProgress(progressMsg);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		final String title = getTitle();
		if (title == null) {
			throw new NullPointerException("getTitle() must return non null string");
		}
		// Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (progressDialog != null && progressMessage != null && progressDialog.isShowing()) {
			outState.putString(SAVED_STATE_PROGRESS_MSG, progressMessage);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the fragment.
		hideProgress();
	}

	protected abstract String getTitle();

	protected void showProgress(String message) {
		// Dismisses any current dialog first, so only one dialog is tracked at a time.
		hideProgress();
		progressMessage = message;
		// The final false makes it non-cancelable, so back cannot close it and only hideProgress
		// does. Clearing the dim flag keeps the screen behind it undimmed.
		progressDialog = ProgressDialog.show(getActivity(), "", message, false, false);
		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	protected void hideProgress() {
		if (progressDialog != null) {
			// Clearing the message stops onSaveInstanceState from saving it.
			progressMessage = null;
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
