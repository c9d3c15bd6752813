/*
 * Static formatters that turn game data into display text: fixed names, result notation, a
 * time-control label and clock strings. They return "-" or an empty string when a value is absent
 * or not positive.
 */
package com.beldano.android.chessplanet;

import com.beldano.net.GameResult;

import java.util.Locale;

public class GameFormatter {
    public static String getCasualGameName() {
        return "Casual Game";
    }

    public static String formatPositive(final int value) {
        return (value > 0) ? String.valueOf(value) : "-";
    }

    /**
     * Adds the increment only when it is positive, then classifies the sum. For example, 3 minutes
     * plus 2 gives 5, so the result is " Blitz"; 0 and 0 give "". The leading space lets the label
     * be appended directly after other text.
     */
    public static String getTimeControlName(int minutes, int increment) {
        int total = minutes + (increment > 0 ? increment : 0);
        if (total <= 0) {
            return "";
        }

        if (total <= 2) {
            return " Bullet";
        }

        if (total <= 10) {
            return " Blitz";
        }

        return " Standard";
    }

    public static String formatResult(final GameResult result) {
        return result.isWhiteWin() ? "1-0" :
                (result.isBlackWin() ? "0-1" : (result.isDraw() ? "1/2-1/2" : "*"));
    }

    public static String getServerName() {
        return "ChessOK Playing Zone";
    }

    /**
     * Returns "-" when neither part is positive. Otherwise minutes are scaled by 60, and seconds
     * are passed to the pattern only when they are positive.
     */
    public static String formatClockTime(final int minutes, final int seconds) {
        if (minutes <= 0 && seconds <= 0) {
            return "-";
        } else {
            if (seconds > 0) {
                return String.format(Locale.US, "", minutes * 60, seconds);
            } else {
                return String.valueOf(minutes * 60);
            }
        }
    }
}
