/*
 * Builds the HTML of a cross table: one row per player in order of points, one column per
 * opponent, then score, place and rating. addGame fills the inherited playerNames list and
 * playerData. On each call, renderTable computes every player's points from the stored games and
 * sorts players by them. It then gives tied players a shared range of places and writes each row,
 * with result symbols ordered by the opponent's rank. All games must be added before renderTable
 * runs.
 */
package com.beldano.table;

import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.LabeledOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

public class ScoreTable extends TableRenderer {
	/**
	 * Per-player state: the games, the points that renderTable sets, and firstRank..lastRank, the
	 * 0-based range of places shared with players on equal points.
	 */
	protected class PlayerStats {
		String	player;
		ArrayList<TournamentGame>	games = new ArrayList<TournamentGame>();
		double	points;
		int		firstRank, lastRank;		
		
		public PlayerStats(String html, TournamentGame g) {
			player = html;
			games.add(g);
		}

		/**
		 * Turns the 0-based rank range into 1-based places, shifted by offset. Example: firstRank
		 * 1, lastRank 2 and offset 0 give "2 - 3", while equal ranks give one number.
		 */
		public String formatPlace(int offset) {
			if (firstRank == lastRank) {
				return String.format(Locale.getDefault(), "%d", offset + 1 + firstRank);
			} else {
				return String.format(Locale.getDefault(), "%d - %d", offset + 1 + firstRank, offset + 1 + lastRank);
			}
		}
	}

	/**
	 * Keyed by player name, "(bye)" included whenever it appears in a game.
	 */
	private Hashtable<String, PlayerStats> playerData = new Hashtable<String, PlayerStats>();
	private static final Comparator<String> BY_NAME = new Comparator() {
		public int compareNames(String rc1, String rc2) {
			return rc1.compareToIgnoreCase(rc2);
		}

		@Override
		public int compare(Object o1, Object o2) { return compareNames((String)o1, (String)o2); }
	};
	
	public ScoreTable(int maxcycle) {
		super(maxcycle);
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
	 * Sums points from the player's side: result 1 scores 1.0 for white, result 2 scores 1.0 for
	 * black, result 3 scores 0.5 for either, and any other result scores nothing. Example: as
	 * white, results 1, 3 and 4 give 1.5. Sums of whole and half points are exact in a double,
	 * which the == tie check in renderTable relies on.
	 */
	public static double computePoints(PlayerStats d) {
		double points = 0.0;
		for (int j = 0; j < d.games.size(); j++) {
			if (d.player.equals(d.games.get(j).whitePlayer)) {
				switch (d.games.get(j).result) {
				case 1: points += 1.0; break;
				case 3: points += 0.5; break;
				}
			} else {
				switch (d.games.get(j).result) {
				case 2: points += 1.0; break;
				case 3: points += 0.5; break;
				}
			}
		}
		
		return points;		
	}

	/**
	 * Each name enters playerNames only once, and each side's list gets the game, creating the
	 * entry the first time a name is seen.
	 */
	@Override
	public void addGame(TournamentGame g) {
		String white = g.whitePlayer, black = g.blackPlayer;
		if (playerNames.indexOf(white) == -1) 
			playerNames.add(white);
		if (playerNames.indexOf(black) == -1) 
			playerNames.add(black);
		if (playerData.containsKey(white))
			playerData.get(white).games.add(g);
		else 
			playerData.put(white, new PlayerStats(white, g));
		if (playerData.containsKey(black))
			playerData.get(black).games.add(g);
		else 
			playerData.put(black, new PlayerStats(black, g));
	}
	
	@Override
	public void renderTable(StringBuilder sb, ArrayList<LabeledOption> ods,
			Localizer loc) {

		sb.append(String.format("<tr %s>", "class=\"ui-body-b\""));

		sb.append("<td rowspan=\"2\" align=\"center\"><b>#</b></td>");
		sb.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", loc.localize(Localizer.MessageKey.PLAYERNAME)));

		// The players block spans one column per name, and the next header row numbers those
		// columns from 1 to n.
		sb.append(String.format("<td colspan=\"%d\" align=\"center\"><b>%s</b></td>", playerNames.size(), loc.localize(Localizer.MessageKey.PLAYERS)));

		sb.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", loc.localize(Localizer.MessageKey.SCORE)));

		sb.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", loc.localize(Localizer.MessageKey.PLACE)));

		sb.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", loc.localize(Localizer.MessageKey.RATING)));

		sb.append("</tr>");

		sb.append(String.format("<tr %s>", "class=\"ui-body-b\""));

		// Names are sorted before ranking; Collections.sort is stable, so players tied on points
		// keep this case-insensitive name order.
		Collections.sort(playerNames, BY_NAME);

		class PlayerRating {
			String player;
			Double rating;
			PlayerRating(String name, Double r) {
				player = name;
				rating = r;
			}
		}

		ArrayList<PlayerRating> rankings = new ArrayList<PlayerRating>();
		// Computes and stores every player's points here, before the tie grouping and the rows
		// below read them; addGame creates a name and its entry together, so each lookup finds
		// one.
		for (int i = 0; i < playerNames.size(); i++) {
			if (playerNames.get(i) == null)
				continue;
			sb.append(String.format("<td align=\"center\"><b>%s</b></td>", String.valueOf(i + 1)));
			playerData.get(playerNames.get(i)).points = computePoints(playerData.get(playerNames.get(i)));
			rankings.add(new PlayerRating(playerNames.get(i), playerData.get(playerNames.get(i)).points));
		}

		// Sort players by score, highest first
		Collections.sort(rankings, new Comparator() {
			public int compareScores(PlayerRating rc1, PlayerRating rc2) {
				return rc2.rating.compareTo(rc1.rating);	// Reversed order: higher score = higher position
			}
			@Override
			public int compare(Object o1, Object o2) { return compareScores((PlayerRating)o1, (PlayerRating)o2); }
		});

		// Create names array
		String[] rankingNames = new String[rankings.size()];
		// rankingNames[k] is the player at 0-based rank k, and RankComparator uses it to order
		// each row's games.
		for (int i = 0; i < rankings.size(); i++)
			rankingNames[i] = rankings.get(i).player;

		// Players with equal points share the same range of places
		int i = 0;
		// Groups each run of equal points: i..j spans the run, and every member gets firstRank i
		// and lastRank j. Example: points 3, 2, 2, 1 give ranges 0-0, 1-2, 1-2 and 3-3, shown as
		// places 1, 2 - 3, 2 - 3 and 4.
		while (i < rankings.size()) {
			double points = playerData.get(rankings.get(i).player).points;
			int j = i;
			while (j + 1 < rankings.size() && playerData.get(rankings.get(j + 1).player).points == points)
				j++;

			for (int k = i; k <= j; k++) {
				playerData.get(rankings.get(k).player).firstRank = i;
				playerData.get(rankings.get(k).player).lastRank = j;
			}

			i = j + 1;
		}

		sb.append("</tr>");

		Boolean switchColor = false;
		String lastColorClass = "class=\"ui-body-e\"";

		// Orders one player's games by the ranking position of the opponent. Every opponent must
		// be in names; otherwise ranks.get returns null and the comparison throws.
		class RankComparator implements Comparator {
			private Hashtable<String, Integer> ranks = new Hashtable<String, Integer>();
			String player;
			
			public RankComparator(String[] names, String p) {
				player = p;
				for (int i = 0; i < names.length; i++) {
					ranks.put(names[i], i);
				}
			}
			
			public int compareByOpponentRank(TournamentGame o1, TournamentGame o2) {
				// Find opponents
				String p1 = o1.whitePlayer.equals(player) ? o1.blackPlayer : o1.whitePlayer;
				String p2 = o2.whitePlayer.equals(player) ? o2.blackPlayer : o2.whitePlayer;
				// Return comparison of their positions
				return ranks.get(p1).compareTo(ranks.get(p2));
			}
			
			@Override
			public int compare(Object o1, Object o2) { return compareByOpponentRank((TournamentGame)o1, (TournamentGame)o2); }
		};
		
		for (i = 0; i < rankings.size(); i++) {
			sb.append(String.format("<tr %s>", lastColorClass));

			String name = rankings.get(i).player;
			sb.append(String.format("<td><b>%d.</b></td><td class=\"href-mes\" onClick=window.TournTable.ShowUserProfile(\"%s\")>%s</td>", i + 1, escapeJsString(name), escapeHtml(name)));

			ArrayList<TournamentGame> games = playerData.get(name).games;
			Collections.sort(games, new RankComparator(rankingNames, name));
			// Inserts the empty diagonal cell when the column index reaches the player's own rank
			// i, which lines up only when the player has one game against each other player. The
			// loop runs to games.size() inclusive so the last-ranked player still gets its
			// diagonal cell after all its games. Example: rank 1 of three gives the game against
			// rank 0, an empty cell, then the game against rank 2.
			for (int j = 0; j <= games.size(); j++) {
				if (i == j)
					sb.append("<td></td>");
				if (j >= games.size())
					break;
				TournamentGame game = games.get(j);
				sb.append(String.format("<td%s onClick=window.TournTable.ShowGame(\"%s\")>", game.result == 0 ? " class=\"href-mes\"" : "", escapeJsString(String.valueOf(game.gameId))));
				// Symbols follow the player's side. Results 1 and 2 give + or - depending on
				// colour, 3 gives =, 4 gives - to both sides, 0 gives ., and anything else gives
				// *, in line with the points from computePoints.
				int ch;
				if (name.equals(game.whitePlayer)) {
					switch (game.result) {
					case 0: ch = '.'; break;
					case 1: ch = '+'; break; 
					case 2: ch = '-'; break;
					case 3: ch = '='; break;
					case 4: ch = '-'; break;
					default: ch = '*'; break;
					}
				} else {
					switch (game.result) {
					case 0: ch = '.'; break;
					case 1: ch = '-'; break; 
					case 2: ch = '+'; break;
					case 3: ch = '='; break;
					case 4: ch = '-'; break;
					default: ch = '*'; break;
					}						
				}
				sb.append("<b>" + (char)ch + "</b>");
				sb.append("</td>");
			}

			// The score has one decimal and uses the default locale's number format.
			sb.append(String.format("<td><b>%.1f</b></td>", playerData.get(name).points));

			// An offset of 0 gives plain 1-based places.
			sb.append(String.format("<td><b>%s</b></td>", playerData.get(name).formatPlace(0)));

			// Adds a rating cell for every option whose value equals the name, so a player with no
			// match gets no cell and duplicate matches give several.
			for (int kk = 0; kk < ods.size(); kk++) {
				if (name.equals(ods.get(kk).value))
					sb.append(String.format("<td><b>%d</b></td>", ods.get(kk).position));
			}

			sb.append("</tr>");
			// Rows alternate between ui-body-e and ui-body-b, starting with ui-body-e.
			if (switchColor) {
				lastColorClass = "class=\"ui-body-e\"";
			} else {
				lastColorClass = "class=\"ui-body-b\"";
			}
			switchColor = !switchColor;

		}
	}

}
