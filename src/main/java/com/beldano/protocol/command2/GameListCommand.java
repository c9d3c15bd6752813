package com.beldano.protocol.command2;

public class GameListCommand extends XmlCommandBuilder {
	/**
	 * Requests the list of games.
	 */

	public static String getGames() {
		return tag("getgames");
	}

	/**
	 * Sends an observe request for the given game id.
	 */

	public static String observe(final String gameId) {
		// Sent as <observe id="..."/>. unobserve below uses the same single-id form.
		return tagWithId("observe", gameId);
	}

	/**
	 * Remove game id from observe list
	 *
	 * @param gameId
	 *            id of game
	 */

	public static String unobserve(final String gameId) {
		return tagWithId("unobserve", gameId);
	}
}
