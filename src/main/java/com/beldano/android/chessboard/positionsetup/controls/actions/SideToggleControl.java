/*
 * Switches the side to move on the shared position when clicked and records it; recording also
 * rechecks the selected en-passant square for the new side.
 */
package com.beldano.android.chessboard.positionsetup.controls.actions;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Changes side  to make a move
 */
public class SideToggleControl extends ActionControl {

    public SideToggleControl(View view, PositionHistory position) {
        super(view, position);
    }

    @Override
    public void execute() {
        position.toggleSideToMove();
        position.record();
    }
}
