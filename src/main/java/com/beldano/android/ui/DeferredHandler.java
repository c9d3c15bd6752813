package com.beldano.android.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * DeferredHandler, created for use in Activity<br>
 * <p>Supports the following features:<br>
 *    - holds only a weak reference to the target<br>
 *    - can run even when the target doesn't exist<br>
 *    - can queue messages while the target doesn't exist</p>
 *
 * <p>Algorithm:<br>
 *    - send messages to Handler<br>
 *    - when no target yet, simply queue messages<br>
 *    - as soon as the target is attached, pass all queued messages
 * </p>
 */
public class DeferredHandler extends Handler {
	
	/**
	 * Weak so that pending messages do not keep a finished target alive.
	 */
	private WeakReference<MessageTarget> delegateRef = null;
	private ConcurrentLinkedQueue<Message> pendingMessages = new ConcurrentLinkedQueue<>();
	private boolean queueing = true;

	/**
	 * Define this interface in the Activity where this DeferredHandler is used.<br>
	 * Pass instance to DeferredHandler.attach() to pass all pending messages.<br>
	 * Then receive messages directly in onMessage
	 */
	public interface MessageTarget {
		void onMessage(Message msg);
	}
	
	public void detach() {
		delegateRef = null;
	}
	
	public void attach(MessageTarget delegate) {
		delegateRef = new WeakReference<>(delegate);
		// Queued messages are delivered in arrival order before any new one.
		while (pendingMessages.size() > 0) {
			delegate.onMessage(pendingMessages.poll());
		}
	}

	public void setQueueing(boolean allowed) {
		queueing = allowed;
		// Turning queueing off drops everything already queued.
		if (!queueing) pendingMessages.clear();
	}

	@SuppressWarnings({"deprecation", "CheckResult"})
	@Override
	public void handleMessage(Message msg) {
		// While older messages wait, new ones queue behind them to keep order. With no target and
		// queueing off, the message is dropped.
		if (delegateRef != null && delegateRef.get() != null && (!queueing || pendingMessages.isEmpty())) {
			delegateRef.get().onMessage(msg);
		} else if (queueing) {
            // Copied because the Looper recycles msg once handleMessage returns.
            Message queuedMsg = new Message();
            queuedMsg.copyFrom(msg);
            pendingMessages.add(queuedMsg);
		}
	}
}
