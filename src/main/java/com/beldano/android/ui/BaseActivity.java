/*
 * Wires the activity lifecycle into a DialogDelegate so dialogs and broadcast toasts follow the
 * host's state. Create applies the language, resume registers the toast receiver, post-resume
 * replays queued dialog requests, and pause starts queueing again. Subclasses supply dialogs by
 * tag through createDialog and get results through onResultReceived, both reached from onMessage.
 */
package com.beldano.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.beldano.android.ui.filechooser.AppDialog;

/**
 * AppCompatActivity that delegates dialog/toast logic to {@link DialogDelegate}.
 */
public class BaseActivity extends AppCompatActivity implements ContextProvider, DialogHost, DialogShower, FragmentListener {

	/**
	 * Name passed to LocaleUtils on create and resume; empty to skip.
	 */
	public String getAppLanguage() { return ""; }

	/**
	 * Override this to let the child activity handle AppDialog callbacks
	 */
	protected void onResultReceived(int requestCode, Bundle resultData) { }

	@Override
	public DialogFragment createDialog(String tag, Bundle args) {
		return null;
	}

	@Override
	public FragmentManager getSupportFragmentManager() {
		return super.getSupportFragmentManager();
	}

	/**
	 * Built during field initialization, so isReceiverEnabled is read once, when the object is
	 * constructed; a later change in its result has no effect.
	 */
	protected final DialogDelegate delegate = new DialogDelegate(this, isReceiverEnabled());

	private boolean stopped = true;

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Removes a re-attached DialogFragment whose tag was asked to be dismissed while no
		// fragment with that tag could be found.
		delegate.removeDialogFragment(fragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		delegate.create(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		delegate.pause();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop() {
		stopped = true;
		super.onStop();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The delegate's paused flag is cleared only here, so dialogs requested before this point
		// stay queued until resume has completed.
		delegate.flushPending();
	}

	@Override
	protected void onResume() {
		super.onResume();
		delegate.resume();
	}

	protected boolean isReceiverEnabled() {
		return true;
	}

	protected void setBroadcastMask(int newMask) {
		delegate.setBroadcastMask(newMask);
	}

	@Override
	public void onFragmentPaused(Fragment fragment) {}

	protected void showDialogByTag(String tag, @Nullable Bundle args) {
		delegate.showDialogByTag(tag, args);
	}

	@Override
	public void showDialog(AppDialog dialog, String tag) {
		delegate.showOrQueueDialog(dialog, tag);
	}

	protected void showDialogByTagNoArgs(String tag) {
		delegate.showDialogByTag(tag, null);
	}

	protected void dismissByTag(String tag) {
		delegate.dismissByTag(tag);
	}

	@Override
	public void onMessage(Message msg) {
		// 254 carries the request code in arg1 and a result Bundle in obj. 255 carries a tag in
		// obj and dialog arguments in the data Bundle. Any other what value is ignored.
		switch (msg.what) {
			case 254: // dialog result
				onResultReceived(msg.arg1, (Bundle) msg.obj);
				break;
			case 255: // show dialog by tag
				showDialogByTag((String) msg.obj, msg.getData());
				break;
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	protected void suppressToasts() {
		delegate.suppressToasts();
	}
}
