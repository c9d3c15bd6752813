package com.beldano.android.chessboard.positionsetup.controls;

import android.os.Bundle;
import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;

/**
 * Base class for all the chessboard controls (piece selectors, buttons etc), that
 * organizes basic control functionality
 */
public abstract class PositionControl {

    private boolean active;
    protected View view;
    protected PositionHistory position;

    /**
     * Initializes control with a view that represents it and a position to which it should be
     * applied
     *
     * @param view - a {@link View} object, associated with a particular control
     * @param position - a {@link PositionHistory} object, representing chessboard
     */
    public PositionControl(View view, PositionHistory position){
        this.view = view;
        this.position = position;
    }

    /**
     * Occurs when piece is selected in a control
     * @param piece - value of the piece selected
     * @param square - value of the square
     */
    public void onPieceSelected(byte piece, byte square) {
        // do nothing by default
    }

    /**
     * Allows completing operation when move on a chessboard is performed
     * @param startFile - value of x coordinate where move starts
     * @param startRank - value of y coordinate where move starts
     * @param endFile - value of x coordinate where move ends
     * @param endRank - value of y coordinate where move ends
     */
    public abstract void onMove(byte startFile, byte startRank, byte endFile, byte endRank);

    /**
     * Saves this control to supplied {@code bundle}
     * @param b - {@link Bundle} object to save objects to
     */
    public void saveState(Bundle b, String tag){
        // The tag keeps the keys of separate controls distinct within one Bundle.
        b.putBoolean(tag + "isActive", active);
    }

    /**
     * Sets control activity state
     * @param active - true if this control is active
     */
    public void setActive(boolean active){
        this.active = active;
    }

    /**
     * Checks if this control is active
     * @return true if this control is active
     */
    public boolean isActive(){
        return this.active;
    }
    
    /**
     * Intercepts click on a view associated with this control
     * @param control view clicked
     * @return true if control is active after click, false otherwise
     */
    public boolean onClick(View control) {
        // Every control receives the click. Only the control whose own view was clicked becomes
        // active, and all the others are deactivated.
        boolean t = view.equals(control);
        setActive(t);
        return t;
    }

    /**
     * Restores control state from saved {@code bundle}
     * @param b - {@link Bundle} object to restore objects from
     */
    public void restoreState(Bundle b, String tag){
        if (b != null){
            // A missing key restores as false. A null bundle leaves the current state unchanged.
            setActive(b.getBoolean(tag + "isActive"));
        }
    }
}
