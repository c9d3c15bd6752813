/*
 * Lets a host show dialogs and broadcast toasts across its lifecycle. The delegate starts paused.
 * While paused, tag-based requests and ready-made AppDialog instances wait in two separate queues,
 * and flushPending clears the flag and replays both in order. Hosts call create, then resume to
 * register the toast receiver, then flushPending, and call pause to unregister and start queueing
 * again. Dismiss requests for tags that are not present are remembered, so the fragment can be
 * removed when the manager re-attaches it.
 */
package com.beldano.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.beldano.android.ui.filechooser.AppDialog;
import com.beldano.android.util.LocaleUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shared dialog and toast handling for BaseActivity and BaseFragment.
 * Hosts implement {@link DialogHost} to provide the FragmentManager, context
 * and dialog creation.
 */
public class DialogDelegate {

	private final DialogHost host;
	private boolean paused = true;
	private ConcurrentLinkedQueue<PendingRequest> pendingRequests = new ConcurrentLinkedQueue<>();
	private ConcurrentLinkedQueue<PendingDialog> pendingDialogs = new ConcurrentLinkedQueue<>();
	private ArrayList<String> pendingDismissals = new ArrayList<>();
	private boolean toastsSuppressed = false;
	protected boolean allowDuplicateShow = false;
	private final boolean receiverEnabled;

	/**
	 * Bit mask of the broadcast types this host accepts. Example with mask 6: type 4 gives 4 & 6 =
	 * 4 and shows a toast. Type 1 gives 0 and is dropped unless the for-all flag is set. Type 0 is
	 * always shown.
	 */
	public int broadcastMask = 0;
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_broadcast")) {
				int type = intent.getIntExtra("key_broadcast_type", 0);
				boolean isForAll = intent.getBooleanExtra("key_broadcast_for_all", false);
				if (type == 0 || (type & broadcastMask) != 0 || isForAll) showToast(intent);
			}
		}
	};

	public DialogDelegate(DialogHost host, boolean receiverEnabled) {
		this.host = host;
		this.receiverEnabled = receiverEnabled;
	}

	private Context getHostContext() {
		return host.getContext();
	}

	public void create(Bundle savedInstanceState) {
		applyAppLanguage();
	}

	public void pause() {
		paused = true;
		if (receiverEnabled) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered, as on a pause with no earlier resume; that case is swallowed.
				getHostContext().unregisterReceiver(broadcastReceiver);
			} catch (IllegalArgumentException e) { }
		}
	}

	public void setBroadcastMask(int mask) {
		broadcastMask = mask;
	}

	protected void showDialog(DialogFragment dialog, String tag) {
		dialog.show(host.getSupportFragmentManager(), tag);
	}

	public void removeDialogFragment(Fragment fragment) {
		// Remove DialogFragment that was automatically re-attached
		if (pendingDismissals.contains(fragment.getTag())  && fragment instanceof DialogFragment) {
			host.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			pendingDismissals.remove(fragment.getTag());
		}
	}

	public void showOrQueueDialog(AppDialog dialogFragment, String tag) {
		if (paused) {
			pendingDialogs.add(new PendingDialog(dialogFragment, tag));
		} else if (host.getSupportFragmentManager().findFragmentByTag(tag) == null || allowDuplicateShow) {
			showDialog(dialogFragment, tag);
		}
	}

	protected void dismissDialog(String tag) {
		// With no fragment under the tag, the cast yields null and the call throws
		// NullPointerException. The tag is then recorded so removeDialogFragment can drop the
		// fragment once it is re-attached.
		try {
			((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).dismissAllowingStateLoss();
		} catch (NullPointerException ignored) {
			pendingDismissals.add(tag);
		}
	}

	public void showDialogByTag(String tag, Bundle args) {
		// A new show request cancels all remembered dismissals, so removeDialogFragment will not
		// remove the dialog that is about to be shown.
		pendingDismissals.clear();
		if (paused) {
			pendingRequests.add(new PendingRequest(tag, args));
		} else if (host.getSupportFragmentManager().findFragmentByTag(tag) == null || allowDuplicateShow) {
			showDialog(host.createDialog(tag, args), tag);
		}
	}

	public void dismissByTag(String tag) {
		dismissDialog(tag);
	}

	public void resume() {
		applyAppLanguage();
		if (receiverEnabled) {
			// RECEIVER_NOT_EXPORTED (API 33 on) takes the toasts from this app's own broadcasts only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				getHostContext().registerReceiver(broadcastReceiver, new IntentFilter("action_broadcast"), Context.RECEIVER_NOT_EXPORTED);
			else
				getHostContext().registerReceiver(broadcastReceiver, new IntentFilter("action_broadcast"));
		}
	}

	public void flushPending() {
		// Cleared first so the replayed showDialogByTag calls show the dialog instead of queueing
		// it again.
		paused = false;
		while (!pendingRequests.isEmpty()) {
			PendingRequest queued = pendingRequests.poll();
			showDialogByTag(queued.getTag(), queued.getArgs());
		}
		while(!pendingDialogs.isEmpty()) {
			PendingDialog pending = pendingDialogs.poll();
			// Queued AppDialog instances are shown directly, without the existing-tag check
			// applied in showOrQueueDialog.
			showDialog(pending.getDialog(), pending.getTag());
		}
	}

	private void showToast(Intent intent) {
		boolean isImportant = intent.getBooleanExtra("key_broadcast_important", false);
		// Important broadcasts get past suppressToasts; a missing text extra shows nothing.
		if (toastsSuppressed && !isImportant) return;
		boolean isLong = intent.getBooleanExtra("key_broadcast_long", false);
		String text = intent.getStringExtra("key_broadcast_text");
		if (text != null) Toast.makeText(getHostContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	protected void applyAppLanguage() {
		String language = host.getAppLanguage();
		// An empty language skips the locale update.
		if (!language.equals("")) LocaleUtils.setAppLocale(getHostContext(), language);
	}

	public void suppressToasts() {
		toastsSuppressed = true;
	}

	private class PendingDialog {
		private final AppDialog dialog;
		private final String tag;
		public PendingDialog(AppDialog dialog, String tag) {
			this.dialog = dialog;
			this.tag = tag;
		}
		public AppDialog getDialog() { return dialog; }
		public String getTag() { return tag; }
	}

	private class PendingRequest {
		private final String tag;
		private final Bundle args;
		public PendingRequest(String tag, Bundle args) {
			this.tag = tag;
			this.args = args;
		}
		public String getTag() { return tag; }
		public Bundle getArgs() { return args; }
	}
}
