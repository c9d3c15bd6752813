package com.beldano.android.chessboard.positionsetup.controls.handlers;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Move handler that processes one piece type at a time. If active piece type has been selected on a view and
 * one of square of the same piece type on a board is tapped, the piece is removed. Otherwise, whatever was on
 * the square is replaced with a selected piece.
 */
public class PieceToggleHandler extends PieceMoveHandler {

    private char piece; //Active piece type symbol.

    /**
     * Constructs listener for a replaceable piece type.
     * @param v View, on which the chess board is displayed.
     * @param model Board model, associated with the view.
     * @param p Symbol of a piece.
     */
    public PieceToggleHandler(View v, PositionHistory model, char p) {
        super(v, model);
        piece = p;
    }

    @Override
    public void onMove(byte fx, byte fy, byte tx, byte ty) {
        // Drags move pieces as in the base handler; only a tap, with equal source and target
        // squares, toggles the selected piece type.
        if (!(fx == tx) || !(fy == ty)) {
            super.onMove(fx, fy, tx, ty);
            return;
        }
        // Only the exact active piece type is removed; an empty square or any other piece is
        // overwritten with it.
        if (position.getPiece(fx, fy) == position.charToPiece(piece)) {
            position.removePiece(fx, fy); //Toggling off
        } else {
            position.setPiece(position.charToPiece(piece), fx, fy); //Toggling on
        }
        // Both branches change the board, so castling state is refreshed once here.
        position.record();
    }

}
