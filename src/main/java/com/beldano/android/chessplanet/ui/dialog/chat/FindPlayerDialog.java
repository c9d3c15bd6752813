/*
 * Asks for a player login and hands it to the inherited handler. Pressing find with a non-empty
 * entry posts a message with what 254 and arg1 70, carrying the login in a Bundle under "login".
 * The dialog stays open after a search, and closing it is left to the receiver or the user.
 */
package com.beldano.android.chessplanet.ui.dialog.chat;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;

public class FindPlayerDialog extends CommonDialog {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle2(R.string.player_find);		
        View dialogView = inflater.inflate(R.layout.dialog_players_find_player, container, false);        
        final EditText loginEdit = (EditText) dialogView.findViewById(R.id.login);
        dialogView.findViewById(R.id.find).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An empty entry is ignored without feedback, and no message is posted.
				if (loginEdit.getText().toString().length() == 0)
					return;
				Bundle bundle = new Bundle();
				bundle.putString("login", loginEdit.getText().toString());
				Message.obtain(handler, 254, 70, 0, bundle).sendToTarget();
			}
		});
        return dialogView;
	}
}
