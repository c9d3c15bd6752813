/*
 * Shows the end-of-game summary. onCreate runs first: it sets the title from the stop cause and
 * adds leave, stay and, for players only, rematch buttons. createView builds the body with the
 * rating section, personal score, table, reset and analyse controls, and each action posts a
 * what-254 message to the inherited handler. updateRating can be called once the view exists. It
 * writes the rating into the views and caches the text in fields, so a later createView on the
 * same instance shows the same values.
 */
package com.beldano.android.chessplanet.ui.dialog.game;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.score.PersonalScoreDb;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.gamer.PlayerSide;
import com.beldano.net.GameResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * This Dialog appears when a game reached its logical end.
 */
public class GameEndedDialog extends AlertDialogFragment {
	/**
	 * These view references are set only by createView, and updateRating dereferences them, so it
	 * must not be called before the view is built.
	 */
	private TextView scoresView;
	private TextView ratingView;
	private TextView ratingChangeView;
	private TextView ratingNotChangedView;
	/**
	 * Cached display strings that outlive view rebuilds. They stay null until updateRating or the
	 * reset button fills them.
	 */
	private String ratingChangeText = null;
	private String ratingText = null;
	private String scoresText = null;
		
	public static GameEndedDialog newInstance(String stopcause, String relation, String login, String opponent, String score) {
		GameEndedDialog fragment = new GameEndedDialog();
	    Bundle args = new Bundle();
	    args.putString("stopcause", stopcause);
	    args.putString("relation", relation);
	    args.putString("login", login);
	    args.putString("opponent", opponent);
	    args.putString("score", score);
	    fragment.setArguments(args);
	    return fragment;
	}
		
	@SuppressLint("InflateParams")
	@Override
	public View createView() {
		final String opponent = getArguments().getString("opponent");
		final String login = getArguments().getString("login");
		final PlayerSide side = PlayerSide.fromName(getArguments().getString("relation"));
		// A score already set on this instance, such as "0 - 0" after a reset, takes precedence
		// over the score argument.
		scoresText = (scoresText == null) ? getArguments().getString("score") : scoresText;
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_game_ended,null);
		ratingView = (TextView)dialogView.findViewById(R.id.tv_game_stop_rating);
		ratingChangeView = (TextView)dialogView.findViewById(R.id.tv_game_stop_rating_change);
		ratingNotChangedView = (TextView)dialogView.findViewById(R.id.tv_game_stop_rating_not_changed);
		scoresView = (TextView)dialogView.findViewById(R.id.tv_game_stop_scores);
		
		// Only a white or black participant sees the rating section; any other side hides it
		// entirely.
		if (side == PlayerSide.white || side == PlayerSide.black) {			
			// Until updateRating has run, the change text is null and the rating views keep their
			// layout defaults.
			if(ratingChangeText != null) {
				ratingView.setText(ratingText);
				ratingChangeView.setText(ratingChangeText);
				// The sign inside the cached text picks the style. "(-12)" turns red and "(+5)"
				// turns green, while the empty string stored for no change shows the "not changed"
				// label instead.
				if(ratingChangeText.contains("-")) {
					ratingChangeView.setTextColor(Color.RED);
				} else if(ratingChangeText.contains("+")) {
					ratingChangeView.setTextColor(Color.GREEN);
				} else {
					ratingChangeView.setVisibility(View.GONE);
					ratingNotChangedView.setVisibility(View.VISIBLE);
				}				
			}
			
		} else {
			dialogView.findViewById(R.id.ll_game_stop_rating).setVisibility(View.GONE);
		}
		
		// With no score, the whole score row is hidden.
		if(scoresText == null) {
			dialogView.findViewById(R.id.ll_game_stop_score).setVisibility(View.GONE);
		} else {
			scoresView.setText(scoresText);
		}
		
		// When auto sign-in is on, a table button is shown: one variant for players and a text
		// variant for everyone else. It posts arg1 259, and the sign-in prompt is hidden.
		if(AppSettings.isPlusAutoSignIn(getActivity())) {
			View showTableButton;
			if (side == PlayerSide.white || side == PlayerSide.black) {
				showTableButton = dialogView.findViewById(R.id.btn_game_stop_show_table);
			} else {
				showTableButton = dialogView.findViewById(R.id.btn_game_stop_show_table_text);
			}
			showTableButton.setVisibility(View.VISIBLE);
			showTableButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Message.obtain(handler, 254, 259, 0).sendToTarget();				
				}
			});
			((TextView)dialogView.findViewById(R.id.tv_game_stop_sign_in)).setVisibility(View.GONE);
		}
		
		// The sign-in prompt is also hidden when Google Play services report anything other than
		// SUCCESS.
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
			((TextView)dialogView.findViewById(R.id.tv_game_stop_sign_in)).setVisibility(View.GONE);	
		}
		
		Button btnReset = (Button)dialogView.findViewById(R.id.btn_game_stop_reset);
		// Reset is disabled when the score is already exactly "0 - 0", the same string the reset
		// handler writes.
		if (scoresText != null && scoresText.equals("0 - 0")) {
			btnReset.setEnabled(false);
		}
		btnReset.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Deletes the stored score for this login/opponent pair. It then caches "0 - 0" so
				// a rebuilt view keeps showing the reset state with the button disabled.
				PersonalScoreDb scoreDb = PersonalScoreDb.getInstance(getActivity());
				scoreDb.deleteScore(login, opponent);
				v.setEnabled(false);
				scoresText = "0 - 0";
				scoresView.setText(scoresText);
			}
		});
		
		dialogView.findViewById(R.id.btn_game_stop_analyse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Analyse posts arg1 260 and closes the dialog.
				Message.obtain(handler, 254, 260, 0).sendToTarget();
				GameEndedDialog.this.dismiss();
			}
		});
		return dialogView;
	}
	
	/**
	 * Shows the new rating and its signed difference. For example, old 1500 and new 1488 give a
	 * difference of -12, shown as "(-12)" in red; 1500 to 1510 gives "(+10)" in green; an equal
	 * rating stores "" and swaps in the "not changed" label.
	 */
	public void updateRating(int oldRating, int newRating) {
		// The assignment both caches the text for later rebuilds and shows it now.
		ratingView.setText(ratingText = String.valueOf(newRating));
		int difference = newRating - oldRating;
		String diffString = String.valueOf(Math.abs(difference));
		if(difference < 0) {
			ratingChangeText = "(-" + diffString + ")";
			ratingChangeView.setTextColor(Color.RED);
		} else if(difference > 0){
			ratingChangeText = "(+" + diffString + ")";
			ratingChangeView.setTextColor(Color.GREEN);
		} else {
			ratingChangeText = "";
			ratingChangeView.setVisibility(View.GONE);
			ratingNotChangedView.setVisibility(View.VISIBLE);
		}
		ratingChangeView.setText(ratingChangeText);			
	}
	
	/**
	 * Builds the title and buttons before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		persistent = true;
		
		final String opponent = getArguments().getString("opponent");
		PlayerSide side = PlayerSide.fromName(getArguments().getString("relation"));
		GameResult stopCause = GameResult.fromWireName(getArguments().getString("stopcause"));		
		// The stop cause's enum ordinal indexes the netgame_end_causes string array, so both must
		// list the causes in the same order.
		setTitle(getResources().getStringArray(R.array.netgame_end_causes) [stopCause.ordinal()]);
		setPositiveButton(getString(R.string.game_leave), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Leave posts arg1 257 and closes the dialog.
	        	Message.obtain(handler, 254, 257, 0).sendToTarget();
	        	dialog.dismiss();
	        }
	    });
		// Stay has no listener, so it only closes the dialog and posts nothing.
		setNegativeButton(getString(R.string.game_stay), null);
		// Rematch is offered only to a white or black participant. It posts arg1 258 with the
		// opponent's name under "opponent_name".
		if (side == PlayerSide.white || side == PlayerSide.black) {
			setNeutralButton(getString(R.string.game_rematch), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle bundle = new Bundle();
					bundle.putString("opponent_name", opponent);
					Message.obtain(handler, 254, 258, 0, bundle).sendToTarget();
					dialog.dismiss();
				}
			});
		}
	}	
}
