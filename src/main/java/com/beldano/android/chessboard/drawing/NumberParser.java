/*
 * Parses an integer in the given radix, returning the supplied default instead of throwing on
 * malformed text.
 */
package com.beldano.android.chessboard.drawing;

public class NumberParser {

    public static int parseIntOrDefault(String number, int radix, int defaultValue) {
        try {
            return Integer.parseInt(number, radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
