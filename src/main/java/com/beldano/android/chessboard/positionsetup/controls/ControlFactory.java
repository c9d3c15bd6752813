package com.beldano.android.chessboard.positionsetup.controls;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.PositionHistory;
import com.beldano.android.chessboard.positionsetup.controls.actions.CastlingControl;
import com.beldano.android.chessboard.positionsetup.controls.actions.ClearControl;
import com.beldano.android.chessboard.positionsetup.controls.actions.FenControl;
import com.beldano.android.chessboard.positionsetup.controls.actions.FlipControl;
import com.beldano.android.chessboard.positionsetup.controls.actions.NavigateControl;
import com.beldano.android.chessboard.positionsetup.controls.actions.ShiftControl;
import com.beldano.android.chessboard.positionsetup.controls.actions.SideToggleControl;
import com.beldano.android.chessboard.positionsetup.controls.handlers.PieceDropHandler;
import com.beldano.android.chessboard.positionsetup.controls.handlers.PieceMoveHandler;
import com.beldano.android.chessboard.positionsetup.controls.handlers.PieceToggleHandler;
import com.beldano.android.chessboard.positionsetup.controls.handlers.SquareTapHandler;

/**
 * Provides chessboard control objects and keeps all the controls together in one place.
 */
public class ControlFactory {
    
    private PositionHistory history;
    
    public ControlFactory(PositionHistory history){
        this.history = history;
    }

    /**
     * Returns a control that loads position from the string supplied
     * @param fen position in Forsyth-Edwards Notation
     * @return control object
     */
    public FenControl fenControl(String fen){
        // The control has no view, so onClick never runs it; call execute() on it directly.
        return new FenControl(history, fen);
    }

    /**
     * Returns a control that clears board
     * @return control object
     */
    public PositionControl clearControl(View view){
        // Every control built here shares the same history, so an edit made through one is seen by
        // all.
        return new ClearControl(view, history);
    }

    /**
     * Returns a control bound to the piece supplied
     * @param piece - char value of the piece represented by control
     * @return control object
     */
    public PositionControl pieceSelectControl(View control, char piece) {
        // The returned control is a PieceToggleHandler bound to the given view and piece.
        return new PieceToggleHandler(control, history, piece);
    }

    /**
     * Returns a control that shifts position on the board
     * @param x - number of files to shift position on
     * @param y - number of ranks to shift position on
     * @return control object
     */
    public PositionControl shiftControl(View control, int x, int y){
        // Here x counts files and y counts ranks. ShiftControl passes them to shift() in the
        // opposite order.
        return new ShiftControl(control, history, x, y);
    }

    /**
     * Returns a control that can navigate through different position states
     * @param backward - boolean value that defines control direction
     * @return - control object that leads back or forward depending on backward flag
     */
    public PositionControl navigateControl(View control, boolean backward){
        return new NavigateControl(control, history, backward);
    }

    /**
     * Returns a {@link PositionControl} object for position setup action
     * @return - {@link PositionControl} object for position setup action
     */
    public PositionControl startPositionControl(View control){
        // The returned control is a SquareTapHandler.
        return new SquareTapHandler(control, history);
    }

    /**
     * Returns a {@link PositionControl} object that flips board vertically or horizontally
     *
     * @param key - true to flip vertically, false to mirror horizontally
     * @return - {@link PositionControl} object that flips view
     */
    public PositionControl flipControl(View control, boolean key){
        // Passing true makes the control swap colours and side to move as well.
        return new FlipControl(control, history, key);
    }

    /**
     * Returns a {@link PositionControl} object that switches 0-0-0 and 0-0 on board if possible
     *
     * @param key - a value defining which castling schema to switch
     * @return - {@link PositionControl} object that toggles castling right
     */
    public PositionControl castlingControl(View control, char key){
        return new CastlingControl(control, history, key);
    }

    /**
     * Returns a {@link PositionControl} object for position setup action
     *
     * @return - {@link PositionControl} object for position setup action
     */
    public PositionControl clearCastlingControl(View control){
        // The returned control is a PieceMoveHandler.
        return new PieceMoveHandler(control, history);
    }

    /**
     * Returns a {@link PositionControl} object that switches side to act
     *
     * @return - {@link PositionControl} changes a side to act and vice versa
     */
    public PositionControl sideToggleControl(View control){
        return new SideToggleControl(control, history);
    }

    /**
     * Returns a {@link PositionControl} object for position setup action
     *
     * @return - {@link PositionControl} object for position setup action
     */
    public PositionControl emptyBoardControl(View control){
        // The returned control is a PieceDropHandler.
        return new PieceDropHandler(control, history);
    }
}
