/*
 * Builds the HTML rows of a round-robin table that lists each player's games by round. For every
 * game, addGame puts both player names into the inherited playerNames list and the game into each
 * player's PlayerGames entry in playerGames. renderTable reads that state, so all games must be
 * added before it runs. It writes two header rows, then one row per player in case-insensitive
 * name order, with one cell per round holding the opponent and a score mark chosen through
 * getTextColorId. The placeholder name "(bye)" gets its own entry but never a row of its own.
 */
package com.beldano.table;

import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.LabeledOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class RoundRobinTable extends TableRenderer {
	/**
	 * One player's games in the order they were added; it is created with the first game, so the
	 * list is never empty.
	 */
	protected class PlayerGames {
		String	player;
		ArrayList<TournamentGame> games = new ArrayList<TournamentGame>();
		
		public PlayerGames(String schacher, TournamentGame g) {
			player = schacher;
			games.add(g);
		}
	}

	/**
	 * Orders games by ascending cycle, so renderTable can walk a player's games left to right
	 * across the round columns.
	 */
	private static final Comparator<TournamentGame> BY_ROUND = new Comparator() {
		public int compareByRound(TournamentGame rc1, TournamentGame rc2) {
			return rc1.cycle - rc2.cycle;
		}

		@Override
		public int compare(Object o1, Object o2) { return compareByRound((TournamentGame)o1, (TournamentGame)o2); }
	};
	private static final Comparator<String> BY_NAME = new Comparator() {
		public int compareNames(String rc1, String rc2) {
			return rc1.compareToIgnoreCase(rc2);
		}

		@Override
		public int compare(Object o1, Object o2) { return compareNames((String)o1, (String)o2); }
	};
	/**
	 * Maps each player name, "(bye)" included, to that player's games; addGame fills it and
	 * renderTable reads it.
	 */
	private final Hashtable<String, PlayerGames> playerGames = new Hashtable<String, PlayerGames>();

	public RoundRobinTable(int maxcycle) {
		super(maxcycle);
	}
	
	/**
	 * Picks a colour id for a game seen from one player's side, and renderTable maps the same ids
	 * to score marks, so the two switches must stay in step. Result 3 gives grey and result 4
	 * gives red to either side, and any other result starts as white. Results 1 and 2 then turn
	 * green or red depending on whether the player is white. Example: player is black, result 2
	 * gives 0xAA, shown as "[1:0]".
	 */
	private int getTextColorId(String player, TournamentGame g) {
		int		color;
		
		// Get default color
		switch (g.result) {
			case 3: color = 0xCC; break;
			case 4: color = 0xBB; break;
			default: color = 0xDD;
		}
		
		// If player is white
		if (g.whitePlayer.equals(player)) {
			// Use color depending on result
			switch (g.result) {
				case 1: color = 0xAA; break;
				case 2: color = 0xBB; break;
			}
			// Always use green for BYE
			if (g.blackPlayer.equals("(bye)")) {
				color = 0xAA;
			}
		} else {
			// Use color depending on result
			switch (g.result) {
				case 1: color = 0xBB; break;
				case 2: color = 0xAA; break;
			}
			// Always use green for BYE
			if (g.whitePlayer.equals("(bye)")) {
				color = 0xAA;
			}
		}
		
		return color;
	}
	
	/**
	 * Wraps content in a font tag coloured by id, and an id outside the four known ones falls back
	 * to white. Content goes in as is, so callers escape it first.
	 */
	private String span(String content, int colorId) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<font style = \"color:#");
		switch (colorId) {
		case 0xBB: sb.append("ff0000"); break;	// red
		case 0xAA: sb.append("007F0E"); break;	// green
		case 0xCC: sb.append("888888"); break;	// grey
		case 0xDD: sb.append("ffffff"); break;	// white 
		default: sb.append("ffffff"); break;
		}
		sb.append("\" > " + content + "</font>");
		
		return sb.toString();
	}
	
	private static String escapeHtml(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}

	private static String escapeJsString(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				out.append(c);
			} else {
				String hex = Integer.toHexString(c);
				out.append("\\u");
				for (int k = hex.length(); k < 4; k++)
					out.append('0');
				out.append(hex);
			}
		}
		return out.toString();
	}

	/**
	 * Returns the other side of the game; when p is neither player, it returns white.
	 */
	private String getOpponent(String p, TournamentGame g) {
		return g.whitePlayer.equals(p) ? g.blackPlayer : g.whitePlayer;
	}
	
	/**
	 * Registers each name in playerNames only once and appends the game to each side's list,
	 * creating the entry the first time a name is seen; a game against "(bye)" therefore also
	 * lands under "(bye)".
	 */
	@Override
	public void addGame(TournamentGame g) {
		String white = g.whitePlayer, black = g.blackPlayer;
		if (playerNames.indexOf(white) < 0)
			playerNames.add(white);
		if (playerNames.indexOf(black) < 0)
			playerNames.add(black);
		if (playerGames.containsKey(white))
			playerGames.get(white).games.add(g);
		else 
			playerGames.put(white, new PlayerGames(white, g));
		if (playerGames.containsKey(black))
			playerGames.get(black).games.add(g);
		else 
			playerGames.put(black, new PlayerGames(black, g));
	}

	@Override
	public void renderTable(StringBuilder sb, ArrayList<LabeledOption> ods,
			Localizer loc) {
		Boolean			switchColor;
		String			lastColorClass;
		int				maxGames = 0;
		
		sb.append(String.format("<tr %s>", "class=\"ui-body-b\""));

		// maxGames is the largest game count of any real player and sets the width of the round
		// header; "(bye)" is left out so its games don't widen the table.
		for (int i = 0; i < playerNames.size(); i++) {
			String name = playerNames.get(i);
			if (playerGames.containsKey(name) && !name.equals("(bye)") && playerGames.get(name).games.size() > maxGames)
				maxGames = playerGames.get(name).games.size();
		}

		sb.append("<td rowspan=\"2\" align=\"center\"><b>#</b></td>");
		sb.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", loc.localize(Localizer.MessageKey.PLAYERNAME)));
		sb.append(String.format("<td colspan=\"%d\" align=\"center\"><b>%s</b></td>", maxGames, loc.localize(Localizer.MessageKey.TOURS)));

		sb.append("</tr>");

		sb.append(String.format("<tr %s>", "class=\"ui-body-b\""));

		// The second header row numbers the round columns from 1 to maxGames.
		for (int i = 1; i <= maxGames; i++)
			sb.append(String.format("<td align=\"center\"><b>%s</b></td>", String.valueOf(i)));
		sb.append("</tr>");

		// Rows alternate between ui-body-e and ui-body-b, starting with ui-body-e.
		lastColorClass = "class=\"ui-body-e\"";
		switchColor = false;
		// Sorts the inherited list itself, so its order stays changed after this call.
		Collections.sort(playerNames, BY_NAME);
		// Counts only the rows actually written, so skipping "(bye)" leaves no gap in the
		// numbering.
		int myPosition = 0;
		for (int i = 0; i < playerNames.size(); i++) {
			String name = playerNames.get(i);
			if (name.equals("(bye)") || !playerGames.containsKey(name))
				continue;
			ArrayList<TournamentGame> games = playerGames.get(name).games;
			Collections.sort(games, BY_ROUND);

			sb.append(String.format("<tr %s>", lastColorClass));

			// The name is green when the player has played maxGames games and red otherwise.
			sb.append(String.format("<td><b>%d.</b></td><td class=\"href-mes\" onClick=window.TournTable.ShowUserProfile(\"%s\")>%s</td>", myPosition + 1, escapeJsString(name), span(escapeHtml(name), games.size() == maxGames ? 0xAA : 0xBB)));
			myPosition++;
			// The next round column to fill, counted from 1.
			int gamesProcessed = 1;

			for (TournamentGame game: games) {
				// Pads empty cells for rounds the player has no game in; cells line up with the
				// headers while cycles are 1-based and sorted. Example: cycles 1 and 3 give a
				// cell, one empty cell, then a cell, and gamesProcessed ends at 4.
				while (gamesProcessed < game.cycle) {
					sb.append("<td></td>");
					gamesProcessed++;
				}
				gamesProcessed = game.cycle + 1;
				// Only games with result 0 get the href-mes class, but every cell opens its game
				// by id.
				sb.append(String.format("<td%s onClick=window.TournTable.ShowGame(\"%s\")>", game.result == 0 ? " class=\"href-mes\"" : "", escapeJsString(String.valueOf(game.gameId))));
				String opponent = getOpponent(playerNames.get(i), game);
				String sr;
				switch (getTextColorId(playerNames.get(i), game)) {
				case 0xBB: sr = "[0:1]"; break;
				case 0xAA: sr = "[1:0]"; break;
				case 0xCC: sr = "[0.5:0.5]"; break;
				case 0xDD: sr = "[?]"; break;
				default: sr = ""; break;
				}
				// A bye shows as a blank cell with no score mark.
				if (!opponent.equals("(bye)"))
					sb.append(escapeHtml(opponent) + " " + sr);
				else
					sb.append(" ");
				sb.append("</td>");
			}

			// Fills the remaining round columns up to maxGames so every row is as wide as the
			// header.
			while (gamesProcessed <= maxGames) {
				sb.append("<td></td>");
				gamesProcessed++;
			}

			sb.append("</tr>");

			if (switchColor) {
				lastColorClass = "class=\"ui-body-e\"";
			} else {
				lastColorClass = "class=\"ui-body-b\"";
			}
			switchColor = !switchColor;
		}
	}
}
