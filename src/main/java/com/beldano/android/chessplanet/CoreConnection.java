/*
 * Sits between the app's clients and the Connector service. It starts and binds the service,
 * forwards client messages over serviceMessenger, and passes the service's replies back out.
 * handleCoreMessage is the single entry point. Routed replies (type 4) are unmarshalled and given
 * to a ParcelSender per client id, or to CoreAccess when the id is -17, and types 34, 35 and 36
 * rebuild one message that the service sent in chunks. serviceBound and serviceMessenger are set
 * and cleared by the ServiceConnection callbacks and read by every forwarding path. onLogon sends
 * its data at once when bound; otherwise it starts the service, and onServiceConnected sends the
 * data after registering the handler.
 */
package com.beldano.android.chessplanet;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.beldano.android.chessplanet.core.CoreAccess;
import com.beldano.android.chessplanet.ui.ChessRingtonePreference;
import com.beldano.android.ui.preference.CustomRingtonePreference;
import com.beldano.android.util.MessageParcels;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.ProxyOptions;

import java.util.Hashtable;
import java.util.Map;

public class CoreConnection implements CoreAccess.CoreListener {
	/**
	 * Keyed by client id. registerClient and routeMessage create entries on demand, and this class
	 * never removes them; releaseClient only disconnects one.
	 */
	private final Map<Integer, ParcelSender> clients;
	private final Context context;
	private final CoreAccess coreAccess;
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleCoreMessage(msg);
		}
	};

	/**
	 * handlerMessenger is handed to the service at registration and to each ParcelSender.
	 * clientMessenger is the replyTo of the latest split start and receives the reassembled
	 * message.
	 */
	private Messenger handlerMessenger, clientMessenger;
	private Messenger serviceMessenger = null;
	private GameSnapshot logonData = null;
	private ProxyOptions proxyData = null;
	private boolean serviceBound = false;
	/**
	 * Set by onLogon when unbound and never reset here. It makes each later onServiceConnected
	 * resend the logon, and it stops message type 32 from broadcasting the stop intent.
	 */
	private boolean startRequested = false;
	/**
	 * splitOffset is the next write position in splitBuffer. A non-null splitBuffer means a
	 * chunked message is still being reassembled.
	 */
	private int splitOffset = 0, splitArg;
	private byte[] splitBuffer;
	
	public CoreConnection(Context context) {
		this.clients = new Hashtable<Integer, ParcelSender>();
		this.handlerMessenger = new Messenger(handler);
		this.context = context;
		this.coreAccess = new CoreAccess(context, this);
		// Ringtone defaults are written only when Connector is not already running inside this
		// process.
		if (!isServiceRunningInProcess()) {
			initRingtones();
		}
		// When the service runs elsewhere, binding now gives this instance a serviceMessenger.
		// Otherwise binding waits until onLogon starts the service.
		if (isServiceRunningOtherProcess()) {
			bindService();
		}
	}
	
	private void initRingtones() {
		// The flag makes the defaults apply once, so later user choices are not overwritten.
		if (!AppSettings.isRingtoneFlagRegistered(context)) {
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_game_started_key), 
					ChessRingtonePreference.getResourceUri(context, R.raw.btn1));
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_my_move_key), 
				ChessRingtonePreference.getResourceUri(context, R.raw.btn2));
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_opp_move_key), 
				ChessRingtonePreference.getResourceUri(context, R.raw.btn3));
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_draw_key), 
				ChessRingtonePreference.getResourceUri(context, R.raw.btn4));
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_observer_game_started_key), 
				ChessRingtonePreference.getResourceUri(context, R.raw.btn1));
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_observer_move_made_key), 
				ChessRingtonePreference.getResourceUri(context, R.raw.btn2));
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_observer_game_ended_key), 
				ChessRingtonePreference.getResourceUri(context, R.raw.btn4));
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_per_chal_key), 
				CustomRingtonePreference.getDefaultSoundUri());
			AppSettings.putString(context, context.getString(R.string.pref_ringtones_game_chat_key), 
				CustomRingtonePreference.getDefaultSoundUri());
			AppSettings.setRingtoneFlagRegistered(context, true);
		}
	}
	
	private void startService() {
		Intent serviceIntent = new Intent(context, Connector.class);
		// The service is started before it is bound, so it keeps running after disconnect unbinds
		// it.
		context.startService(serviceIntent);
		bindService();
	}
	
	private void disconnect() {
		if (serviceBound) {
			// Message type 11 goes out while the messenger is still valid, before the binding is
			// dropped.
			Message msg = Message.obtain(null, 11);
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			context.unbindService(connection);
			serviceBound = false;
			serviceMessenger = null;
		}
	}
	
	private void bindService() {
        Intent serviceIntent = new Intent(context, Connector.class);
        // BIND_AUTO_CREATE creates the service if needed. The result arrives later through the
        // connection callbacks, not from this call.
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}
	
    private void registerWithService() {
    	Message msg = Message.obtain(null, 9);
    	msg.replyTo = handlerMessenger;
    	try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
        	serviceMessenger = new Messenger(binder);
        	serviceBound = true;
        	// Registration comes first, so the service already has the reply messenger when the
        	// logon arrives.
        	registerWithService();
        	if (startRequested) {
        		sendLogon();
        	}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
        	serviceBound = false;
        	serviceMessenger = null;
        	// Losing the service broadcasts the stop intent, which finishes every activity set up
        	// through CoreClient.registerStopReceiver.
        	context.sendBroadcast(new Intent("cast_core_stopped"));
		}
	};
	
	private void sendLogon() {
		Bundle bundle = new Bundle();
		Message msg = Message.obtain(null, 10);
		bundle.putSerializable("logon_data", logonData);
		bundle.putSerializable("proxy_data", proxyData);
		msg.setData(bundle);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isServiceRunningOtherProcess() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    // Matches Connector by class name and uses the pid to tell a copy in another process
		    // from one in this process.
		    if (service.pid != android.os.Process.myPid()
		    		&& Connector.class.getName().equals(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}
	
	private boolean isServiceRunningInProcess() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (service.pid == android.os.Process.myPid()
		    		&& Connector.class.getName().equals(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}

	public CoreAccess getCoreAccess() {
		return coreAccess;
	}
	
	public void releaseClient(int _clientId) {
		if (clients.containsKey(_clientId)) {
			clients.get(_clientId).disconnect();
		}
	}

	// Begins reassembling a message that the service sends in several chunks
	protected void startSplit(Bundle data) {
		if (splitBuffer != null) {
			// Only one chunked message can be in flight; a second start before finishSplit throws.
			throw new RuntimeException("Trying to send splitted message before another splitted message is finished, arg1 = " 
					+ data.getInt("parcel_arg1"));
		} else {
			splitArg = data.getInt("parcel_arg1");
			// The whole buffer is sized up front from the announced total length, and appendSplit
			// fills it in order.
			splitBuffer = new byte[data.getInt("parcel_data_length")];
			splitOffset = 0;
		}
	}
	
	protected void handleCoreMessage(Message msg) {
		switch (msg.what) {
		case 0: 
			// When isSpecialResult accepts arg1, it is used as a client id to register. Any other
			// message is copied to the service unchanged.
			if (ServerCodes.ResultCodes.isSpecialResult(msg.arg1)) {
				registerClient(msg.replyTo, msg.arg1);
			} else {
				if (serviceMessenger != null) {
					try {
						// Copied with Message.obtain because the looper recycles the received
						// message once handleMessage returns.
						serviceMessenger.send(Message.obtain(msg));
					} catch (RemoteException e) {
						e.printStackTrace();
					}					
				}
			}
			break;
		case 1:
			if (ServerCodes.ResultCodes.isSpecialResult(msg.arg1)) {
				releaseClient(msg.arg1);
			} else {
				if (serviceMessenger != null) {
					try {
						serviceMessenger.send(Message.obtain(msg));
					} catch (RemoteException e) {
						e.printStackTrace();
					}					
				}
			}						
			break;					
		case 2:
			try {
				// Type 2 is dropped without notice while unbound. Unlike types 0 and 1, it tests
				// serviceBound rather than a null messenger.
				if (serviceBound) {
					serviceMessenger.send(Message.obtain(msg));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			routeMessage(msg);
			break;
		case 7:
			onLogon((GameSnapshot)msg.getData().getSerializable("logon_data"), 
					(ProxyOptions)msg.getData().getSerializable("net_options"));
			break;
		case 12:
			if (!serviceBound) {
				context.sendBroadcast(new Intent("cast_core_stopped"));
			} else {
				try {
					serviceMessenger.send(Message.obtain(null, 14));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			break;
		case 32:
			// arg1 of 1 suppresses the broadcast. Otherwise the stop intent is sent only if no
			// logon has been requested.
			boolean silence = msg.arg1 == 1;
			if (!silence) {
				if (!startRequested) {
					context.sendBroadcast(new Intent("cast_core_stopped"));
				}
			}
			break;
		case 33:
			onLogout();
			break;
		case 34:
			// The sender of the start message is remembered as the recipient of the reassembled
			// message.
			clientMessenger = msg.replyTo;
			startSplit(msg.getData());
			break;
		case 35:
			appendSplit(msg.getData());
			break;
		case 36:
			finishSplit();			
			break;
		default: 
			// Any message type not listed above throws and so ends the handler thread.
			throw new RuntimeException("Message with unknown type in core! What = " + msg.what);
		}
	}
	
	public void registerClient(Messenger clientMessenger, int _clientId) {
		if (!clients.containsKey(_clientId)) {
			// One sender is kept per id and reconnected to the newest client messenger on each
			// registration.
			clients.put(_clientId, new ParcelSender(_clientId, handlerMessenger));
		}
		clients.get(_clientId).connect(clientMessenger);
	}

	@Override
	public void onLogon(GameSnapshot params, ProxyOptions proxyOptions) {
		logonData = params;
		proxyData = proxyOptions;
		if (serviceBound) {
			sendLogon();
		} else {
			startRequested = true;
			startService();
		}			
	}

	protected void finishSplit() {
		if (splitBuffer != null) {
			// splitBuffer is reset even when sending fails or there is no recipient, so the next
			// start can proceed.
			Message msg = MessageParcels.unmarshall(splitBuffer, Message.CREATOR);
			try {
				if (clientMessenger != null) clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			splitBuffer = null;
		}
	}

	protected void appendSplit(Bundle data) {
		if (splitBuffer != null) {
			int length = data.getInt("parcel_data_length");
			// Each chunk is copied at the current offset. For example, a 10-byte message sent as 6
			// and 4 bytes lands at offsets 0 and 6, ending at 10. Chunks that arrive with no split
			// in progress are ignored.
			System.arraycopy(data.getByteArray("parcel_data"), 0, splitBuffer, splitOffset, length);
			splitOffset += length; 
		}
	}
	
	protected void routeMessage(Message msg) {
		byte[] data = msg.getData().getByteArray("parcel_data");
		int clientId = msg.arg1;
		// An arg2 of 1 tells the ParcelSender to queue the parcel when it cannot be delivered.
		boolean alwaysQueue = msg.arg2 == 1;

		Message coreMsg = MessageParcels.unmarshall(data, Message.CREATOR);
		// The id -17 sends the message to coreAccess. Any other id gets a ParcelSender, created on
		// first use.
		if (clientId == -17) {
			coreAccess.handleMessage(coreMsg);
		} else {
			if (!clients.containsKey(clientId)) {
				clients.put(clientId, new ParcelSender(clientId, handlerMessenger));
			}
			
			ParcelSender sender = clients.get(clientId);
			sender.sendOrQueue(coreMsg, alwaysQueue);
		}
	}
	
	@Override
	public void onLogout() {
		// Unbinds first, then resets ObjectCache, then broadcasts, so listeners that react to the
		// stop broadcast see a connection that is already closed.
		disconnect();
		ObjectCache.reset();
		context.sendBroadcast(new Intent("cast_core_stopped"));
	}	
}
