/*
 * Asks for the password of a tournament whose id is passed through newInstance. On OK it sends a
 * TOURN_JOIN request through CoreClient, with the id as the sequence and the typed text as the
 * request text, and then closes. Cancel closes the dialog without sending anything.
 */
package com.beldano.android.chessplanet.ui.dialog.tournament;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.protocol.command.Request;

public class TournamentPasswordDialog extends CommonDialog {

    /**
     * Kept as a field rather than a local, and the OK listener reads it only when pressed, so the
     * text sent is whatever is in the box at that moment.
     */
    private EditText passwordField;

    public static TournamentPasswordDialog newInstance(int id) {
        TournamentPasswordDialog dialog = new TournamentPasswordDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // Unlike ChangePasswordDialog, the inherited cancelable flag is cleared after the base
        // onCreate has run, not before.
        cancelable = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int tournamentId = getArguments().getInt("id");
        setTitle2(R.string.dialog_tourn_enter_password_title);

        View view = inflater.inflate(R.layout.dialog_tournaments_password, container, false);
        passwordField = (EditText) view.findViewById(R.id.tourn_password);

        final Button tournPassOk = (Button) view.findViewById(R.id.tourn_pass_ok);
        tournPassOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoreClient.sendRequest(getActivity(), Request.create(Request.RequestType.TOURN_JOIN).setSequence(tournamentId).setText(passwordField.getText().toString()));
                dismiss();
            }
        });

        final Button tournPassCancel = (Button) view.findViewById(R.id.tourn_pass_cancel);
        tournPassCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }
}
