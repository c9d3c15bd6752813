/*
 * Shows a form for filing a complaint against a player. newInstance stores the player's login and
 * an optional chat line in the fragment arguments, and onCreateView pre-fills the form from them.
 * The send button packs the three fields into a PlayerInfo, sends it to CoreClient as a
 * PLAYERS_COMPLAIN request and then dismisses the dialog. Cancel only dismisses.
 */
package com.beldano.android.chessplanet.ui.dialog.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.c.model.PlayerInfo;
import com.beldano.protocol.command.Request;

public class ComplaintDialog extends CommonDialog {
	
	private EditText playerNameEdit;
	private EditText chatMessageEdit;
	private EditText reasonEdit;
	
	public static ComplaintDialog newInstance(String login, String text) {
		ComplaintDialog fragment = new ComplaintDialog();
	    Bundle args = new Bundle();
	    args.putString("login", login);
	    args.putString("chat_text", text);
	    fragment.setArguments(args);
	    return fragment;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The field is assigned before super.onCreate runs, so any use of it inside the
		// superclass's onCreate already sees false.
		persistent = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String login = getArguments().getString("login");
		String chatText = getArguments().getString("chat_text");
		
		setTitle2(R.string.dialog_player_complaint_title);
		View dlgView = inflater.inflate(R.layout.dialog_complain, container, false);
		
		playerNameEdit = (EditText) dlgView.findViewById(R.id.complaint_player_name);
		playerNameEdit.setText(login);
		chatMessageEdit = (EditText) dlgView.findViewById(R.id.complaint_chat_message);
		// With no chat text, both the message field and its caption are hidden, so the complaint
		// covers only the player and a reason.
		if (chatText != null) {
			chatMessageEdit.setText(chatText);
		} else {
			((TextView) dlgView.findViewById(R.id.complaint_chat_message_title)).setVisibility(View.GONE);
			chatMessageEdit.setVisibility(View.GONE);
		}
		reasonEdit = (EditText) dlgView.findViewById(R.id.complaint_reason);
				
		((Button) dlgView.findViewById(R.id.send)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// PlayerInfo fields are reused as the request's slots: key holds the player name,
				// note holds the reason and value holds the chat text. The chat field is read even
				// when it is hidden.
				PlayerInfo info = new PlayerInfo();
				info.key = playerNameEdit.getText().toString();
				info.note = reasonEdit.getText().toString();
				info.value = chatMessageEdit.getText().toString();
				CoreClient.sendRequest(getActivity(), Request.create(Request.RequestType.PLAYERS_COMPLAIN).setPayload(info));
				dismiss();				
			}
		});
		
		((Button) dlgView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		return dlgView;
	}
}
