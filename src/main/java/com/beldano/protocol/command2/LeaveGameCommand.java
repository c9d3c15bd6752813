package com.beldano.protocol.command2;

public class LeaveGameCommand extends XmlCommandBuilder {

	/**
	 * Leave game with given id
	 *
	 * @param id
	 *            id of game
	 * @return command string
	 */
	public static String leaveGame(String id) {
		// The id is escaped; a null id is sent as the text null rather than being left out.
		return tagWithId("leavegame", id);
	}
}
