/*
 * Maps server wire names to game outcomes and sorts each outcome into white win, black win, draw
 * or interrupted; NONE falls in none of these groups.
 */
package com.beldano.net;

public enum GameResult {
  WHITERESIGN, BLACKRESIGN, DRAW, FLAGWHITE, FLAGBLACK, ADJOURN, DRAW50MOVES, DRAWREPETITION, WHITEMATE, BLACKMATE, STALEMATE, DRAWNOMATERIAL, BREAK, WHITEWINS, BLACKWINS, NOEXAMINERS, ADJUDGEWHITE, ADJUDGEBLACK, ADJUDGEDRAW, ADJUDGEDEFEAT, ABORT, WHITEFLAGDRAW, BLACKFLAGDRAW, NONE;

  /**
   * Entries must stay in the same order as the constants, because fromWireName and toString pair
   * them by ordinal.
   */
  private final static String[] resultStrings = {"whiteresign", "blackresign", "draw", "flagwhite", "flagblack", "adjourn", "draw50moves", "drawrepetition", "whitemate", "blackmate", "stalemate", "drawnomaterial", "break", "whitewins", "blackwins", "noexaminers", "adjudgewhite", "adjudgeblack", "adjudgedraw", "adjudgedefeat", "abort", "whiteflagdraw", "blackflagdraw", "none"};

  /**
   * This is a linear, case-sensitive exact match; an unknown name returns null, and a null str
   * throws on equals.
   */
  public static GameResult fromWireName(String str) {
    for (int i = 0; i < resultStrings.length; ++i) {
      if (str.equals(resultStrings[i])) {
        return values()[i];
      }
    }

    return null;
  }

  public boolean isWhiteWin() {
    return (this == WHITEMATE || this == WHITEWINS || this == BLACKRESIGN || this == FLAGBLACK || this == ADJUDGEWHITE);
  }

  public boolean isBlackWin() {
    return (this == BLACKMATE || this == BLACKWINS || this == WHITERESIGN || this == FLAGWHITE || this == ADJUDGEBLACK);
  }

  public boolean isDraw() {
    return (this == DRAW || this == DRAW50MOVES || this == DRAWREPETITION || this == STALEMATE || this == DRAWNOMATERIAL || this == ADJUDGEDRAW || this == WHITEFLAGDRAW || this == BLACKFLAGDRAW);
  }

  public boolean isAborted() {
    // ADJOURN and BREAK count here together with ABORT, so callers treat them as unfinished rather
    // than decided.
    return (this == ADJOURN || this == BREAK || this == NOEXAMINERS || this == ADJUDGEDEFEAT || this == ABORT);
  }

  @Override
  public String toString() {
    return resultStrings[ordinal()];
  }
}
