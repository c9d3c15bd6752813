/*
 * Builds a team challenge (a Seek) from a form and hands it to the owning handler as a message
 * with what 254 and arg1 50, the Seek serialized in the bundle under challenge_data. The team data
 * comes in as a serialized GameNode: its root gives the sending team's id, and its variations are
 * searched to turn a typed accepter name into a team id. The challenge runs from the moment OK is
 * pressed until 24 hours later.
 */
package com.beldano.android.chessplanet.ui.dialog.team;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.android.util.NumberUtils;
import com.beldano.c.model.GameNode;
import com.beldano.c.model.Seek;
import com.beldano.c.model.Tournament;

import java.util.Date;

public class AddTeamSeekDialog extends CommonDialog {

    /**
     * Set in onCreateView, so indexOfMember can only be used once the view has been created.
     */
    private GameNode myTeams;

    public static AddTeamSeekDialog newInstance(GameNode data) {
        AddTeamSeekDialog dialog = new AddTeamSeekDialog();
        Bundle args = new Bundle();
        args.putSerializable("my_teams_info", data);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns the id, not a position, of the first variation whose name equals the given text
     * exactly, or -1 when none matches.
     */
    public int indexOfMember(String login) {
        for (Tournament team : myTeams.getVariations())
            if (team.getName().equals(login))
                return team.getId();
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myTeams = (GameNode) getArguments().getSerializable("my_teams_info");
        final int myTeamId = myTeams.getRoot().getId();
        setTitle2(R.string.challenge_add);

        View view = inflater.inflate(R.layout.dialog_add_team_seek, container, false);

        final EditText accepterName = (EditText) view.findViewById(R.id.tc_accepter_name);
        final CheckBox ratedCheck = (CheckBox) view.findViewById(R.id.tc_game_rated);
        final Spinner tournType = (Spinner) view.findViewById(R.id.tc_tourn_type);
        final EditText cyclesCount = (EditText) view.findViewById(R.id.tc_cycles_count);
        final EditText boardCount = (EditText) view.findViewById(R.id.tc_board_count);

        final NumberPicker timePicker = (NumberPicker) view.findViewById(R.id.tc_time);
        timePicker.setMinValue(1);
        timePicker.setMaxValue(120);
        timePicker.setValue(3);

        final NumberPicker incPicker = (NumberPicker) view.findViewById(R.id.tc_inc);
        incPicker.setMinValue(0);
        incPicker.setMaxValue(120);
        // The increment picker stores 0 to 120 but shows and sends the value minus 60, giving -60
        // to 60 with 0 as the default; for example a stored 75 is shown as 15 and sent as 15.
        incPicker.setValue(60);
        incPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return Integer.toString(i - 60);
            }
        });

        ((Button) view.findViewById(R.id.tc_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date today = new Date();
                Date tomorrow = new Date();
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int, so the end date is
                // exactly one day after now.
                tomorrow.setTime(today.getTime() + 24 * 60 * 60 * 1000);

                // An empty accepter name makes an open seek, with a first byte of 0 and an
                // accepter id of -1; otherwise the byte is 1 and the id comes from indexOfMember,
                // which can still be -1 if no team matches. The first spinner entry maps to 0 and
                // any other entry to 1, and -1 is passed as the default for the cycle and board
                // counts.
                Seek seek = new Seek(
                        accepterName.getText().toString().equals("") ? (byte)0 : (byte)1,
                        (byte) 1,
                        myTeamId,
                        accepterName.getText().toString().equals("") ? -1 : indexOfMember(accepterName.getText().toString()),
                        ratedCheck.isChecked(),
                        tournType.getSelectedItemPosition() == 0 ? (byte)0 : (byte)1,
                        NumberUtils.parseIntOrDefault(cyclesCount.getText().toString(), -1),
                        NumberUtils.parseIntOrDefault(boardCount.getText().toString(), -1),
                        today,
                        tomorrow,
                        timePicker.getValue(),
                        incPicker.getValue() - 60);

                Bundle bundle = new Bundle();
                bundle.putSerializable("challenge_data", seek);
                Message.obtain(handler, 254, 50, 0, bundle).sendToTarget();
                dismiss();
            }
        });

        ((Button) view.findViewById(R.id.tc_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

}
