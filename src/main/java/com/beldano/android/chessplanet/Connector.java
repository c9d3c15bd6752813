/*
 * Service that keeps one game server connection and relays traffic between it and bound clients.
 * Clients send Messages to the Messenger handler, whose what code selects connect, status query,
 * client attach or detach, reply messenger registration, shutdown or forwarding to the session. On
 * the server side onConnected sends the connect request, onStatus sends the guest, register,
 * reminder or login request, and onNotice stores the confirmed logon and creates the
 * ServerEventRelay that then receives parsed server events. Outgoing messages pass through
 * postFlagged, either to the reply messenger as a serialized parcel or to a per-client
 * ParcelSender; failed sends to the reply messenger are queued and replayed when code 9 registers
 * a new messenger.
 */
package com.beldano.android.chessplanet;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.beldano.android.Analytics;
import com.beldano.android.util.LocaleUtils;
import com.beldano.android.util.MessageParcels;
import com.beldano.net.ProtocolListener;
import com.beldano.net.SocketConnection;
import com.beldano.net.XmlMessages;
import com.beldano.c.connection.ConnectionListener;
import com.beldano.c.connection.GameConnection;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.ProxyOptions;
import com.beldano.net.model.ServerAddress;
import com.beldano.net.xml.ServerMessageParser;
import com.htc.htc600.htc600for4pda.DeviceID;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connector handles the server connection lifecycle and relays messages between the server
 * and its bound clients, queuing messages that could not be delivered.
 */
public class Connector extends Service implements ServerEventRelay.ConnectionHandler, ProtocolListener, ConnectionListener {

    /**
     * Id of the latest start command; shutdown passes it to stopSelf.
     */
    private int startId;
    /**
     * Set by onStatus, cleared by onCode and onDisconnected, and reported as arg1 (1 or 0) in
     * status message 32.
     */
    private boolean connected = false;
    /**
     * Guards connect, cancelConnection, the logon update in onNotice and the socketClosed flag in
     * onCode.
     */
    private Object lock = new Object();
    /**
     * True only while cancelConnection runs; onDisconnected checks it so a close caused by stop()
     * is not reported as a socket loss.
     */
    private boolean cancelling = false;
    /**
     * Set by onCode so a following onDisconnected does not report the same close again; connect
     * and cancelConnection reset it.
     */
    private boolean socketClosed = false;
    
    public GameConnection connection;
    public ServerEventRelay session;
    public GameSnapshot logonData = null;
    public ProxyOptions proxyData = null;
    public final ServerMessageParser eventDispatcher = new ServerMessageParser(this);

    /**
     * Keyed by client id; entries are created on demand by attachClient and postFlagged and are
     * never removed, since closeClient only disconnects them.
     */
    private final Map<Integer, ParcelSender> clientSessions = new Hashtable<Integer, ParcelSender>();
    /**
     * Copies of messages whose send to replyMessenger failed, replayed when a new reply messenger
     * arrives with code 9.
     */
    private final ConcurrentLinkedQueue<Message> pendingMessages = new ConcurrentLinkedQueue<Message>();
    private Messenger replyMessenger;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    // Keys match the ones sendLogonMessage uses, so a logon bundle can travel both
                    // ways.
                    GameSnapshot options = (GameSnapshot) msg.getData().getSerializable("logon_data");
                    ProxyOptions proxyOptions = (ProxyOptions) msg.getData().getSerializable("proxy_data");
                    connect(options, proxyOptions);
                    break;
                case 14:
                    // report connection status
                    trySend(Message.obtain(null, 32, connected ? 1 : 0, 0), true);
                    break;
                case 0:
                    // arg1 carries the client id, replyTo the client's messenger.
                    attachClient(msg.replyTo, msg.arg1);
                    break;
                case 9:
                    // Stored before the replay so the replay goes to the new messenger. The loop
                    // runs at most as many times as there were queued messages at the start, so
                    // messages re-queued by a failed send are not retried again in this pass and
                    // the loop cannot run forever.
                    replyMessenger = msg.replyTo;
                    // repeat operations if they failed temporarily
                    for (int n = pendingMessages.size(); n > 0 && !pendingMessages.isEmpty(); n--)
                        trySend(pendingMessages.poll(), true);
                    // pass the new reply messenger to all clients
                    for (ParcelSender sn : clientSessions.values())
                        sn.setMessenger(replyMessenger);
                    // report connection status
                    trySend(Message.obtain(null, 32, connected ? 1 : 0, 0), true);
                    break;
                case 11:
                    shutdown();
                    break;
                case 1:
                    closeClient(msg.arg1);
                    break;
                case 2:
                    // Messages arriving before onNotice or after a cancel are dropped, since there
                    // is no session then.
                    dispatchToSession(msg);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Its binder is what onBind hands to clients, so every bound client talks to messageHandler.
     */
    private Messenger messenger = new Messenger(messageHandler);


    /**
     * Reapplies the stored language to the application context on each start command.
     */
    private void refreshSettings(Intent intent) {
        // The settings live in this process's default preferences, read fresh on each use.
        AppSettings.getPreferences(getApplicationContext());
        LocaleUtils.setAppLocale(getApplicationContext(), AppSettings.getLanguage(this));
    }

    /**
     * When already connected, the current logon data is sent again (code 0) and own info is
     * requested instead of opening a second connection. Otherwise the flags are reset, the logon
     * data is copied, and the proxy data is replaced only when new options are given, so an
     * earlier proxy stays in use.
     */
    private void connect(GameSnapshot options, ProxyOptions proxyOptions) {
        synchronized (lock) {
            if (connected) {
                // already connected: report current logon data again
                if (session != null) {
                    sendLogonMessage(0, logonData);
                    session.requestOwnInfo(-17);
                }
            } else {
                cancelling = false;
                socketClosed = false;
                logonData = new GameSnapshot(options);
                if (proxyOptions != null)
                    proxyData = new ProxyOptions(proxyOptions);
                connection = new GameConnection(this, new SocketConnection(proxyData), new ServerAddress(AppSettings.getServerHost(this), AppSettings.getServerPort(this), 10000));
                // The thread works on this local reference, so a later cancel that nulls or
                // replaces the field does not change which connection it starts.
                final GameConnection started = connection;
                // reconnect runs on its own thread so the network work does not block the handler
                // that processes client messages.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel that ran first has stopped the connection: it stays closed.
                        if (!started.isStopped())
                            started.reconnect();
                    }
                }).start();
            }
        }
    }

    /**
     * The cancelling flag makes a nested or repeated call a no-op. A graceful cancel first sends
     * the disconnect message and waits 100 ms so it can go out before stop(). Session and
     * connection are then cleared, so the next connect builds new ones.
     */
    private void cancelConnection(boolean graceful) {
        synchronized (lock) {
            if (!cancelling) {
                cancelling = true;
                if (connection != null && !connection.isStopped()) {
                    if (graceful) {
                        transmit(XmlMessages.disconnect());
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    connection.stop();
                }
                if (session != null)
                    session.dispose();
                session = null;
                connection = null;
                cancelling = false;
                socketClosed = false;

                Analytics.log("gdm", "cancel");
            }
        }
    }

    /**
     * Returns true only when replyMessenger accepted the message. A DeadObjectException, meaning
     * the receiving side is gone, is not printed; with enqueue set, a copy of the failed message
     * is queued for replay on the next code 9, so the caller's Message object is not kept.
     */
    private boolean trySend(Message msg, boolean enqueue) {
        boolean result = false;
        try {
            replyMessenger.send(msg);
            result = true;
        } catch (RemoteException e) {
            if (!(e instanceof DeadObjectException)) e.printStackTrace();

            if (enqueue) {
                // keep a copy to resend when a client attaches again
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                pendingMessages.add(msgCopy);
            }
        }
        return result;
    }

    /**
     * Formats the hardware address as upper-case hex pairs joined by colons, e.g. bytes 0x0A, 0xFF
     * give "0A:FF" (a negative byte formats as its unsigned value). A null name takes the first
     * interface. An empty string comes back when the first matching interface has no address, when
     * no interface matches, or on any exception.
     */
    public static String getMacAddress(String interfaceName) {
        String address = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception e) {}
        return address;
    }

    /**
     * stopSelf(startId) stops the service only if no newer start command has arrived since.
     */
    private void shutdown() {
        cancelConnection(true);
        stopSelf(startId);
    }

    /**
     * Maps protocol state 5 to 1 and 16 to 8; any other state gives 0.
     */
    private int toStatusCode(int protocolState) {
        int code = 0;
        switch (protocolState) {
            case 5:
                code = 1;
                break;
            case 16:
                code = 8;
                break;
        }
        return code;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        refreshSettings(intent);
        this.startId = startId;
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return messenger.getBinder();
    }

    /**
     * Reports a close carrying a reason code: status 9 with that code, then message 33, then
     * connected is cleared.
     */
    @Override
    public void onCode(int reasonCode) {
        synchronized (lock) {
            // Set under lock so onDisconnected skips its own report for this close.
            socketClosed = true;
        }
        sendCommand(9, reasonCode, true);
        trySend(Message.obtain(null, 33), true);
        connected = false;
        Analytics.log("gdm", "disconnected");
    }

    @Override
    public void onMessage(String message) {
        eventDispatcher.parse(message);
    }

    @Override
    public void onMessage2(String message) {
        // Sends the logon data with code 1, then a login request built from the stored key and
        // value.
        sendLogonMessage(1, logonData);
        transmit(XmlMessages.login(logonData.key, logonData.value));
    }

    @Override
    public void onCount(int messagesCount) {
        // Forwarded to clients as command 8 with the count in arg1.
        sendCommand(8, messagesCount, true);
    }

    @Override
    public void transmit(String data) {
        // Data is dropped while there is no connection, e.g. after a cancel.
        if (connection != null)
            connection.send(data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.setAppLocale(getApplicationContext(), AppSettings.getLanguage(this));
    }

    protected String getLanguageCode() {
        // Lower-cased with Locale.US so the comparison does not depend on the device locale; "ru"
        // in any case gives "RUS", anything else "ENG".
        return AppSettings.getLanguage(this).toLowerCase(Locale.US).equals("ru") ? "RUS" : "ENG";
    }

    protected String getLocalAddress() {
        // Tries wlan0 first and falls back to eth0; the result is empty if neither has an address.
        String id = getMacAddress("wlan0");
        if (id.equals(""))
            id = getMacAddress("eth0");
        return id;
    }

    protected long getDeviceNumber() {
        long id = 0;
        try {
            getContentResolver();
            // The id is parsed as hexadecimal, e.g. "1A" gives 26; a value that is not hex or does
            // not fit in a long leaves 0.
            id = Long.parseLong(DeviceID.DevicecID(), 16);
        } catch (NumberFormatException ex) {
        }
        return id;
    }

    /**
     * Store confirmed logon data, report it to clients and start the server session
     *
     * @param displayKey name stored in the logon data
     * @param assignedId value stored in the logon data
     */
    @Override
    public void onNotice(String displayKey, int assignedId) {
        // The logon update is applied only while the connection is live: the assigned id goes into
        // rank and the display key into key before the logon data is reported with code 0. The
        // session created afterwards becomes the parser's listener, so later server messages go to
        // it.
        synchronized (lock) {
            if (connection != null && !connection.isStopped()) {
                trySend(Message.obtain(null, 32, connected ? 1 : 0, 0), true);
                logonData.rank = assignedId;
                logonData.key = displayKey;
                sendLogonMessage(0, logonData);
            }
        }
        session = new ServerEventRelay(this, this, logonData);
        eventDispatcher.setListener(session);
        Analytics.log("gdm", "loginok");
    }

    /**
     * Report socket state changes to clients
     */
    @Override
    public void onState(int protocolState) {
        // State 0 is reported as command 71; any other state as command 9 with the mapped status
        // code.
        if (protocolState != 0)
            sendCommand(9, toStatusCode(protocolState), true);
        else
            sendCommand(71, 0, true);
    }

    /**
     * Report that the socket was closed and release the connection, unless it is already being cancelled
     */
    @Override
    public void onDisconnected(int reason) {
        // Skipped while a cancel is running or after onCode has already reported this close.
        // Reason 1 maps to 256, 4 to 259, 6 to 257 and 7 to 258, anything else to 0; e.g. reason 4
        // sends 33, cancels without the disconnect message, then reports status 9 with 259.
        if (!cancelling && !socketClosed) {
            int code;
            switch (reason) {
                case 1:
                    code = 256;
                    break;
                case 4:
                    code = 259;
                    break;
                case 6:
                    code = 257;
                    break;
                case 7:
                    code = 258;
                    break;
                default:
                    code = 0;
                    break;
            }
            trySend(Message.obtain(null, 33), true);
            cancelConnection(false);
            connected = false;
            sendCommand(9, code, true);
            Analytics.log("gdm", "socketclosed");
        }
    }

    /**
     * Send the connect request after the socket is opened
     */
    @Override
    public void onConnected() {
        // The connect request carries the language code, the local hardware address and the device
        // number along with the fixed values 102 and 4.
        transmit(XmlMessages.connect(102, 4, getLanguageCode(), getLocalAddress(), getDeviceNumber()));
        Analytics.log("gdm", "socketopened");
    }

    /**
     * Mark the connection as established and send the login request matching the available logon data
     */
    @Override
    public void onStatus(int code) {
        Analytics.log("gdm", "connected");
        // Set before the login request goes out, so a status query from then on reports connected.
        connected = true;
        // Login form depends on the logon data. No key means a guest, a note (e-mail) registers,
        // and no value asks for a password reminder. This needs logonData to be set by connect.
        if (logonData.key == null)
            transmit(XmlMessages.guest());
        else if (logonData.note != null)
            transmit(XmlMessages.register(logonData.key, logonData.value, logonData.note));
        else if (logonData.value == null)
            transmit(XmlMessages.sendPassword(logonData.key));
        else
            transmit(XmlMessages.login(logonData.key, logonData.value));
    }

    @Override
    public void onTimeout() {
        // Sent as a broadcast rather than through the messengers, so it reaches any receiver
        // registered for "action_broadcast".
        Intent intent = new Intent("action_broadcast");
        intent.putExtra("key_broadcast_type", 4095);
        intent.putExtra("key_broadcast_text", getString(R.string.connect_connection_timeout));
        intent.putExtra("key_broadcast_important", true);
        sendBroadcast(intent);
    }

    public void closeClient(int id) {
        // Unknown ids are ignored, and the entry stays in the map after disconnecting.
        if (clientSessions.containsKey(id))
            clientSessions.get(id).disconnect();
    }

    public void attachClient(Messenger client, int id) {
        // A new sender starts with the current reply messenger; code 9 later pushes any newer one
        // to every sender.
        if (!clientSessions.containsKey(id))
            clientSessions.put(id, new ParcelSender(id, replyMessenger));
        clientSessions.get(id).connect(client);
    }

    protected boolean sendCommand(int which, int arg, boolean alwaysQueue) {
        // Posted under client id -17, so routing follows postFlagged.
        return postFlagged(Message.obtain(null, which, arg, 0), -17, alwaysQueue);
    }

    protected boolean sendLogonMessage(int which, GameSnapshot create) {
        Bundle params = new Bundle();
        // Bundled under "logon_data", the same key the handler reads for code 10, and always
        // queued on failure.
        params.putSerializable("logon_data", create);
        Message msg = Message.obtain(null, which);
        msg.setData(params);
        return postFlagged(msg, -17, true);
    }

    @Override
    public boolean post(Message msg, int clientId) {
        return postFlagged(msg, clientId, true);
    }

    @Override
    public boolean postFlagged(Message msg, int clientId, boolean alwaysQueue) {
        boolean result = false;
        // Special ids are serialized into "parcel_data" and sent as message 4 to the reply
        // messenger, with the client id in arg1 and the queue flag in arg2; on failure the message
        // is queued only when alwaysQueue is set. Other ids go to a ParcelSender, created on first
        // use.
        if (ServerCodes.ResultCodes.isSpecialResult(clientId)) {
            // special ids are delivered as a serialized parcel through the reply messenger
            byte[] bytes = MessageParcels.toByteArray(msg);
            Bundle extra = new Bundle();
            extra.putByteArray("parcel_data", bytes);
            Message out = Message.obtain(null, 4, clientId, alwaysQueue ? 1 : 0);
            out.setData(extra);
            result = trySend(out, alwaysQueue);
        } else {
            if (!clientSessions.containsKey(clientId))
                clientSessions.put(clientId, new ParcelSender(clientId, replyMessenger));
            result = clientSessions.get(clientId).sendOrQueue(msg, alwaysQueue);
        }
        return result;
    }

    /**
     * Returns false when no session exists yet, so the message is dropped.
     */
    public boolean dispatchToSession(Message msg) {
        boolean result = false;
        if (session != null) {
            session.handleMessage(msg);
            result = true;
        }
        return result;
    }
}
