/*
 * Callbacks through which SocketReader hands over each received message or a read error code.
 */
package com.beldano.c.connection;

public interface MessageListener {
    void onText(String data);
    void onReadError(int code);
}
