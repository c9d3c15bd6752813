package com.beldano.android.chessboard.positionsetup.controls.handlers;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Move handler that passes the file of a tapped square to the board model; other gestures move pieces.
 */
public class PieceDropHandler extends PieceMoveHandler {

    /**
     * Constructs move handler that processes tap gestures over squares.
     * @param v View, on which piece motion operates.
     * @param model Board model associated with the view.
     */
    public PieceDropHandler(View v, PositionHistory model) {
        super(v, model);
    }

    @Override
    public void onMove(byte fx, byte fy, byte tx, byte ty) {
        // A tap passes only the file of the square to the model and ignores the rank; drags fall
        // through to the normal piece move.
        if ((fx == tx) && (fy == ty)) {
            position.selectPawnFile(fx);
            position.record();
        } else {
            super.onMove(fx, fy, tx, ty);
        }
    }

}
