/*
 * Flips the shared position on click, either across the middle rank with piece colors and side to
 * move swapped, or mirrored left to right, then records it.
 */
package com.beldano.android.chessboard.positionsetup.controls.actions;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Flips position on the board
 */
public class FlipControl extends ActionControl {

    private boolean vertical;
    
    public FlipControl(View view, PositionHistory position, boolean vertical) {
        super(view, position);
        this.vertical = vertical;
    }

    @Override
    public void execute() {
        if(vertical)
            position.flipVertically();
        else
            position.mirrorHorizontal();
        position.record();
    }
}
