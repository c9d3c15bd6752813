package com.beldano.android.ui.filechooser;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import com.beldano.android.ui.DeferredHandler;

/**
 * Base of the app's dialogs: a DialogFragment that sends its results to a handler (message 254:
 * arg1 the request code, obj a Bundle). The flags may be set by subclasses up to onCreate.
 */
public class AppDialog extends DialogFragment {

	/**
	 * Receives the dialog's results.
	 */
	protected Handler handler;
	/**
	 * Cleared, Back and outside taps leave the dialog open.
	 */
	protected boolean cancelable = true;
	/**
	 * Whether the dialog is shown again after its activity is recreated; otherwise it is dropped.
	 */
	protected boolean persistent = true;
	/**
	 * Whether the dialog window is stretched to the screen width; dialogs that size themselves
	 * clear it.
	 */
	protected boolean applyStyle = true;

	public AppDialog setHandler(DeferredHandler handler) {
		this.handler = handler;
		return this;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!cancelable) setCancelable(false);
		if (savedInstanceState != null && !persistent) dismissAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (applyStyle && getDialog() != null && getDialog().getWindow() != null)
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
