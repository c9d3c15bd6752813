package com.beldano.android.chessboard.positionsetup.controls.handlers;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Move handler that removes a piece from a tapped square and moves pieces on drag gestures.
 */
public class SquareTapHandler extends PieceMoveHandler {

    /**
     * Constructs move handler that processes tap gestures over squares.
     * @param v View, on which piece motion operates.
     * @param model Board model associated with the view.
     */
    public SquareTapHandler(View v, PositionHistory model) {
        super(v, model);
    }

    @Override
    public void onMove(byte fx, byte fy, byte tx, byte ty) {
        // A tap arrives as a move whose source and target squares match; here it removes the piece
        // instead of reaching the base handler, which ignores it.
        if ((fx == tx) && (fy == ty)) {
            position.removePiece(fx, fy);
            position.record();
        } else {
            super.onMove(fx, fy, tx, ty);
        }
    }

}
