/*
 * Thread that splits the incoming character stream into zero-terminated messages, decoded as UTF8
 * with a fallback to the platform default, and hands each one to a MessageListener. It loops until
 * shutdown() sets its flag or a read fails, then closes its reader.
 */
package com.beldano.c.connection;

import com.beldano.android.Analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

public class SocketReader extends Thread {
    private final MessageListener listener;
    private BufferedReader input;
    /**
     * Volatile because shutdown() is called from another thread. It only takes effect once a
     * blocked read returns.
     */
    private volatile boolean stopped = false;

    public SocketReader(final InputStream stream, final MessageListener listener) {
        this.listener = listener;
        try {
            input = new BufferedReader(new InputStreamReader(stream, "UTF8"));
        } catch (final UnsupportedEncodingException e) {
            input = new BufferedReader(new InputStreamReader(stream));
        }
    }

    /**
     * Read complete message received from the socket.
     * 
     * @return a message text
     * @throws IOException if reading fails or the stream ends
     */
    private String readMessage() throws IOException {
        // The zero terminator is kept: the characters <a/> followed by a zero char come back as
        // those five chars, and only the logged copy is trimmed.
        StringBuffer result = new StringBuffer(128);
        int b;
        do {
            b = input.read();
            // End of stream is raised as SocketException, so the run loop treats a closed peer
            // like a socket error.
            if (b == -1) {
                throw new SocketException();
            }
            result = result.append((char) b);
        } while (b != 0);
        final String message = result.toString();
        Analytics.logReceived("xml", message.trim());
        return message;
    }

    public void shutdown() {
        stopped = true;
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                listener.onText(readMessage());
            } catch (final SocketException e) {
                // A socket error after shutdown is the expected result of closing the stream and
                // is not reported.
                if (!stopped) {
                    e.printStackTrace();
                    listener.onReadError(1);
                }
                break;
            } catch (final IOException e) {
                e.printStackTrace();
                listener.onReadError(0);
                break;
            }
        }
        try {
            // Runs after any exit from the loop. A failed close is reported as code 0 even after
            // shutdown.
            input.close();
        } catch (final IOException e) {
            e.printStackTrace();
            listener.onReadError(0);
        }
    }
}
