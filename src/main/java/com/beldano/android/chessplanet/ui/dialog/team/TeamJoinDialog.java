/*
 * Lets the user offer another player a place in a team. The caller supplies the sender's name and
 * the team id through newInstance, and the offer button builds a TeamRequest from them plus the
 * typed login. The request goes to the owning handler as what 254, arg1 60, under
 * team_demand_data, and then the dialog closes; cancel just closes it.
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

public class TeamJoinDialog extends CommonDialog {

    public static TeamJoinDialog newInstance(String myName, int teamId) {
        TeamJoinDialog dialog = new TeamJoinDialog();
        Bundle args = new Bundle();
        args.putString("my_name", myName);
        args.putInt("team_id", teamId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both values come from the arguments bundle, so they are still there when the fragment is
        // recreated; a missing team_id would read as 0.
        final String myName = getArguments().getString("my_name");
        final int teamId = getArguments().getInt("team_id");
        setTitle2(R.string.team_offer_join);

        View view = inflater.inflate(R.layout.dialog_team_offer_join, container, false);

        Button offerJoin = (Button)view.findViewById(R.id.team_offer_join);
        final EditText username = (EditText)view.findViewById(R.id.username);

        offerJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamRequest teamRequest = new TeamRequest();
                // Action 4 is a fixed value, and the typed login is used exactly as entered, even
                // when it is empty.
                teamRequest.action = 4;
                teamRequest.senderLogin = myName;
                teamRequest.userLogin = username.getText().toString();
                teamRequest.teamId = teamId;

                Bundle bundle = new Bundle();
                bundle.putSerializable("team_demand_data", teamRequest);
                Message.obtain(handler, 254, 60, 0, bundle).sendToTarget();
                dismiss();
            }
        });

        Button cancelOffer = (Button) view.findViewById(R.id.team_cancel_offer);
        cancelOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
