package com.beldano.net.model;

/**
 * Where the game connection goes: host, port and connect timeout in milliseconds.
 */
public class ConnectionSettings {
	private final String host;
	private final int port;
	private final int timeout;

	public ConnectionSettings(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	public ConnectionSettings(ConnectionSettings other) {
		this(other.host, other.port, other.timeout);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}
}
