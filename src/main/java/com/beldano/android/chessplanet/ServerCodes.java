/*
 * Shared server constants. examineCode follows the ordinal of PlayerSide.examine, so reordering
 * that enum changes its value. isSpecialResult is true only for code -17.
 */
package com.beldano.android.chessplanet;

import com.beldano.gamer.PlayerSide;

public interface ServerCodes {
    int examineCode = PlayerSide.examine.ordinal();

    class ResultCodes {
        static boolean isSpecialResult(int code) {
            if (code == -17) {
                return true;
            }
            return false;
        }
    }
}
