/*
 * Reuses the challenge form to create or edit a seek identified by seek_num: a number of 0 or more
 * prefills the form from the given Challenge and labels the button as edit, while a negative one
 * starts from fixed defaults. Instead of sending a request, submit hands the result to handler.
 */
package com.beldano.android.chessplanet.ui.dialog.challenge;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ServerCodes;
import com.beldano.c.model.Challenge;

public class SeekEditDialog extends ChallengeAddDialog {
    /**
     * Set in onCreateView and read by submit, which only the view's Add button can trigger.
     */
    private int seekNum;

    public static SeekEditDialog newInstance(int rights, int seekNum, Challenge ch) {
        SeekEditDialog frag = new SeekEditDialog();
        Bundle args = new Bundle();
        args.putInt( "rights", rights );
        args.putInt( "seek_num", seekNum );
        args.putSerializable( "challenge_data", ch );
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void submit() {
        Challenge ch = buildChallenge();
        // Overrides whatever kind buildChallenge chose from the login field.
        ch.setKind( Challenge.ChallengeKind.Quick );

        // Packs seek_num with the Challenge so the receiver gets both; the Message carries what
        // 254 and arg1 60, and the listener from setupViews dismisses afterwards.
        Bundle b = new Bundle();
        b.putInt("seek_num", seekNum);
        b.putSerializable("challenge_data", ch);

        // submit data outside the dialog
        Message msg = Message.obtain( handler, 254, 60, 0, b );
        msg.sendToTarget();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        seekNum = getArguments().getInt("seek_num");
        // Unlike the base dialog, favorites are neither read nor saved here.
        int rights = getArguments().getInt("rights");

        setTitle3( getString(R.string.dialog_seek_edit) );

        View v = inflater.inflate( R.layout.dialog_challenges_add, container, false );
        setupViews(v, rights);

        opponentLogin.setVisibility( View.GONE );

        if( seekNum >= 0) {
            Challenge ch = (Challenge) getArguments().getSerializable("challenge_data");

            colorChoice.setSelection(ch.getColor().ordinal());
            timeControlPicker.setValue(ch.getTime());
            incrementPicker.setValue( ch.getInc() + 60 );
            ratedCheck.setChecked(ch.isRated());
            chess960Check.setChecked(ch.isChess960());

            addButton.setText( R.string.button_edit );
        }
        else {
            colorChoice.setSelection( ServerCodes.examineCode );
            timeControlPicker.setValue( 5 );
            // Picker value 60 means increment 0, so the defaults are time 5 with no increment,
            // rated and not chess960.
            incrementPicker.setValue( 60 );
            ratedCheck.setChecked( true );
            chess960Check.setChecked( false );

            addButton.setText( R.string.button_add );
        }

        return v;
    }
}
