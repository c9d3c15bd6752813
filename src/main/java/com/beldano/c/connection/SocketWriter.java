/*
 * Thread that sends queued strings to the socket stream in the Cp1251 charset, falling back to the
 * platform default. enqueue() adds to a concurrent queue and wakes the thread; run() drains the
 * queue, then waits on this object until the next enqueue or shutdown(). A write failure or an
 * interruption is reported to a StatusListener and ends the thread, which closes the writer on
 * exit.
 */
package com.beldano.c.connection;

import com.beldano.android.Analytics;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocketWriter extends Thread {
    private final StatusListener listener;
    private final Queue<String> pending = new ConcurrentLinkedQueue<String>();
    private PrintWriter output;
    private boolean stopped = false;

    public SocketWriter(final OutputStream stream, final StatusListener listener) {
        this.listener = listener;
        try {    
            output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream, "Cp1251")), true);
        } catch (final UnsupportedEncodingException e) {
            output = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)), true);
        }
    }
    
    /**
     * Write message to the socket.
     * 
     * @param message to send
     */
    private void writeMessage(final String message) throws IOException {
        synchronized (output) {
            output.print(message);
            // PrintWriter never throws, so checkError flushes it and reports any earlier write or
            // flush failure. The message is logged only once it has been flushed.
            if (output.checkError()) {
                throw new IOException("IOException while writing to socket!");
            }
        }
        Analytics.logSent("xml", message.trim());
    }

    public void shutdown() {
        // The flag is set before the notify, so the woken thread sees it and leaves the loop
        // instead of waiting again.
        stopped = true;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Add message to the sending queue.
     * 
     * @param message to send
     */
    public void enqueue(final String message) {
        synchronized (this) {
            // Adding and notifying under the same monitor as the wait in run means a wakeup cannot
            // fall between its emptiness check and its wait.
            pending.add(message);
            this.notify();
        }
    }

    @Override
    public void run() {
        loop:
        while (!stopped) {
            synchronized (pending) {
                while (!pending.isEmpty()) {
                    try {
                        // Messages go out in queue order. After a failure the remaining ones stay
                        // unsent.
                        writeMessage(pending.poll());
                    } catch (final IOException e) {
                        e.printStackTrace();
                        listener.onCommand(0);
                        break loop;
                    }
                }
            }

            try {
                synchronized (this) {
                    // A frame queued since the drain above has already notified, so it must not
                    // wait for the next one.
                    if (pending.isEmpty() && !stopped) {
                        this.wait();
                    }
                }
            } catch (final InterruptedException e) {
                listener.onCommand(1);
                e.printStackTrace();
                break;
            }
        }
        // Reached on shutdown and on failure. Closing the PrintWriter also closes the underlying
        // socket output stream.
        output.close();
    }
}
