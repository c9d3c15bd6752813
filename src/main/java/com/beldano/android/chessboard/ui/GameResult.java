package com.beldano.android.chessboard.ui;

/**
 * The three arrays below are indexed by ordinal. A new constant needs an entry in each of them and
 * in game_end_causes.
 */
public enum GameResult {
    NONE, // Game in progress
    WHITE_WIN, // Player playing White won
    BLACK_WIN, // Player playing Black won
    STALEMATE, // Game was stalemated
    DRAW_ON_MATERIAL; // There was no material left for either color to carry out a checkmate

    private static final String[] resultStrings = new String[]{"*", "1-0", "0-1", "1/2-1/2", "1/2-1/2"};
    private static final String[] symbols = new String[]{"*", "#", "#", "½", "½"};
    /**
     * Decisive results score ±30000, seen from White. Stalemate and draw on material score 0.
     */
    private static final int[] scores = new int[]{0, 30000, -30000, 0, 0};

    public String getResultString() {
        return resultStrings[this.ordinal()];
    }

    public String getSymbol() {
        return symbols[this.ordinal()];
    }

    public int getScore() {
        return scores[this.ordinal()];
    }
}
