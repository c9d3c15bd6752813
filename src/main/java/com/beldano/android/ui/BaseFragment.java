package com.beldano.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldano.android.ui.filechooser.AppDialog;

/**
 * Fragment that delegates dialog/toast logic to {@link DialogDelegate}.
 */
abstract public class BaseFragment extends Fragment implements ContextProvider, DialogHost, DialogShower {

	/**
	 * @return LayoutRes inflated in onCreateView() and reloadLayout()
	 */
	abstract protected int getLayoutId();
	/**
	 * Called with the freshly inflated layout.
	 * @param v View returned by inflating layout
	 * @param savedInstanceState - Bundle with saved instance state
	 */
	protected void onLayoutReady(View v, Bundle savedInstanceState) {}
	/**
	 * Swaps in a freshly inflated layout in place. State saved from the old views reaches
	 * onLayoutReady before the new content is attached. Does nothing without an activity or view,
	 * and the root view must be a ViewGroup.
	 */
	protected void reloadLayout() {
		if (getActivity() == null || getView() == null) return;
		Bundle stateToSave = new Bundle();
		onSaveInstanceState(stateToSave);
		ViewGroup whereToInsert = (ViewGroup) getView();
		// mContainer only supplies layout params; false keeps the new view unattached to it.
		View newContent = getActivity().getLayoutInflater().inflate(getLayoutId(), mContainer, false);
		whereToInsert.removeAllViews();
		onLayoutReady(newContent, stateToSave);
		whereToInsert.addView(newContent);
	}

	/**
	 * Name passed to LocaleUtils on create and resume; empty to skip.
	 */
	public String getAppLanguage() { return ""; }

	protected void onResultReceived(int requestCode, Bundle resultData) {}
	@Override
	public DialogFragment createDialog(String tag, Bundle args) {
		return null;
	}

	@Override
	public FragmentManager getSupportFragmentManager() {
		// Dialogs go on the manager that holds this fragment, not on a child manager.
		return getFragmentManager();
	}

	/**
	 * In case we don't want to receive broadcasts, this method should be overridden to return false
	 */
	protected boolean isReceiverEnabled() {
		return true;
	}
	protected FragmentListener mListener;
	protected ViewGroup mContainer;
	/**
	 * Built during construction, so isReceiverEnabled overrides must not rely on subclass fields.
	 */
	protected final DialogDelegate delegate = new DialogDelegate(this, isReceiverEnabled());

	@Override
	public void onAttach(Context context) {
		// Only hosts implementing FragmentListener get pause callbacks.
		if (context instanceof FragmentListener) {
			mListener = (FragmentListener) context;
		}
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContainer = container;
		View mView = inflater.inflate(getLayoutId(), mContainer, false);
		onLayoutReady(mView, savedInstanceState);
		return mView;
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		delegate.pause();
		if (mListener != null) {
			mListener.onFragmentPaused(this);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		delegate.resume();
		// Unlike BaseActivity, the fragment flushes queued dialogs directly in onResume.
		delegate.flushPending();
	}

	protected void showDialogByTag(String tag, @Nullable Bundle arguments) {
		delegate.showDialogByTag(tag, arguments);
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
		// Null before attach and after detach.
		return getActivity();
	}
}
