package com.beldano.android.chessboard.ui;

import com.beldano.gamer.Move;

/**
 * Callback for a chosen move.
 */

public interface GameImportListener {

    /**
     * Called with the chosen move.
     * @param move Chosen move.
     */
    void onMoveChosen(Move move);

}
