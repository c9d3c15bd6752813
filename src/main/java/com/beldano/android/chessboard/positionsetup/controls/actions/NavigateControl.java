/*
 * Steps the shared position one entry back or forward through its recorded history on click, then
 * tells the listener the resulting FEN.
 */
package com.beldano.android.chessboard.positionsetup.controls.actions;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Buttons that are responsible for navigation in board history
 */
public class NavigateControl extends ActionControl {

    private boolean backward;

    public NavigateControl(View view, PositionHistory position, boolean backward) {
        super(view, position);
        this.backward = backward;

    }

    @Override
    public void execute() {
        if (backward) {
            position.back();
            // back does nothing at the first entry, but the listener is still notified with the
            // current FEN.
            position.notifyListener();
        } else {
            position.forward();
            position.notifyListener();
        }
    }
}
