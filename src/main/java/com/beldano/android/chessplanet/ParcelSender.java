/*
 * Delivers Messages to a service through Messengers and holds them back while disconnected.
 * sendOrQueue sends at once when connect has supplied a messenger; otherwise, if asked to, it
 * keeps a copy in pendingMessages, and connect drains that queue. A message whose serialized form
 * exceeds 262144 bytes is sent as a start message, a run of chunk messages and an end message.
 * These go through a separate outgoing queue on the messenger given to the constructor or
 * setMessenger, which is retried every 100 ms until it empties.
 */
package com.beldano.android.chessplanet;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.beldano.android.util.MessageParcels;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Helper class to send Android service parcels
 */
public class ParcelSender {
    private final int clientId;
    private Messenger messenger;
    private Messenger connectedMessenger = null;
    private final Queue<Message> pendingMessages = new LinkedList<>();
    private Object lock = new Object();
    private final Timer retryTimer = new Timer();
    /**
     * Thread-safe queue of chunked-transfer messages. sendMessage fills it under lock, and
     * flushOutgoing drains it, including from the retry timer's thread.
     */
    private final ConcurrentLinkedQueue<Message> outgoingQueue = new ConcurrentLinkedQueue<>();

    public ParcelSender(int id, Messenger target) {
        clientId = id;
        messenger = target;
    }

    private void queuePending(Message message) {
        Message newMessage = new Message();
        newMessage.copyFrom(message);
        pendingMessages.add(newMessage);
    }

    /**
     * A Messenger cannot carry a plain String in obj to another process. The String is therefore
     * moved into the data Bundle under "parcel_string" and obj is cleared; other obj types are
     * left as they are.
     */
    private void moveStringToBundle(Message msgCode) {
        Bundle data = msgCode.getData();
        if (msgCode.obj != null) {
            if (msgCode.obj instanceof String) {
                data.putString("parcel_string", (String) msgCode.obj);
                msgCode.setData(data);
                msgCode.obj = null;
            }
        }
    }

    /**
     * Peeks before sending and polls only after success, so a message that fails to send stays at
     * the head. On the first RemoteException the loop stops and reschedules itself 100 ms later on
     * retryTimer's thread.
     */
    private void flushOutgoing() {
        while (!outgoingQueue.isEmpty()) {
            try {
                messenger.send(outgoingQueue.peek());
                outgoingQueue.poll();
            } catch (RemoteException e) {
                e.printStackTrace();
                break;
            }
        }
        if (!outgoingQueue.isEmpty()) {
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flushOutgoing();
                }
            }, 100);
        }
    }

    void disconnect() {
        connectedMessenger = null;
    }

    /**
     * Each pending message goes back through sendOrQueue with safe set. If one fails, sendMessage
     * re-queues it and the loop stops, leaving the rest for the next connect.
     */
    void connect(Messenger newMessenger) {
        connectedMessenger = newMessenger;

        // let's send all currently pending messages
        while (!pendingMessages.isEmpty()) {
            boolean result = sendOrQueue(pendingMessages.poll(), true);
            if (!result) {
                break;
            }
        }
    }

    /**
     * With no connection and safe false, the message is dropped and false is returned.
     */
    boolean sendOrQueue(Message data, boolean safe) {
        boolean result = false;
        if (connectedMessenger != null) {
            result = sendMessage(data, safe);
        } else if (safe) {
            queuePending(data);
        }

        return result;
    }

    public void flush() {
        synchronized (lock) {
            flushOutgoing();
        }
    }

    public void setMessenger(Messenger target) {
        messenger = target;
    }

    protected boolean sendMessage(Message msgCode, boolean safe) {
        boolean result = true;
        moveStringToBundle(msgCode);
        byte[] bytes = MessageParcels.toByteArray(msgCode);
        // For example, 600000 bytes becomes a start message (what 34) carrying clientId and the
        // total length, then chunks of 262144, 262144 and 75712 bytes (what 35), then an end
        // message (what 36). This path always returns true. Failed sends are retried by the timer,
        // not by the pending queue.
        if (bytes.length > 262144) {
            synchronized(lock) {
                Bundle bundle = new Bundle();
                bundle.putInt("parcel_arg1", clientId);
                // put the parcel length into bundle
                bundle.putInt("parcel_data_length", bytes.length);
                Message start = new Message();
                start.what = 34;
                start.replyTo = connectedMessenger;
                start.setData(bundle);
                outgoingQueue.add(start);
                // Send the data in chunks of at most 262144 bytes
                for (int offset = 0; offset < bytes.length; offset += 262144) {
                    int size = Math.min(offset + 262144, bytes.length) - offset;
                    byte[] data = new byte[size];
                    System.arraycopy(bytes, offset, data, 0, size);
                    bundle = new Bundle();
                    bundle.putInt("parcel_data_length", size);
                    bundle.putByteArray("parcel_data", data);
                    Message mid = new Message();
                    mid.what = 35;
                    mid.setData(bundle);
                    outgoingQueue.add(mid);
                }
                Message end = new Message();
                end.what = 36;
                outgoingQueue.add(end);
                flush();
            }
        } else {
            try {
                // Message.obtain sends a copy of the message. A DeadObjectException, which means
                // the remote process is gone, is not logged. With safe set, the message is kept
                // for the next connect.
                connectedMessenger.send(Message.obtain(msgCode));
            } catch (RemoteException e) {
                if (!(e instanceof DeadObjectException)) {
                    e.printStackTrace();
                }
                if (safe) {
                    queuePending(msgCode);
                }
                result = false;
            }
        }

        return result;
    }
}
