/*
 * Holds progress dialog settings in fields until the platform asks for the dialog, then builds a
 * ProgressDialog from the ones that were set. The chained setters only change fields, so they must
 * run before the dialog is created to take effect; afterwards only updateProgress reaches the live
 * dialog. A cancel is passed to the optional listener before the base class handles it.
 */
package com.beldano.android.chessplanet.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.beldano.android.ui.filechooser.AppDialog;

/**
 * Dialog fragment that wraps a ProgressDialog.
 *
 * Setters return this so that calls can be chained.
 */
public class ProgressDialogFragment extends AppDialog {
    /**
     * A null message or -1 in an int field means unset, so onCreateDialog leaves the
     * ProgressDialog default in place; a real value of -1 can therefore never be applied.
     */
    private String message = null;
    private int progress = -1;
    private int style = -1;
    private int max = -1;

    private ButtonInfo button = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public ProgressDialogFragment setProgress2(int progress) {
        this.progress = progress;
        return this;
    }

    /**
     * Keeps a single button; a later call replaces the earlier one.
     */
    public ProgressDialogFragment setButton( int button, String text, DialogInterface.OnClickListener listener ) {
        this.button = new ButtonInfo(button, text, listener);
        return this;
    }

    public ProgressDialogFragment setCancelListener( DialogInterface.OnCancelListener listener ) {
        cancelListener = listener;
        return this;
    }

    public ProgressDialogFragment setMessage(String msg) {
        message = msg;
        return this;
    }

    public ProgressDialogFragment setMax(int maxVal) {
        max = maxVal;
        return this;
    }

    public ProgressDialogFragment setStyle(int progressStyle) {
        style = progressStyle;
        return this;
    }

    /**
     * Also stores the value, so a dialog built later starts at it; the cast relies on the dialog
     * being the ProgressDialog made in onCreateDialog.
     */
    public void updateProgress( int newProgress ) {
        progress = newProgress;
        if( getDialog() != null )
            ((ProgressDialog)getDialog()).setProgress(progress);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if( cancelListener != null )
            cancelListener.onCancel(dialog);

        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, whereas WelcomeDialog and ChallengeAddDialog clear it
        // after.
        applyStyle = false;

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pr = new ProgressDialog( getActivity() );
        if( message != null )
            pr.setMessage(message);
        if( style != -1 )
            pr.setProgressStyle(style);
        if( progress != -1 )
            pr.setProgress( progress );
        if( max != -1 )
            pr.setMax( max );
        if( button != null )
            pr.setButton( button.which, button.text, button.listener );

        return pr;
    }

    private class ButtonInfo {
        public final int which;
        public final String text;
        public final DialogInterface.OnClickListener listener;

        public ButtonInfo(int button, String text, DialogInterface.OnClickListener listener) {

            this.which = button;
            this.text = text;
            this.listener = listener;
        }
    }
}
