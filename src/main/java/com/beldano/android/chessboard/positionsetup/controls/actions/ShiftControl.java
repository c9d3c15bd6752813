/*
 * Shifts all pieces by a fixed offset on click, wrapping around board edges, and records the
 * result.
 */
package com.beldano.android.chessboard.positionsetup.controls.actions;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Shift position on chessboard
 */
public class ShiftControl extends ActionControl {

    int x, y;
    
    public ShiftControl(View view, PositionHistory position, int x, int y) {
        super(view, position);
        this.x = x;
        this.y = y;
    }

    @Override
    public void execute() {
        // shift takes ranks first, so y is passed before x; with x = 1 a piece on h1 wraps to a1.
        position.shift(y, x);
        position.record();
    }
}
