package com.beldano.android.chessboard.ui.deferred;

import android.os.Handler;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is responsible for binding a UI thread handler; if no handler is bound,
 * it queues messages and dispatches them when a handler is bound.
 */
public class HandlerBinder {
    private Handler handler = null;
    private boolean bound = false;
    private int userCount = 0;
    private Queue<Message> pendingMessages = new ConcurrentLinkedQueue<>();

    /**
     * Decrease the user count and unbind the handler when no users are left
     */
    public void release() {
        // Each bind must be matched by one release. An extra release drives the count below zero,
        // and the handler then stays bound.
        userCount--;
        if (userCount == 0) {
            handler = null;
            bound = false;
        }
    }

    /**
     * Bind handler and dispatch all queued messages to it
     * @param h an UI thread handler
     */
    public void bind(Handler h) {
        // A later bind replaces the earlier handler but still counts as another user.
        handler = h;
        bound = true;
        ++userCount;
        // Queued messages are handled synchronously on the calling thread, in the order they were
        // queued.
        while (!pendingMessages.isEmpty()) {
            handler.dispatchMessage(pendingMessages.poll());
        }
    }

    /**
     * Use a bound handler to process a given message or keep a copy of the message in queue.
     * Queued messages are dispatched when a handler is bound.
     * @param message the message
     */
    public void dispatchOrQueue(Message message) {
        if (bound) {
            handler.dispatchMessage(message);
        } else {
            // The queue holds its own copy, so later reuse or recycling of the caller's message
            // does not affect it.
            Message m = new Message();
            m.copyFrom(message);
            pendingMessages.add(m);
        }
    }
}
