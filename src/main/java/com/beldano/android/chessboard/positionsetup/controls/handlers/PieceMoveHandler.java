package com.beldano.android.chessboard.positionsetup.controls.handlers;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.beldano.android.chessboard.positionsetup.controls.PositionControl;
import com.beldano.android.chessboard.positionsetup.board.PositionHistory;
import com.beldano.android.resources.R;

/**
 * Piece handler, that applies piece movements to board model.
 */
public class PieceMoveHandler extends PositionControl {

    /**
     * Constructs piece move handler.
     * @param v View, on which piece moves are performed.
     * @param model Board model, associated with the view.
     */
    public PieceMoveHandler(View v, PositionHistory model) {
        super(v, model);
    }

    @Override
    public void onMove(byte fx, byte fy, byte tx, byte ty) {
        // A zero-length move would otherwise copy the piece onto its own square and then delete
        // it, leaving the square empty.
        if ((fx == tx) && (fy == ty)) return;
        // The piece is copied to the target before the source is cleared; swapping these two calls
        // would move an empty square.
        position.setPiece(position.getPiece(fx, fy), tx, ty);
        position.removePiece(fx, fy);
        // Castling state is refreshed after every board edit, because a king or rook may have been
        // moved away.
        position.record();
    }

    @Override
    public void setActive(boolean enabled) {
        super.setActive(enabled);
        int color = ContextCompat.getColor(view.getContext(), enabled ? R.color.tool_background_piece_pressed
                : R.color.tool_background_piece_not_pressed);
        view.setBackgroundColor(color);
    }

}
