/*
 * Renders a Swiss tournament table as HTML rows: addGame files each game under both players, then
 * renderTable computes scores, orders the players, assigns ranks and tied place ranges, and writes
 * one row per player. The players map and the inherited playerNames list are the shared state, so
 * all games must be added before renderTable runs.
 */
package com.beldano.table;

import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.LabeledOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Class SwissTable is responsible for rendering tables of swiss tournaments
 *
 */
public class SwissTable extends TableRenderer {
    /**
     * Keyed by player name; each standing collects every game in which that name played either
     * colour, including the "(bye)" pseudo-player.
     */
    private Hashtable<String, PlayerStanding> players = new Hashtable<String, PlayerStanding>();

    /**
     * Creates an instance of SwissTable to build a table of Swiss tournament
     * @param rounds number of rounds
     */
    public SwissTable(int rounds) {
        super(rounds);
    }

    /**
     * Computes total score of the player standing
     * @param ps PlayerStanding object
     * @return computed score
     */
    public static double computeScore(PlayerStanding ps) {
        // Result codes count as 1 = white wins, 2 = black wins, 3 = draw (half point each); 0, 4
        // and others add nothing. A player who won as white (1) and drew as black (3) scores 1.5.
        // Any game where the name is not the white player is scored from black's side.
        double score = 0;

        for (int i = 0; i < ps.games.size(); i++) {
            if (ps.name.equals(ps.games.get(i).whitePlayer)) {
                switch (ps.games.get(i).result) {
                    case 1:
                        score += 1.0;
                        break;
                    case 3:
                        score += 0.5;
                        break;
                }
            } else {
                switch (ps.games.get(i).result) {
                    case 2:
                        score += 1.0;
                        break;
                    case 3:
                        score += 0.5;
                        break;
                }
            }
        }

        return score;
    }

    @Override
    public void addGame(TournamentGame game) {
        String White = game.whitePlayer;
        String Black = game.blackPlayer;

        // playerNames keeps first-seen order and no duplicates; renderTable later re-sorts it.
        if (playerNames.indexOf(White) < 0) {
            playerNames.add(White);
        }
        if (playerNames.indexOf(Black) < 0) {
            playerNames.add(Black);
        }

        if (players.containsKey(White)) {
            players.get(White).games.add(game);
        } else {
            players.put(White, new PlayerStanding(White, game));
        }
        if (players.containsKey(Black)) {
            players.get(Black).games.add(game);
        } else {
            players.put(Black, new PlayerStanding(Black, game));
        }
    }

    @Override
    public void renderTable(StringBuilder builder, ArrayList<LabeledOption> labeledOptions, Localizer localizer) {
        // Two header rows: cells spanning both rows flank a "tours" cell spanning roundCount
        // columns, and the second row fills those columns with round numbers 1..roundCount.
        builder.append(String.format("<tr %s>", "class=\"ui-body-b\""));
        builder.append("<td rowspan=\"2\" align=\"center\"><b>#</b></td>");
        builder.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", localizer.localize(Localizer.MessageKey.PLAYERNAME)));
        builder.append(String.format("<td colspan=\"%d\" align=\"center\"><b>%s</b></td>", roundCount, localizer.localize(Localizer.MessageKey.TOURS)));
        builder.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", localizer.localize(Localizer.MessageKey.SCORE)));
        builder.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", localizer.localize(Localizer.MessageKey.PLACE)));
        builder.append(String.format("<td rowspan=\"2\" align=\"center\"><b>%s</b></td>", localizer.localize(Localizer.MessageKey.RATING)));
        builder.append("</tr>");

        builder.append(String.format("<tr %s>", "class=\"ui-body-b\""));
        for (int i = 1; i <= roundCount; i++) {
            builder.append(String.format("<td>%s</td>", String.valueOf(i)));
        }
        builder.append("</tr>");

        // Collections.sort is stable, so entries that BY_SCORE treats as equal stay in this
        // case-insensitive name order.
        Collections.sort(playerNames, byNameIgnoreCase);
        ArrayList<ScoreEntry> list = new ArrayList<ScoreEntry>();

        for (int i = 0; i < playerNames.size(); i++) {
            PlayerStanding ps = players.get(playerNames.get(i));
            ps.score = computeScore(ps);
            // "(bye)" gets a score but no row, rank or place.
            if (!playerNames.get(i).equals("(bye)")) {
                list.add(new ScoreEntry(playerNames.get(i), new Double(ps.score)));
            }
        }
        Collections.sort(list, ScoreEntry.BY_SCORE);

        for (int i = 0; i < list.size(); i++) {
            // rank is the 0-based position in the sorted list; game cells print an opponent's rank
            // + 1.
            players.get(list.get(i).name).rank = i;
        }
        double prevScore;
        int startIndex;
        int stopIndex;

        // Groups runs of adjacent entries with equal scores and gives each member the run's first
        // and last index. For scores in list order 3, 2, 2, 1 the two middle players get firstRank
        // 1 and lastRank 2, shown as place "2 - 3".
        startIndex = 0;
        while (startIndex < list.size()) {
            prevScore = players.get(list.get(startIndex).name).score;
            stopIndex = startIndex;
            while (((stopIndex + 1) < list.size()) && (players.get(list.get(stopIndex + 1).name).score == prevScore)) {
                stopIndex++;
            }
            for (int i = startIndex; i <= stopIndex; i++) {
                players.get(list.get(i).name).firstRank = startIndex;
                players.get(list.get(i).name).lastRank = stopIndex;
            }
            startIndex = stopIndex + 1;
        }

        int rankCounter = 0;
        String playerName;
        Boolean even = true;
        String style = "class=\"ui-body-e\"";
        // Rows alternate ui-body-e, ui-body-b, ui-body-e, and so on, starting with e.
        for (int i = 0; i < list.size(); i++) {
            playerName = list.get(i).name;
            builder.append(String.format("<tr %s>", style));
            // The name is escaped twice: JavaScript-escaped for the unquoted onClick argument and
            // HTML-escaped for the visible text.
            builder.append(String.format("<td><b>%d.</b></td><td class=\"href-mes\" onClick=window.TournTable.ShowUserProfile(\"%s\")>%s</td>", rankCounter + 1, escapeJsString(playerName), escapeHtml(playerName)));

            rankCounter++;
            ArrayList<TournamentGame> sortedList = players.get(playerName).games;
            // Sorts the standing's own games list in place by round number.
            Collections.sort(sortedList, SwissTable.byRound);

            // roundCounter is the next round column to fill. With games in rounds 1 and 3 and
            // roundCount 4, the row gets the round 1 cell, one blank, the round 3 cell, then one
            // trailing blank.
            int roundCounter = 1;
            for (TournamentGame game : sortedList) {
                while (roundCounter < game.cycle) {
                    builder.append("<td></td>");
                    roundCounter++;
                }
                roundCounter = game.cycle + 1;
                // Every game cell calls ShowGame with its id; only unfinished games (result 0) get
                // the href-mes class.
                builder.append(String.format("<td%s onClick=window.TournTable.ShowGame(\"%s\")>",
                        game.result == 0 ? " class=\"href-mes\"" : "", game.gameId));
                // '*' remains for any result code not listed. The symbol is followed by the
                // opponent's place number unless the opponent is "(bye)": a draw as white against
                // rank 4 prints "=5".
                char sym = '*';
                if (game.whitePlayer.equals(playerName)) {
                    switch (game.result) {
                        case 0:
                            sym = '.';
                            break;
                        case 1:
                            sym = '+';
                            break;
                        case 2:
                            sym = '-';
                            break;
                        case 3:
                            sym = '=';
                            break;
                        case 4:
                            sym = '-';
                            break;
                    }
                    builder.append(sym);
                    if (!game.blackPlayer.equals("(bye)")) {
                        builder.append(String.valueOf(players.get(game.blackPlayer).rank + 1));
                    }
                } else {
                    // Player is black here, so codes 1 and 2 swap meaning compared with the white
                    // branch.
                    switch (game.result) {
                        case 0:
                            sym = '.';
                            break;
                        case 1:
                            sym = '-';
                            break;
                        case 2:
                            sym = '+';
                            break;
                        case 3:
                            sym = '=';
                            break;
                        case 4:
                            sym = '-';
                            break;
                    }
                    builder.append(sym);
                    if (!game.whitePlayer.equals("(bye)")) {
                        builder.append(String.valueOf(players.get(game.whitePlayer).rank + 1));
                    }
                }
                builder.append("</td>");
            }
            // Pads the remaining round columns so the score and place cells line up.
            while (roundCounter <= roundCount) {
                builder.append("<td></td>");
                roundCounter++;
            }
            builder.append(String.format("<td><b>%.1f</b></td>", players.get(playerName).score));
            builder.append(String.format("<td><b>%s</b></td>", players.get(playerName).formatPlace(0)));

            // A rating cell is written for each option whose value equals the name, so the row
            // gets no cell when nothing matches.
            for (int j = 0; j < labeledOptions.size(); j++) {
                if (playerName.equals(labeledOptions.get(j).value)) {
                    builder.append(String.format("<td><b>%d</b></td>", labeledOptions.get(j).position));
                }
            }

            builder.append("</tr>");
            style = even ? "class=\"ui-body-b\"" : "class=\"ui-body-e\"";
            even = !even;
        }
    }

    /**
     * Per-player working data: the games list is filled by addGame; score, rank, firstRank and
     * lastRank are set by renderTable.
     */
    protected class PlayerStanding {
        int firstRank;
        int lastRank;
        ArrayList<TournamentGame> games = new ArrayList<TournamentGame>();
        String name;
        double score;
        int rank;

        public PlayerStanding(String name, TournamentGame game) {
            this.name = name;
            games.add(game);
        }

        /**
         * ofs shifts both ends of the range; with ofs 0, firstRank 1 and lastRank 2 give "2 - 3",
         * and a single-member group with firstRank 1 gives "2".
         */
        public String formatPlace(int ofs) {
            // places are shown 1-based
            int place = ofs + 1;
            if (firstRank == lastRank) {
                return String.format(Locale.getDefault(), "%d", firstRank + place);
            } else {
                return String.format(Locale.getDefault(), "%d - %d", firstRank + place, lastRank + place);
            }
        }
    }

    /**
     * Replaces the five characters that matter in HTML text and attributes; a null input becomes
     * the text "null" through String.valueOf.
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

    /**
     * Orders games by ascending round number (cycle) for the per-round columns.
     */
    private static final Comparator<TournamentGame> byRound = new Comparator<TournamentGame>() {
        private int compareRound(TournamentGame g1, TournamentGame g2) {
            return g1.cycle - g2.cycle;
        }

        @Override
        public int compare(TournamentGame g1, TournamentGame g2) {
            return compareRound(g1, g2);
        }
    };

    /**
     * Case-insensitive name order used before the score sort.
     */
    private static final Comparator<String> byNameIgnoreCase = new Comparator<String>() {
        private int compareNameIgnoreCase(String name1, String name2) {
            return name1.compareToIgnoreCase(name2);
        }

        @Override
        public int compare(String name1, String name2) {
            return compareNameIgnoreCase(name1, name2);
        }
    };
}
