/*
 * Form for proposing a game: opponent login, side, time, increment, rated and chess960. setupViews
 * wires the widgets, onCreateView fills them either from values in the arguments (all_data true)
 * or from the user's saved favorites, and the Add button calls submit, which turns the form into a
 * Challenge through buildChallenge, stores its values as the new favorites and sends a
 * CHALLENGE_ADD request. Subclasses reuse setupViews and buildChallenge and replace submit.
 */
package com.beldano.android.chessplanet.ui.dialog.challenge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.gamer.PlayerSide;
import com.beldano.c.model.Challenge;
import com.beldano.protocol.command.Request;

public class ChallengeAddDialog extends CommonDialog {
    protected EditText opponentLogin;

    protected Spinner colorChoice;
    protected NumberPicker timeControlPicker;
    protected NumberPicker incrementPicker;
    protected CheckBox ratedCheck;
    protected CheckBox chess960Check;

    protected Button addButton;

    /**
     * Opens the form on saved favorites; only the rights and login are stored.
     */
    public static ChallengeAddDialog newInstance(int rights, String oponent) {
        ChallengeAddDialog frag = new ChallengeAddDialog();
        Bundle args = new Bundle();
        args.putInt( "rights", rights );
        args.putString( "login", oponent );
        args.putBoolean("all_data", false);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Opens the form on the given time, increment and flags instead of the favorites; the side
     * still comes from the saved setting.
     */
    public static ChallengeAddDialog newInstance(int rights, String oponent, int time, int inc, boolean rated, boolean chess960) {
        ChallengeAddDialog frag = new ChallengeAddDialog();
        Bundle args = new Bundle();
        args.putInt( "rights", rights );
        args.putString( "login", oponent );
        args.putInt("time", time);
        args.putInt("increment", inc);
        args.putBoolean("rated", rated);
        args.putBoolean("chess960", chess960);
        args.putBoolean("all_data", true);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Favorites are saved before the request is sent; the side is saved as its enum ordinal, which
     * onCreateView feeds back as the spinner position.
     */
    protected void submit() {
        Challenge ch = buildChallenge();

        // save data for the future
        AppSettings.setChallengeParams(getActivity(), ch.getColor().ordinal(), ch.getTime(), ch.getInc(), ch.isRated(), ch.isChess960());

        CoreClient.sendRequest( getActivity(), Request.create( Request.RequestType.CHALLENGE_ADD ).setPayload( ch ) );
    }

    /**
     * Must run before buildChallenge or any use of the widget fields, since it assigns each of
     * them from the inflated layout v.
     */
    protected void setupViews(View v, int rights) {
        opponentLogin = (EditText) v.findViewById( R.id.opponent_login );
        colorChoice = (Spinner) v.findViewById( R.id.color_choice );
        // create an adapter from string array
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( getActivity(), R.array.challenge_pieces_color,
                android.R.layout.simple_spinner_item );
        // specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        // apply the adapter to the spinner
        colorChoice.setAdapter( adapter );

        timeControlPicker = (NumberPicker)v.findViewById( R.id.time_control_form );
        timeControlPicker.setMinValue( 1 );
        timeControlPicker.setMaxValue( 120 );
        incrementPicker = (NumberPicker)v.findViewById( R.id.increment_form );
        // The increment picker holds 0 to 120 but shows and means that value minus 60, so the
        // offered range is -60 to 60; picker value 65 shows 5.
        incrementPicker.setMinValue(0);
        incrementPicker.setMaxValue( 120 );
        incrementPicker.setFormatter( new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return Integer.toString( i - 60 );
            }
        } );

        ratedCheck = (CheckBox)v.findViewById( R.id.rated );
        chess960Check = (CheckBox)v.findViewById( R.id.chess960 );

        // this rights flag hides the rated option
        if( (rights & 0x200) != 0 )
            ratedCheck.setVisibility( View.GONE );

        // Add submits and then dismisses, so subclasses that replace submit need not dismiss
        // themselves.
        addButton = (Button)v.findViewById( R.id.add_challenge );
        addButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
                dismiss();
            }
        } );

        v.findViewById( R.id.cancel_add_challenge ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        } );
    }

    /**
     * Reads the current widget values; an empty login gives a Seek and any other a Challenge, e.g.
     * login abc with increment picker 62 yields a Challenge with increment 2.
     */
    protected Challenge buildChallenge() {
        Challenge ch = new Challenge();

        String login = opponentLogin.getText().toString();
        int colorPos = colorChoice.getSelectedItemPosition();
        int tc = timeControlPicker.getValue();
        int inc = incrementPicker.getValue() - 60;
        // A rated box hidden by the rights flag counts as unrated even if favorites had checked
        // it.
        boolean rated = ratedCheck.getVisibility() == View.VISIBLE && ratedCheck.isChecked();
        boolean chess960 = chess960Check.isChecked();

        ch.setLogin( login );
        ch.setKind( login.length() > 0 ? Challenge.ChallengeKind.Challenge : Challenge.ChallengeKind.Seek );
        // The spinner position indexes PlayerSide directly, so the color entries must follow the
        // enum order.
        ch.setColor( PlayerSide.values()[colorPos] );
        ch.setTime( tc );
        ch.setInc( inc );
        ch.setRated( rated );
        ch.setChess960( chess960 );

        return ch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared after super.onCreate; SeekEditDialog inherits this.
        applyStyle = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int rights = getArguments().getInt("rights");
        String login = getArguments().getString("login");
        // Without all_data these keys are absent and read as 0 or false, then are overwritten by
        // favorites below.
        int timeControl = getArguments().getInt( "time" );
        int increment = getArguments().getInt("increment");
        boolean rated = getArguments().getBoolean("rated");
        boolean chess960 = getArguments().getBoolean("chess960");
        boolean allData = getArguments().getBoolean("all_data");

        setTitle2( R.string.challenge_add );

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_challenges_add, container, false);
        setupViews(v, rights);

        if( !allData ) {
            // Set to user favorites
            timeControl = AppSettings.getChallengeTimeControl(getActivity());
            increment = AppSettings.getChallengeIncrement(getActivity());
            rated = AppSettings.isChallengeRated(getActivity());
            chess960 = AppSettings.isChallengeChess960(getActivity());
        }
        opponentLogin.setText( login );
        // In this class the side always comes from the saved setting, even when all_data is true.
        colorChoice.setSelection(AppSettings.getChallengeColor(getActivity()));
        timeControlPicker.setValue( timeControl );
        // Adds 60 back to turn an increment into a picker position, e.g. increment -5 becomes 55.
        incrementPicker.setValue( increment  + 60 );
        ratedCheck.setChecked(rated);
        chess960Check.setChecked(chess960);

        return v;
    }
}
