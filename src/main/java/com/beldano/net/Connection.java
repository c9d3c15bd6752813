/*
 * Contract for a byte-stream connection: connect to a host and port within a timeout, use its two
 * streams, then close it.
 */
package com.beldano.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
  void connect(String host, int port, int timeoutMs) throws IOException;

  boolean isConnected();

  OutputStream getOutputStream();

  InputStream getInputStream();

  void close();
}
