/*
 * Collects a new team's name and a message and posts them to the owning handler as what 254, arg1
 * 60, with a TeamRequest.Participant serialized under key_team_info; cancel only closes the
 * dialog.
 */
package com.beldano.android.chessplanet.ui.dialog.team;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.c.model.TeamRequest;

public class CreateTeamDialog  extends CommonDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle2(R.string.team_create_new);

        View view = inflater.inflate(R.layout.team_dialog_create, container, false);

        final Button createTeam = (Button)view.findViewById(R.id.create_team);
        final EditText teamName = (EditText)view.findViewById(R.id.new_team_name);
        final EditText teamMessage = (EditText)view.findViewById(R.id.team_create_message);

        createTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The team name fills both login and displayName, and the message text goes into
                // the email field; nothing is checked, so empty fields are sent as empty strings.
                TeamRequest.Participant playerInfo = new TeamRequest.Participant();
                playerInfo.login = teamName.getText().toString();
                playerInfo.displayName = teamName.getText().toString();
                playerInfo.email = teamMessage.getText().toString();
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_team_info", playerInfo);
                // arg1 60 is shared with the join offer sent by TeamJoinDialog; the two messages
                // differ in bundle key and in the type of object stored.
                Message.obtain(handler, 254, 60, 0, bundle).sendToTarget();

                dismiss();
            }
        });

        Button cancel = (Button) view.findViewById(R.id.team_create_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
