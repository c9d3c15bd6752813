/*
 * Builds tournament commands for listing, table, players, join and leave, each addressed by
 * tournament id.
 */
package com.beldano.protocol.command2;

import java.util.Vector;

public class TournamentCommand extends XmlCommandBuilder {


	public static String getTournamentList() {
		return tag("tourn_get_list");
	}

	public static String getTournamentTable(String id) {
		return tagWithId("tourn_get_table", id);
	}

	public static String joinTournament(String id, String password) {
		// Names and values line up by index, so joinTournament("12", "pw") yields <tourn_join
		// id="12" password="pw"/> plus the NUL terminator.
		Vector<CharSequence> c = toVector("id", "password");
		Vector<CharSequence> v = toVector(id, password);
		return tagWithAttributes("tourn_join", c, v);
	}

	public static String getTournamentPlayers(String id) {
		return tagWithId("tourn_get_players", id);
	}


	public static String leaveTournament(String id) {
		return tagWithId("tourn_leave", id);
	}

}
