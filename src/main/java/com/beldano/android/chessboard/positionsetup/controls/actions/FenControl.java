/*
 * Loads a fixed FEN string into the shared position and records it in history.
 */
package com.beldano.android.chessboard.positionsetup.controls.actions;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Loads a board position from FEN string
 */
public class FenControl extends ActionControl {

    private String fen;

    public FenControl(PositionHistory position, String fen) {
        // Built with no view, so a click never matches and execute must be called directly.
        super(null, position);
        this.fen = fen;
    }

    @Override
    public void execute() {
        position.setFen(fen);
        position.record();
    }
}
