/*
 * Collects details for a new local game: event, site, and both players' names and Elo ratings.
 * Start copies the filled-in fields into a Bundle and posts it to the inherited handler (what 254,
 * arg1 258), and cancel posts arg1 257. The dialog cannot be cancelled by other means and opens
 * with the soft keyboard hidden. The start button reads the view stored by createView, so
 * createView must have run before a button press.
 */
package com.beldano.android.chessplanet.ui.dialog.game;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.filechooser.AlertDialogFragment;

public class LocalGameDialog extends AlertDialogFragment {
	
	/**
	 * The inflated body, kept so the start button can read the fields after the view is built.
	 */
	private View dialogView;
	
	/**
	 * Copies each non-empty field into the bundle under its own key. Empty fields are left out, so
	 * the receiver must treat a missing key as unset. A field missing from the view is skipped
	 * because each lookup is null-checked. Elo values are passed as raw strings without parsing.
	 */
	protected static void putGameFields(Bundle bundle, View dialogView) {
		EditText editMatch = (EditText) dialogView.findViewById(R.id.local_game_dialog_edittext_event);
		if (editMatch != null && editMatch.getText().length() > 0) {
			bundle.putString("event", editMatch.getText().toString());
		}
        
        EditText editSite = (EditText) dialogView.findViewById(R.id.local_game_dialog_edittext_site);
        if (editSite != null && editSite.getText().length() > 0) {
        	bundle.putString("site", editSite.getText().toString());        	
        }
        
        EditText editWhiteName = (EditText) dialogView.findViewById(R.id.local_game_dialog_edittext_white_name);
        if (editWhiteName != null && editWhiteName.getText().length() > 0) {
        	bundle.putString("white_name", editWhiteName.getText().toString());
        }
        
        EditText editWhiteElo = (EditText) dialogView.findViewById(R.id.local_game_dialog_edittext_white_elo);
        if (editWhiteElo != null && editWhiteElo.getText().length() > 0) {
        	bundle.putString("white_elo", editWhiteElo.getText().toString());
        }
        
        EditText editBlackName = (EditText) dialogView.findViewById(R.id.local_game_dialog_edittext_black_name);
        if (editBlackName != null && editBlackName.getText().length() > 0) {
        	bundle.putString("black_name", editBlackName.getText().toString());
        }
        
        EditText editBlackElo = (EditText) dialogView.findViewById(R.id.local_game_dialog_edittext_black_elo);
        if (editBlackElo != null && editBlackElo.getText().length() > 0) {
        	bundle.putString("black_elo", editBlackElo.getText().toString());
        }				
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View createView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_local_game, null);
		return dialogView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		persistent = true;
		
		setTitle(getString(R.string.button_new_game));
		setPositiveButton(getString(R.string.button_start), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Without a handler no message is posted, but the dialog is still dismissed.
            	if(handler != null) {
            		Bundle bundle = new Bundle();
            		putGameFields(bundle, dialogView);
            		Message.obtain(handler, 254, 258, 0, bundle).sendToTarget();	
            	}
            	dialog.dismiss();
            }
        });
		setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if(handler != null) {
            		Message.obtain(handler, 254, 257, 0).sendToTarget();	
            	}
            	dialog.dismiss();            	
            }
        });
		// Back presses and outside touches do not close the dialog, so the user must choose start
		// or cancel and one of the two messages is posted.
		setCancelable(false);
	}
    
    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Keeps the soft keyboard closed when the dialog first appears, even though the form holds
		// edit fields.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
    }
}
