/*
 * Shows a welcome page of text and treats the tutorial setting as a bit set: the bits in mask are
 * cleared as soon as the view is built, and the OK button sets them again only if the
 * show-next-time box is ticked. The mask and text travel in the fragment arguments, so they
 * survive recreation of the fragment.
 */
package com.beldano.android.chessplanet.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;

public class WelcomeDialog extends CommonDialog {
    private CheckBox showNextCheckBox;
    /**
     * Copy of the argument mask that the OK listener reads at click time.
     */
    private int mask;

    public static WelcomeDialog newInstance(int mask, String pageText) {
        WelcomeDialog frag = new WelcomeDialog();
        Bundle args = new Bundle();
        args.putInt( "mask", mask );
        args.putString( "message", pageText );
        frag.setArguments( args );
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStyle = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int tutMask = getArguments().getInt( "mask" );
        String message = getArguments().getString( "message" );

        setTitle2( R.string.welcome_title );

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_welcome, container, false);

        TextView tv = (TextView) v.findViewById( R.id.tv_welcometext );
        tv.setText( message );

        v.findViewById(R.id.button_welcome_ok).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the settings write when the fragment has no activity, but still
                    // dismisses.
                    if( getActivity() != null ) {
                        int nShows = AppSettings.getShowTutorial( getActivity());
                        // showNextCheckBox is assigned after this listener is registered, but
                        // before any click can run.
                        if( showNextCheckBox.isChecked() )
                            nShows |= mask;

                        AppSettings.setShowTutorial( getActivity(), nShows );
                    }

                    dismiss();
                }
            }
        );

        showNextCheckBox = (CheckBox) v.findViewById( R.id.cb_shownexttime );

        // memorize mask & remove the bit indicating that it will be shown
        mask = tutMask;
        int nShows = AppSettings.getShowTutorial( getActivity());
        // Example: a setting of binary 110 with mask 010 becomes 100 here; ticking the box and
        // pressing OK restores 110.
        nShows &= ~tutMask;
        AppSettings.setShowTutorial( getActivity(), nShows );

        return v;
    }
}
