/*
 * Callbacks GameConnection uses to report a successful connect, each received message, and a
 * disconnect with its status code.
 */
package com.beldano.c.connection;

public interface ConnectionListener {
    void onConnected();
    void onMessage(String msg);
    void onDisconnected(int code);
}
