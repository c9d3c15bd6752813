package com.beldano.c.connection;

/**
 * Callback through which SocketWriter reports a failure: 0 for a write error, 1 for interruption.
 */
public interface StatusListener {
    void onCommand(int command);
}
