/*
 * Owns one transport connection to the game server, plus a reader thread and a writer thread on
 * its streams, and turns their failures into numeric disconnect codes for a ConnectionListener.
 * reconnect() opens the transport and starts both threads, send() queues text on the writer, and
 * incoming text goes straight to the listener. Both threads call back into this object as its
 * MessageListener and StatusListener. The stopped flag is raised before teardown, so errors caused
 * by closing the streams are not reported again. lock guards the reader, writer and transport
 * across connect and close.
 */
package com.beldano.c.connection;

import com.beldano.net.model.ConnectionSettings;
import com.beldano.net.Connection;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;

/**
 * Network connection to the game server.
 */
public class GameConnection implements MessageListener, StatusListener {
    private final ConnectionListener listener;
    private final Connection transport;
    private final ConnectionSettings settings;
    private SocketWriter writer = null;
    private SocketReader reader = null;    
    /**
     * Set by abort and stop before the streams are closed, and cleared by reconnect. Thread
     * callbacks that arrive while it is set are ignored.
     */
    private volatile boolean stopped = false;
    private Object lock = new Object();

    /**
     * Constructor.
     * 
     * @param l listener for connection events
     * @param trans transport connection
     * @param s connection settings, copied
     */
    public GameConnection(ConnectionListener l, Connection trans, ConnectionSettings s) {
        listener = l;
        transport = trans;        
        settings = new ConnectionSettings(s);
    }

    /**
     * Abort the connection.
     * 
     * @param reason error code
     */
    private synchronized void abort(final int reason) {
        // Only the first abort after a start reaches the listener. The method is synchronized, and
        // the flag is set before disconnect, so callbacks triggered by the teardown see it and
        // return.
        if (!stopped) {
            stopped = true;
            disconnect();
            listener.onDisconnected(reason);
        }
    }

    /**
     * Establish connection to the server.
     * 
     * @return connection status
     */
    private int connect() {
        int connectionStatus = 0;        
        synchronized (lock) {
            // An already connected transport skips the attempt and goes straight to starting new
            // threads.
            if (!transport.isConnected()) {
                try {
                    // Each exception maps to its own status code. ConnectException must be caught
                    // before its superclass SocketException, and both before IOException, so a
                    // refused connection yields 7 rather than 6 or 4.
                    transport.connect(settings.getHost(), settings.getPort(), settings.getTimeout());
                } catch (final SocketTimeoutException e) {
                    e.printStackTrace();
                    return 1;
                } catch (final IllegalBlockingModeException e) {
                    e.printStackTrace();
                    return 2;
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                    return 3;
                } catch (final ConnectException e) {
                    e.printStackTrace();
                    return 7;
                } catch (final SocketException e) {
                    e.printStackTrace();
                    return 6;
                } catch (final IOException e) {
                    e.printStackTrace();
                    return 4;
                }
            }
            // Checked again after the attempt, and a transport that still reports no connection
            // gives status 5. On success both threads run before onConnected, so a send from that
            // callback finds a writer.
            if (transport.isConnected()) {
                reader = new SocketReader(transport.getInputStream(), this);
                reader.start();
                writer = new SocketWriter(transport.getOutputStream(), this);
                writer.start();
                listener.onConnected();
                connectionStatus = 0;
            } else {
                connectionStatus = 5;
            }
        }
        return connectionStatus;
    }

    /**
     * Close socket connection.
     * 
     * @return disconnect status
     */
    private int disconnect() {
        // Returns 4 if closing failed and 0 otherwise.
        int disconnectionStatus = 0;        
        try {
            closeStreams();
        } catch (final IOException e) {
            e.printStackTrace();
            disconnectionStatus = 4;
        }
        return disconnectionStatus;
    }

    /**
     * Close connection streams.
     */
    private void closeStreams() throws IOException {
        // Both threads are flagged before the transport is closed, so a SocketException that the
        // close causes in the reader finds its flag already set and is not reported.
        synchronized (lock) {
            if (reader != null) {
                reader.shutdown();
                reader = null;
            }
            if (writer != null) {
                writer.shutdown();
                writer = null;
            }            
            if (transport.isConnected()) {
                transport.close();
            }
        }
    }
    
    public void reconnect() {
        // Clears the flag first so that errors from the new threads are reported again.
        stopped = false;
        final int result = connect();
        // A failed connect is reported directly with its code, without going through abort. For
        // example, a timeout gives onDisconnected(1).
        if (result != 0) {
            disconnect();
            listener.onDisconnected(result);
        }
    }

    @Override
    public void onCommand(int command) {
        if (!stopped) {
            int errorStatus = 0;
            // Maps writer codes: 0 (write failed) becomes 4, 1 (interrupted) becomes 10, and any
            // other value becomes 0.
            switch (command) {
            case 0:
                errorStatus = 4;
                break;
            case 1:
                errorStatus = 10;
                break;
            }
            abort(errorStatus);
        }
    }

    /**
     * Enqueue message to send.
     * 
     * @param message to send
     */
    public void send(final String message) {
        // With no writer, before a connect or after teardown, the message is dropped and the
        // connection is aborted with code 4.
        if (writer != null) {
            writer.enqueue(message);
        } else {
            abort(4);
        }
    }
    
    public void stop() {
        // Unlike abort, stopping does not notify the listener.
        stopped = true;
        disconnect();
    }

    @Override
    public void onText(String text) {
        // Runs on the reader thread, so the listener receives messages off the caller's thread.
        listener.onMessage(text);
    }

    @Override
    public void onReadError(int error) {
        if (!stopped) {
            int errorStatus = 0;
            // Maps reader codes: 0 (I/O error) becomes 4, 1 (socket error or end of stream) stays
            // 1, and any other value becomes 0.
            switch (error) {
            case 0:
                errorStatus = 4;
                break;
            case 1:
                errorStatus = 1;
                break;
            }
            abort(errorStatus);
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
