package com.beldano.c.model;

import java.io.Serializable;

/**
 * An HTTP proxy the game connection goes through.
 */
public class ProxyOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	public String host;
	public int port;

	public ProxyOptions(ProxyOptions other) {
		host = other.host;
		port = other.port;
	}
}
