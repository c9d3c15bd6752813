/*
 * Implements Connection with a java.net.Socket, routed through an HTTP proxy when ProxyOptions are
 * given. connect resolves the host, creates the socket and connects with the timeout. The stream
 * getters and close expect a prior connect. close discards the socket, so connect can be called
 * again afterwards. I/O errors in the getters and in close are printed and swallowed, and the
 * getters then return null.
 */
package com.beldano.net;

import com.beldano.c.model.ProxyOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class SocketConnection implements Connection {

  private Socket socket = null;
  private ProxyOptions settings = null;

  public SocketConnection(ProxyOptions settings) {
    this.settings = settings;
  }

  @Override
  public void connect(String host, int port, int timeoutMs) throws IOException {
    // Assertions run only when enabled; otherwise a second connect replaces the socket without
    // closing it.
    assert (socket == null);
    // The target name is resolved through a local lookup before connecting, even when a proxy is
    // configured.
    InetAddress addr = InetAddress.getByName(host);

    if (settings != null) {
      socket = new Socket(new Proxy(Proxy.Type.HTTP,
          new InetSocketAddress(settings.host, settings.port)));
    } else {
      socket = new Socket();
    }
    InetSocketAddress remoteAddr = new InetSocketAddress(addr, port);

    // Per Socket.connect, a timeout of 0 waits without limit, and an expired timeout throws
    // SocketTimeoutException to the caller.
    socket.connect(remoteAddr, timeoutMs);
  }

  @Override
  public boolean isConnected() {
    // This reports false before the first connect and after close.
    return (socket != null) ? socket.isConnected() : false;
  }

  @Override
  public OutputStream getOutputStream() {
    assert (socket != null);
    OutputStream out = null;
    try {
      out = socket.getOutputStream();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return out;
  }

  @Override
  public InputStream getInputStream() {
    assert (socket != null);
    InputStream out = null;
    try {
      out = socket.getInputStream();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return out;
  }

  @Override
  public void close() {
    assert (socket != null);
    try {
      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Clearing the field makes isConnected report false and lets connect run again.
    socket = null;
  }
}
