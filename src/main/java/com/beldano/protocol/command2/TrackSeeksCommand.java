/*
 * Builds the trackseeks command that switches seek tracking on or off, NUL-terminated.
 */
package com.beldano.protocol.command2;

public class TrackSeeksCommand extends XmlCommandBuilder {

	/**
	 * Track seek requests
	 */

	public static String trackSeeks(final boolean tracks) {
		return terminate(new StringBuffer().append("<trackseeks value=\"").append(tracks).append("\"/>"));
	}
}
