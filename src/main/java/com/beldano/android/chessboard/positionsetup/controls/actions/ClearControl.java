/*
 * Empties all squares of the shared position on click, then records it; recording recomputes
 * castling and en-passant, which an empty board no longer supports.
 */
package com.beldano.android.chessboard.positionsetup.controls.actions;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Clears board 
 */
public class ClearControl extends ActionControl {

    public ClearControl(View view, PositionHistory position) {
        super(view, position);
    }

    @Override
    public void execute() {
        position.clear();
        position.record();
    }
}
