/*
 * Toggles one castling right on the shared position when its view is clicked, then records the
 * result into history.
 */
package com.beldano.android.chessboard.positionsetup.controls.actions;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * 0-0 and 0-0-0 castling rights
 */
public class CastlingControl extends ActionControl {

    private char piece;

    public CastlingControl(View view, PositionHistory position, char piece) {
        super(view, position);
        this.piece = piece;
    }

    @Override
    public void execute() {
        // The board drops the right again unless the matching king and rook stand on their home
        // squares.
        position.toggleCastling(piece);
        position.record();
    }
}
