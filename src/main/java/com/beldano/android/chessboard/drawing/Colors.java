/*
 * Colour constants plus two parsers that turn serialized overlay data into colour ints: one reads
 * a six-digit hex string, the other maps a single colour letter.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Color;

public interface Colors {
    int YELLOW = Color.rgb(255, 255, 0);
    int RED = Color.rgb(255, 0, 0);
    int GREEN = Color.rgb(0, 255, 0);
    int LIME = Color.rgb(217, 240, 67);
    int BLUE = Color.rgb(0, 0, 255);
    int VIOLET = Color.rgb(138, 43, 226);
    int BROWN = Color.rgb(139, 69, 19);

    class HexColorParser {
        /**
         * Pairs are read in reverse order: characters 4–5 give red, 2–3 green and 0–1 blue, so
         * "0000FF" yields pure red; a pair that is not valid hex becomes 0.
         */
        public static int parse(String hexString) {
            return Color.rgb(NumberParser.parseIntOrDefault(hexString.substring(4, 6), 16, 0),
                    NumberParser.parseIntOrDefault(hexString.substring(2, 4), 16, 0),
                    NumberParser.parseIntOrDefault(hexString.substring(0, 2), 16, 0));
        }
    }

    class ColorCodeParser {
        public static int colorFor(char commandCode, char colorCode) {
            // 'I' gives lime only for command 'A'; unknown letters fall back to yellow.
            switch (colorCode) {
                case 'I':
                    return commandCode == 'A' ? Colors.LIME : Colors.YELLOW;
                case 'D':
                    return Colors.GREEN;
                case 'A':
                    return Colors.RED;
                case 'C':
                    return Colors.VIOLET;
                default:
                    return Colors.YELLOW;
            }
        }
    }
}
