/*
 * Lets a UI component talk to the app's core by handing Android Messages to the ApplicationEx
 * instance. It can send them as plain commands, as serialized Request objects, or as a
 * registration that carries a reply Messenger. The ContextProvider passed to attach is held
 * weakly. While that provider is gone or detached, attach(Request) queues requests, and
 * attachAndSend sends its own message first and then flushes that queue. Replies arrive through
 * replyMessenger on this handler, where handleMessage moves any string payload into msg.obj before
 * the superclass sees it.
 */
package com.beldano.android.chessplanet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.beldano.android.ui.ContextProvider;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.protocol.command.Request;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CoreClient extends DeferredHandler {
	/**
	 * A null reference and a cleared one both mean detached, and every send path checks both
	 * before it uses the provider.
	 */
	private WeakReference<ContextProvider> targetRef;
	private Messenger replyMessenger;
	private ConcurrentLinkedQueue<Request> pendingRequests;
	
	@Override
	public void detach() {
		// Cleared before super.detach, so from here on sendCommand drops commands and
		// attach(Request) queues them.
		targetRef = null;
		super.detach();
	}
	
	public static BroadcastReceiver registerStopReceiver(final Activity activity) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				activity.finish();
			}
		};
		
		// RECEIVER_NOT_EXPORTED (API 33 on): only this app's own core can close its screens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			activity.registerReceiver(receiver, new IntentFilter("cast_core_stopped"), Context.RECEIVER_NOT_EXPORTED);
		else
			activity.registerReceiver(receiver, new IntentFilter("cast_core_stopped"));
		// Sent only after registerReceiver, so the receiver is already in place for any stop
		// broadcast that follows this message.
		sendToCore(activity, Message.obtain(null, 12));
		
		return receiver;
	}
	
	public CoreClient() {
		super();
		targetRef = null;
		replyMessenger = new Messenger(this);
		pendingRequests = new ConcurrentLinkedQueue<Request>();
	}
	
	public void clearPending(int _id, ContextProvider parent) {
		pendingRequests.clear();
	}
	
	public void attach(ContextProvider parent) {
		targetRef = new WeakReference<ContextProvider>(parent);		
		super.attach(parent);		
	}
	
	private static ApplicationEx getApp(Context context) {
		// Throws ClassCastException unless the manifest's application class is ApplicationEx.
		return (ApplicationEx) context.getApplicationContext();
	}
	
	public static boolean sendToCore(Context context, Message msg) {
		return getApp(context).sendMessage(msg); 
	}

	public static boolean sendRequest(Context context, Request rq) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("parcel_guirequest", rq);
		Message msg = Message.obtain(null, 2);
		msg.setData(bundle);
		
		return sendToCore(context, msg);
	}
	
	public void sendCommand(int commandId) {
		if (targetRef != null && targetRef.get() != null) {
			sendCommandTo(targetRef.get().getContext(), commandId);
		}
	}
	
	public void sendCommandTo(Context context, int commandId) {
		Message msg = Message.obtain(null, 1);
		msg.arg1 = commandId;
		sendToCore(context, msg);
		// Every command detaches this client, so later sendCommand calls do nothing until attach
		// runs again.
		detach();
	}
	
	// Sends the request right away if attached, otherwise queues it until the next attach
	public boolean attach(Request rq) {
		if (targetRef != null && targetRef.get() != null) {
			return sendRequest(targetRef.get().getContext(), rq);
		} else {
			pendingRequests.add(rq);
			return false;
		}	
	}
	
	public void attachAndSend(int commandId, ContextProvider parent) {
		attach(parent);		
		Message msg = Message.obtain(null, 0);
		msg.arg1 = commandId;
		msg.replyTo = replyMessenger;
		sendToCore(targetRef.get().getContext(), msg);
		// Runs after the type-0 message, so queued requests reach the core behind it in queue
		// order; while the provider is alive each polled request is sent, not queued again.
		while (!pendingRequests.isEmpty()) {
			attach(pendingRequests.poll());
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.getData().containsKey("parcel_string")) {
			msg.obj = msg.getData().getString("parcel_string");
		}
		super.handleMessage(msg);
	}
	
}
