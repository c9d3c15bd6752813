/*
 * Inflates a layout from a ViewStub, finds the chess panel inside it, and shows a fixed set of
 * pieces on their squares without accepting moves or gestures. The constructor stores the context,
 * inflates the view, configures the panel with square marks and this object as its callback,
 * restores any saved piece arrays, then registers for preference changes. The last position given
 * to setPosition is kept so resetBoard can reapply it and saveState can persist it. Changes to the
 * coordinates and marker preferences are pushed to the panel until detach unregisters the
 * listener.
 */
package com.beldano.android.chessboard.positionsetup.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewStub;

import com.beldano.android.chessboard.BoardControl;
import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessboard.drawing.OverlayFactory;
import com.beldano.android.chessboard.gesture.GestureType;
import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.EditorFlags;
import com.beldano.android.chessboard.data.MoveHints;
import com.beldano.android.chessboard.data.PieceOnSquare;
import com.beldano.android.chessboard.data.SquareMarks;
import com.beldano.android.resources.R;

/**
 * View, used for creating custom chess positions.
 */
public class PositionSetupView implements BoardControl {

    protected ChessPanel panel;
    protected View view;

    private SquareMarks options;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private Context context; //View context

    /**
     * Last position passed to setPosition or read from the saved bundle; both stay null until one
     * of those runs.
     */
    private byte[] places;
    private byte[] pieces;

    /**
     * The context must be stored and the stub inflated before initPanel, which reads settings
     * through the context and looks the panel up in the inflated view.
     */
    public PositionSetupView(ViewStub stub, Bundle state, int layoutId, Context context) {
        this.context = context;
        stub.setLayoutResource(layoutId);
        view = stub.inflate();
        initPanel(state);
        registerPreferenceListener();
    }

    @Override
    public boolean isInteractive() {
        // Together with the null hints returned below, this keeps the board read-only.
        return false;
    }

    @Override
    public MoveHints getSquareInfo(DragMove move) {
        return null;
    }

    @Override
    public EditorFlags getMoveInfo(PieceOnSquare move) {
        return null;
    }

    @Override
    public void onGesture(GestureType type) {
        //Do nothing
    }

    @Override
    public void redraw() {
        panel.redrawBoard();
    }

    @Override
    public void resetBoard() {
        // Only a complete position is reapplied; with no saved state and no setPosition call,
        // nothing is pushed and the panel keeps its current content.
        if ((pieces != null) && (places != null)) setPosition(pieces, places);
    }


    @Override
    public void onMoveAnimationDone(byte from, byte to) {
        //Do nothing!
    }

    /**
     * Saves current view state to savedInstanceState bundle.
     * @param savedInstanceState Bundle for saving rotating data.
     */
    public void saveState(Bundle savedInstanceState) {
        panel.saveState(savedInstanceState);
        // These keys must match the ones read back in initPanel.
        savedInstanceState.putByteArray("Pieces", pieces);
        savedInstanceState.putByteArray("Places", places);
    }

    /**
     * Detaches view.
     */
    public void detach() {
        unregisterPreferenceListener();
        view = null; //Keep context!
    }

    /**
     * Sets up the panel, its options and callback.
     */
    private void setupPanel(ChessPanel p, Bundle state) {
        panel = p;
        options = new SquareMarks();
        options.setVisible(BoardSettings.isShowCoordinates(context));
        panel.setOptions(options);
        panel.setCallback(this);
        // Runs after the options and callback are set, so the restored panel already has both.
        panel.restoreState(state);
        panel.setZOrderOnTop(true);
    }

    /**
     * Sets up board position.
     * @param pieces Pieces to place on the board.
     * @param places Squares of the pieces.
     */
    protected void setPosition(byte[] pieces, byte[] places) {
        // The array references are stored, not copied, so later changes by the caller also change
        // what resetBoard and saveState use.
        this.pieces = pieces;
        this.places = places;
        panel.setBoardState(pieces, places);
    }

    /**
     * Sets up the panel and restores saved position data.
     */
    private void initPanel(Bundle state) {
        ChessPanel threadPanel = view.findViewById(R.id.positionsetup_panel);
        setupPanel(threadPanel, state);
        // On first creation the bundle is null and both arrays stay null; restored arrays are only
        // stored here, and resetBoard is what sends them to the panel.
        if (state != null) {
            pieces = state.getByteArray("Pieces");
            places = state.getByteArray("Places");
        }
    }

    /**
     * Handles changes in preferences.
     * @param key Key, that is changed.
     */
    private void onPositionChanged(String key) {
        // Keys are compared with string resources; any other preference key is ignored.
        if (key.equals(context.getString(R.string.pref_board_show_coordinates_key))) {
            options.setVisible(BoardSettings.isShowCoordinates(context));
            panel.setThreadOptions(options);
        } else if (key.equals(context.getString(R.string.pref_board_marker_key))) {
            panel.replaceOverlay("last_move", OverlayFactory.createOverlay(BoardSettings.getMarkerTheme(context)));
        }
    }

    /**
     * Registers for preference change notifications.
     */
    private void registerPreferenceListener() {
        // The listener is kept in a field so the same instance can be unregistered, and so it
        // stays reachable, since shared preferences hold listeners only weakly.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                onPositionChanged(key);
            }
        };
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Unregisters for preference change notifications.
     */
    private void unregisterPreferenceListener() {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

}
