package com.beldano.android.chessboard.positionsetup.controls.actions;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;
import com.beldano.android.chessboard.positionsetup.controls.PositionControl;

/**
 * Base class for controls that perform a single action when their view is clicked
 */
public abstract class ActionControl extends PositionControl {

    public ActionControl(View view, PositionHistory position) {
        super(view, position);
    }

    @Override
    public void onMove(byte start, byte end, byte x, byte y) {
        // do nothing
    }

    @Override
    public boolean onClick(View control) {
        // The action runs only when this control's own view is clicked.
        if (control.equals(view))
            execute();
        // Always returning false means action controls never become the active control.
        return false;
    }
    
    /**
     * Specifies actions should be accomplished by control
     */
    public abstract void execute();
}
