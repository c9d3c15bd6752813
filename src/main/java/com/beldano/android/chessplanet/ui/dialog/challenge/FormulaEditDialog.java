/*
 * Edits a seek filter: the SeekFilter from the arguments fills the form, with its upper limits
 * capped for display, and OK builds a fresh SeekFilter from the fields and hands it to handler as
 * a Message with what 254 and arg1 80, carrying the filter under formula_data in a Bundle.
 */
package com.beldano.android.chessplanet.ui.dialog.challenge;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.android.util.NumberUtils;
import com.beldano.c.model.SeekFilter;

public class FormulaEditDialog extends CommonDialog {
    private EditText minRating;
    private EditText maxRating;
    private EditText minTimeControl;
    private EditText maxTimeControl;
    private EditText minIncrement;
    private EditText maxIncrement;
    private EditText maxLag;
    private CheckBox activeCheck;
    private CheckBox computerAllowedCheck;
    private Spinner ratedSpinner;
    private CheckBox chess960Check;

    /**
     * Stores the filter under formula_data, the same key the result Bundle uses.
     */
    public static FormulaEditDialog newInstance(SeekFilter formula) {
        FormulaEditDialog frag = new FormulaEditDialog();
        Bundle args = new Bundle();
        args.putSerializable( "formula_data", formula );
        frag.setArguments( args );
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle2( R.string.formula_edit );

        // Inflate the layout for this fragment
        View v = inflater.inflate( R.layout.dialog_formula_edit, container, false );

        SeekFilter editFormula = (SeekFilter) getArguments().getSerializable( "formula_data" );

        activeCheck = (CheckBox) v.findViewById( R.id.formula_active );
        activeCheck.setChecked(editFormula.isActive());

        computerAllowedCheck = (CheckBox) v.findViewById( R.id.formula_computer_allowed );
        computerAllowedCheck.setChecked( editFormula.isComputerPlay() );

        minRating = (EditText) v.findViewById( R.id.min_rating );
        minRating.setText( String.valueOf( editFormula.getMinRating() ) );

        maxRating = (EditText) v.findViewById( R.id.max_rating );
        // Upper limits above the form's caps are lowered on editFormula before display: rating
        // 4000, time 120, increment 300, lag 3000.
        if( editFormula.getMaxRating() > 4000 )
            editFormula.setMaxRating( 4000 );
        maxRating.setText( String.valueOf(editFormula.getMaxRating()));

        minTimeControl = (EditText) v.findViewById( R.id.min_tc );
        minTimeControl.setText( String.valueOf( editFormula.getMinTime() ) );

        maxTimeControl = (EditText) v.findViewById( R.id.max_tc );
        if( editFormula.getMaxTime() > 120 )
            editFormula.setMaxTime( 120 );
        maxTimeControl.setText( String.valueOf( editFormula.getMaxTime() ) );

        minIncrement = (EditText) v.findViewById( R.id.min_inc );
        minIncrement.setText( String.valueOf(editFormula.getMinInc()));

        maxIncrement = (EditText) v.findViewById( R.id.max_inc );
        if( editFormula.getMaxInc() > 300 )
            editFormula.setMaxInc( 300 );
        maxIncrement.setText( String.valueOf(editFormula.getMaxInc()));

        maxLag = (EditText) v.findViewById( R.id.max_lag );
        if( editFormula.getMaxLag() > 3000 )
            editFormula.setMaxLag( 3000 );
        // Lag is kept in milliseconds but edited in whole seconds; integer division shows 2500 as
        // 2.
        maxLag.setText( String.valueOf( editFormula.getMaxLag() / 1000 ) );

        ratedSpinner = (Spinner) v.findViewById( R.id.rated_choice );
        // create an adapter from string array
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( getActivity(), R.array.formula_rated_games_options,
                android.R.layout.simple_spinner_item );
        // specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // apply the adapter to the spinner
        ratedSpinner.setAdapter(adapter);

        // Rated 0 and 1 select the same spinner positions and every other value selects position
        // 2, e.g. rated 7 selects 2.
        int sel = editFormula.getRated() == 0 ? 0 : (editFormula.getRated() == 1 ? 1 : (editFormula.getRated() == 2 ? 2 : 2));
        ratedSpinner.setSelection(sel);

        chess960Check = (CheckBox)v.findViewById(R.id.formula_chess960);
        chess960Check.setChecked(editFormula.isChess960());

		/*
		 * Add listeners
		 */
        Button btn =(Button) v.findViewById( R.id.yes );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new SeekFilter instead of editing editFormula, so any field the form
                // lacks keeps the value new SeekFilter() gives it.
                SeekFilter seekFormula = new SeekFilter();

                // Each field goes through NumberUtils with the same bound that capped its display:
                // 0 for the minimums, and 4000, 120 and 300 for the maximums.
                seekFormula.setMinRating(NumberUtils.atLeast(minRating.getText().toString(),0) );
                seekFormula.setMaxRating( NumberUtils.atMost( maxRating.getText().toString(),4000) );

                seekFormula.setMinTime( NumberUtils.atLeast( minTimeControl.getText().toString(), 0) );
                seekFormula.setMaxTime(NumberUtils.atMost(maxTimeControl.getText().toString(),120) );

                seekFormula.setMinInc(NumberUtils.atLeast(minIncrement.getText().toString(), 0));
                seekFormula.setMaxInc( NumberUtils.atMost( maxIncrement.getText().toString(),300));

                // The seconds value goes through atMost with 3, then is multiplied by 1000 to
                // return to milliseconds, e.g. 2 becomes 2000.
                seekFormula.setMaxLag( NumberUtils.atMost( maxLag.getText().toString(),3) * 1000 );
                // The spinner position becomes the rated value directly, the inverse of the
                // mapping used to select it.
                seekFormula.setRated( (byte)FormulaEditDialog.this.ratedSpinner.getSelectedItemPosition());

                seekFormula.setActive(activeCheck.isChecked());
                seekFormula.setComputerPlay(computerAllowedCheck.isChecked());
                seekFormula.setChess960(chess960Check.isChecked());

                // submit data outside the dialog
                Bundle b = new Bundle();
                b.putSerializable( "formula_data", seekFormula );

                // Message.obtain sets what 254, arg1 80, arg2 0 and the Bundle as obj;
                // sendToTarget queues it on handler.
                Message msg = Message.obtain(handler, 254, 80, 0, b );
                msg.sendToTarget();

                dismiss();
            }
        });

        // Cancel dismisses without sending any Message.
        btn = (Button) v.findViewById( R.id.no );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
