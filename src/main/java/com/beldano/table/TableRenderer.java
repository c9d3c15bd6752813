package com.beldano.table;

import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.LabeledOption;
import com.beldano.c.model.TournamentInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Class TableRenderer is responsible for rendering various tables of tournaments
 *
 */
public abstract class TableRenderer {
	/**
	 * Distinct player names. Subclasses fill this in addGame.
	 */
	protected ArrayList<String> playerNames = new ArrayList<String>();
	protected int roundCount;

	/**
	 * Creates an instance of TableRenderer to build a table for specified number of rounds
	 *
	 */
	public TableRenderer(int roundCount){
		this.roundCount = roundCount;
	}

	/**
	 * Adds game to the table to render
	 * @param game game to add
	 */
	public abstract void addGame(TournamentGame game);

	/**
	 * Render the table based on game information provided.
	 * @param builder a StringBuilder object to append the result to
	 * @param labeledOptions player entries to enrich the table with
	 * @param localizer Localizer to use when look up string resources
	 */
	public abstract void renderTable(StringBuilder builder, ArrayList<LabeledOption> labeledOptions, Localizer localizer);

	/**
	 * Convenience method to call rendering the table with provided parameters
	 * @param builder a StringBuilder object to append the result to
	 * @param tournament general description of the tournament
	 * @param games games in a tournament
	 * @param options player entries to enrich the table with
	 * @param localizer Localizer to use when look up string resources
	 */
	public static void render (StringBuilder builder, TournamentInfo tournament, ArrayList<TournamentGame> games, ArrayList<LabeledOption> options, Localizer localizer) {
		// Round uses ScoreTable, Swiss uses SwissTable and Cup uses RoundRobinTable. Any other
		// format appends the UNSUPPORTED message instead of a table. All games are added before
		// renderTable, which needs the full set.
		TableRenderer table = null;
		if (tournament.format == TournamentInfo.TournamentFormat.Round) {
			table = new ScoreTable(tournament.rounds);
		} else if (tournament.format == TournamentInfo.TournamentFormat.Swiss) {
			table = new SwissTable(tournament.rounds);
		} else if (tournament.format == TournamentInfo.TournamentFormat.Cup) {
			table = new RoundRobinTable(tournament.rounds);
		}

		if (table != null) {
			for (int i = 0; i < games.size(); i++) {
				table.addGame(games.get(i));
			}
			table.renderTable(builder, options, localizer);
		} else {
			builder.append(localizer.localize(Localizer.MessageKey.UNSUPPORTED));
		}
	}

	/**
	 * Renders the list of players with their scores
	 * @param builder a StringBuilder object to append the result to
	 * @param ratings scores of the players in half points
	 * @param labeledOptions player entries (name and whether the player left)
	 * @param localizer Localizer to use when look up string resources
	 */
	public static void renderRatings(StringBuilder builder, ArrayList<Short> ratings, ArrayList<LabeledOption> labeledOptions, Localizer localizer){
		// Ratings are in half points, so 7 becomes 3.5. Entries are paired by index, and the
		// surplus of the longer list is ignored.
		ArrayList<ScoreEntry> list = new ArrayList<ScoreEntry>();
		int n = Math.min(labeledOptions.size(), ratings.size());
		int i;
		for (i = 0; i < n; i++) {
			// The selected flag of the option becomes the marked flag, which shows LEFT when set
			// and HERE otherwise.
			list.add(new ScoreEntry(labeledOptions.get(i).value, (float) ratings.get(i) * 0.5, labeledOptions.get(i).selected));
		}

		Collections.sort(list, ScoreEntry.BY_SCORE);

		// Rows alternate, starting with ui-body-e.
		Boolean even = true;
		for (i = 0; i < n; i++) {
			builder.append(String.format(
			       "<tr class=\"%s\"><td class=\"href-mes\" onClick=window.TournTable.ShowUserProfile(\"%s\")>%s</td><td>%.1f</td><td>%s</td></tr>",
			       even ? "ui-body-e" : "ui-body-b", escapeJsString(list.get(i).name), escapeHtml(list.get(i).name), list.get(i).score,
			       list.get(i).marked ? localizer.localize(Localizer.MessageKey.LEFT) : localizer.localize(Localizer.MessageKey.HERE)));
			even = !even;
		}
	}

	/**
	 * Same escaping as in SwissTable: the five HTML-special characters become entities, and null
	 * becomes "null".
	 */
	private static String escapeHtml(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
