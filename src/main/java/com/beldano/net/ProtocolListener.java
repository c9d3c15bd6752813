/*
 * Callbacks that deliver status, notice, code, message, count and state values.
 */
package com.beldano.net;

public interface ProtocolListener {
  void onStatus(int status);

  void onNotice(String notice, int code);

  void onCode(int code);

  void onMessage2(String message);

  void onCount(int count);

  void onState(int state);
}
