package com.beldano.net.model;

/**
 * The game server's address.
 */
public class ServerAddress extends ConnectionSettings {

	public ServerAddress(String host, int port, int timeout) {
		super(host, port, timeout);
	}
}
