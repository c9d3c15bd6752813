/*
 * Dialog that hosts a PositionEditor and returns the edited position. The editor reports each FEN
 * through onPositionChanged, the dialog keeps the latest one, and the OK button posts it with the
 * requested message code to the dialog's handler before closing. The starting FEN and the code
 * travel in the fragment arguments, while the editor's own state is saved and restored with the
 * dialog's state.
 */
package com.beldano.android.chessboard.positionsetup;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.beldano.android.resources.R;
import com.beldano.android.chessboard.positionsetup.board.PositionHistory.HistoryListener;
import com.beldano.android.ui.filechooser.AppDialog;

/**
 * Dialog for setting up a chess position
 */
public class PositionSetupDialog extends AppDialog implements HistoryListener {

    /**
     * Latest FEN reported by the editor; it stays null until a change is reported, in which case
     * OK sends null.
     */
    private String fen;
    /**
     * Message code for the result, read from the arguments.
     */
    private int mode;
    private PositionEditor editor;

    /**
     * @param fen  chess position in Forsyth notation
     * @param what inner dialog result
     * @return class instance
     */
    public static PositionSetupDialog newInstance(String fen, int what) {
        // Without a FEN only the code is stored, and the editor keeps its default position.
        PositionSetupDialog f = new PositionSetupDialog();
        Bundle args = new Bundle();
        if (fen != null) {
            args.putString("FEN", fen);
        }
        args.putInt("WHAT", what);
        f.setArguments(args);
        f.setStyle(STYLE_NO_TITLE, 0);
        return f;
    }

    /**
     * Remember inner result
     */
    private void readWhatArgument() {
        if (getArguments() != null) {
            // mode stays 0 when the dialog has no arguments.
            mode = getArguments().getInt("WHAT");
        }
    }

    private void bindButtons(View parent) {
        parent.findViewById(R.id.positionsetup_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        parent.findViewById(R.id.positionsetup_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message.obtain sets what to mode and obj to the FEN; the dialog closes after the
                // message is queued.
                Message.obtain(handler, mode, fen).sendToTarget();
                dismiss();
            }
        });
    }

    /**
     * Create position editor subsystem
     *
     * @param parent        root view
     * @param savedInstance saved instance state
     */
    private void setupEditor(View parent, Bundle savedInstance) {
        editor = new PositionEditor((ViewStub) parent.findViewById(R.id.positionsetup_screen), savedInstance,
                R.layout.widget_positionsetup, getContext(), this);
        // The argument FEN is loaded only on a fresh start; after re-creation the editor keeps the
        // position it restored from saved state.
        if (savedInstance == null && getArguments() != null && getArguments().getString("FEN") != null) {
            editor.loadFen(getArguments().getString("FEN"));
        }
    }

    @Override
    public void onPositionChanged(String fen) {
        this.fen = fen;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_positionsetup, container, false);
        setupEditor(view, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching clears the editor's outer listener, so later position changes no longer update
        // this dialog.
        editor.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        editor.saveState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindButtons(view);
        // mode is read here, after onCreateView has built the editor, and before any button click
        // can use it.
        readWhatArgument();
    }
}
