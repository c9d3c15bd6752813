/*
 * Shows a non-cancelable profile dialog for a serialized OnlinePlayer. onCreateView restores
 * rights, the friend and follow flags and the player from the arguments, then bindProfile fills
 * each row, hiding label and value views whose data is empty. The friend and follow buttons send a
 * request through CoreClient, flip their flag and re-run their own setup on getView(), swapping
 * label and listener. The challenge button opens DialogLauncher's challenge dialog with the stored
 * rights. All four fields must be set before bindProfile runs.
 */
package com.beldano.android.chessplanet.ui.dialog.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.ui.BaseActivity;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.Player;
import com.beldano.c.model.Stats;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;

import java.text.DateFormat;

public class PlayerProfileDialog extends CommonDialog {
	/**
	 * Passed unchanged to DialogLauncher.showAddChallenge.
	 */
	private int rights;
	/**
	 * True while the button offers adding; flipped after each click.
	 */
	private boolean addFriend;
	/**
	 * True while the button offers following; flipped after each click.
	 */
	private boolean toFollow;
	/**
	 * Read by every binder and click listener, so it must be non-null once the view exists.
	 */
	private OnlinePlayer player;
	
	/**
	 * LinkMovementMethod makes URL spans in the text tappable; returns null when the layout lacks
	 * the id.
	 */
	private TextView setLinkedText(View dialog, int id, SpannableString text) {
		TextView control = (TextView)dialog.findViewById(id);
		if (control != null) {
			control.setMovementMethod(LinkMovementMethod.getInstance());
			control.setText(text);
		}
		return control;
	}
	
	/**
	 * The keys must match those read in onCreateView, and the player travels via putSerializable.
	 */
	public static PlayerProfileDialog newInstance(int rights, OnlinePlayer player, boolean addFriend, boolean toFollow) {
		PlayerProfileDialog d = new PlayerProfileDialog();
		Bundle args = new Bundle();
		args.putInt("rights", rights);
		args.putBoolean("to_add", addFriend);
		args.putBoolean("to_follow", toFollow);
		args.putSerializable("player", player);
		d.setArguments(args);
		return d;
	}

	/**
	 * Fills the player_stats format with six label/value pairs in the order current, min and max
	 * rating, wins, draws, losses; the result goes through setHighlightedText, so bracketed parts
	 * of the format get colored.
	 */
	private String formatStats(Stats stats) {
		return getString(
				R.string.player_stats, 
				getString(R.string.player_rating_cur), stats.rating, 
				getString(R.string.player_rating_min), stats.minRating, 
				getString(R.string.player_rating_max), stats.maxRating, 
				getString(R.string.player_rating_wins), stats.wins, 
				getString(R.string.player_rating_draw), stats.draws, 
				getString(R.string.player_rating_lose), stats.losses
			);
	}
	
	/**
	 * GONE also frees the view's layout space; ids absent from the layout are ignored.
	 */
	private void hideView(View dialog, int viewID) {
		View view = dialog.findViewById(viewID);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	// Text inside [...] is shown in the secondary text color, without the brackets
	private void setHighlightedText(View dialog, int targetID, String orig) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// For "a[bc]d" the builder ends as "abcd" with the color span over 1..3; a ']' with no
		// open '[' is appended literally, an unclosed '[' leaves its text uncolored, and a second
		// '[' restarts the span start.
		int start = -1;
		boolean pickup = false;
		for(int i = 0; i < orig.length(); i++) {
			char ch = orig.charAt(i);
			if (ch == '[') {
				pickup = true;
				start = ssb.length();
			} else if (pickup && (ch == ']')) {
				pickup = false;
				ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.secondary_text)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				ssb.append(ch);
			}
		}
		((TextView) dialog.findViewById(targetID)).setText(ssb);
	}
	
	/**
	 * Returns the view so callers can chain, for example setTextColor; null when absent.
	 */
	private TextView setTextById(View dialog, int id, String text) {
		TextView control = (TextView)dialog.findViewById(id);
		if (control != null) {
			control.setText(text);
		}
		return control;
	}
	
	private void setupFriendButton(View dialog) {
		// The null check matters because click handlers pass getView(), which is null once the
		// view is gone.
		if (dialog != null) {
			Button btn = (Button)dialog.findViewById(R.id.add_to_friends);
			if (addFriend) {
				btn.setText(getString(R.string.player_action_add_friend));
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CoreClient.sendRequest(getActivity(), Request.create(RequestType.FRIENDS_ADD).setText(player.login));
						addFriend = !addFriend;
						setupFriendButton(getView());					
					}
				});
			} else {
				btn.setText(getString(R.string.player_action_remove_friend));
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CoreClient.sendRequest(getActivity(), Request.create(RequestType.FRIENDS_REMOVE).setText(player.login));
						addFriend = !addFriend;
						setupFriendButton(getView());					
					}
				});
			}
		}
	}
	
	private void setupFollowButton(View dialog) {
		if (dialog != null) {
			Button btn = (Button)dialog.findViewById(R.id.follow);
			// The follow button is shown only for online players.
			if (player.online) {
				btn.setVisibility(View.VISIBLE);
				if (toFollow) {
					btn.setText(getString(R.string.player_action_follow));						
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CoreClient.sendRequest(getActivity(), Request.create(RequestType.PLAYER_FOLLOW).setText(player.login));
							toFollow = !toFollow;
							setupFollowButton(getView());							
						}
					});
				} else {
					btn.setText(getString(R.string.player_action_unfollow));
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CoreClient.sendRequest(getActivity(), Request.create(RequestType.PLAYER_UNFOLLOW));
							toFollow = !toFollow;
							setupFollowButton(getView());							
						}
					});
				}
			} else {
				btn.setVisibility(View.GONE);
			}
		}
	}	
	
	/**
	 * Binds player's profile to the view
	 * 
	 * @param dialog View which contains profile
	 */
	protected void bindProfile(View dialog) {
		// set profile title
		setTitle3(player.login);
		{
			// Concatenate user full name
			String fullName = 
					(player.firstName.length() > 0 ? player.firstName + " " : "") +
					(player.secondName.length() > 0 ? player.secondName + " " : "")  +
					(player.lastName.length() > 0 ? player.lastName + " " : "");
			// Each present part keeps a trailing space, so "Ann" and "Lee" give "Ann Lee "; the
			// result is empty only when all three parts are empty.
			if (fullName.length() > 0) {
				setTextById(dialog, R.id.full_name, fullName);
			} else {
				hideView(dialog, R.id.full_name_title);
				hideView(dialog, R.id.full_name);
			}
		}
		{
			// sex, hidden if not defined
			String sex = "";
			// Any other sex value leaves the string empty and hides the row.
			if (player.sex == Player.Sex.Male) {
				sex = getActivity().getString(R.string.player_sex_male);
			} else if (player.sex == Player.Sex.Female) {
				sex = getActivity().getString(R.string.player_sex_female);
			}
			if (sex.length() > 0) {
			    setTextById(dialog, R.id.sex, sex);
			} else {
				hideView(dialog, R.id.sex_title);
				hideView(dialog, R.id.sex);
			}
		}
		// The computer-assistance view stays visible only for players flagged as computer.
		if (!player.computer) {
			hideView(dialog, R.id.computer_assistance);
		}
		{
			String email = player.email;
			// Only the value view is hidden here; no title view is touched.
			if (email.length() > 0) {
				setTextById(dialog, R.id.email, email);
			} else {
				hideView(dialog, R.id.email);
			}
		}		
		{
			String online;
			int color;
			if (player.online) {
				online = getActivity().getString(R.string.player_status_online);
				color = Color.GREEN;
			} else {
				online = getActivity().getString(R.string.player_status_offline);
				color = Color.RED;
			}
			// The online_status view must exist, since the returned TextView is dereferenced.
			setTextById(dialog, R.id.online_status, online).setTextColor(color);
		}
		setTextById(dialog, R.id.last_login, player.lastLogin);
		setHighlightedText(dialog, R.id.bullet, formatStats(player.getBulletStats()));
		setHighlightedText(dialog, R.id.blitz, formatStats(player.getBlitzStats()));					
		setHighlightedText(dialog, R.id.standard, formatStats(player.getStandardStats()));
		setHighlightedText(dialog, R.id.chess960, formatStats(player.getChess960Stats()));
		{
			// Birthday
			String birthday = DateFormat.getDateInstance().format(player.birthday);
			// Both the flag and a non-empty formatted date are needed to show the row.
			if (player.hasBirthday && (birthday.length() > 0)) {
				setTextById(dialog, R.id.birthday, birthday);
			} else {
				hideView(dialog, R.id.birthday_title);
				hideView(dialog, R.id.birthday);
			}
		}		
		{
			// "Rome" and "Italy" give "Rome, Italy"; if only one is set it appears alone; if both
			// are empty the rows are hidden.
			String from = 
					player.city.length() > 0 && player.country.length() > 0 ? 
							player.city + ", " + player.country : 
							player.city + player.country;
			// A combined value of exactly "false" is treated as no location.
			if (from.equals("false")){
				from = "";
			}
			if (from.length() > 0) {
				setTextById(dialog, R.id.from, from);
			} else {
				hideView(dialog, R.id.from_title);
				hideView(dialog, R.id.from);				
			}				
		}
		{
			// title / level
			if (player.level.ordinal() == 0) {
				hideView(dialog, R.id.title_title);
				hideView(dialog, R.id.title);				
			} else {
				// The level's ordinal indexes this array, so it needs an entry for every level
				// ordinal.
				String[] titles = getActivity().getResources().getStringArray(R.array.player_levels_array);
				setTextById(dialog, R.id.title, titles[player.level.ordinal()]);				
			}
		}
		{
			// ELO rating
			if (player.fideRating > 0) {
				// A rating of zero or below hides the ELO rows.
				setTextById(dialog, R.id.elo, String.valueOf(player.fideRating));
			} else {
				hideView(dialog, R.id.elo_title);
				hideView(dialog, R.id.elo);
			}
		}
		setTextById(dialog, R.id.registered, player.registered);
		{
			// club
			if (player.club.length() > 0) {
				setTextById(dialog, R.id.club, player.club);
			} else {
				hideView(dialog, R.id.club_title);
				hideView(dialog, R.id.club);
			}				
		}
		{
			// hobbies with links
			if (player.hobbies.length() > 0) {
				SpannableString hobbies = SpannableString.valueOf(player.hobbies);
				// WEB_URLS wraps web addresses in URL spans, which setLinkedText then makes
				// tappable.
				Linkify.addLinks(hobbies, Linkify.WEB_URLS);
				setLinkedText(dialog, R.id.hobbies, hobbies);
			} else {
				hideView(dialog, R.id.hobbies_title);
				hideView(dialog, R.id.hobbies);				
			}
		}
		{
			// about with links
			if (player.details.length() > 0) {
				SpannableString hobbies = SpannableString.valueOf(player.details);
				Linkify.addLinks(hobbies, Linkify.WEB_URLS);
				setLinkedText(dialog, R.id.about, hobbies);
			} else {
				hideView(dialog, R.id.about_title);
				hideView(dialog, R.id.about);
			}
		}
		setupFriendButton(dialog);
		{
			View btn = dialog.findViewById(R.id.challenge);
			// Challenging is offered only to online players; the listener passes null, the login
			// and the stored rights.
			if (player.online) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DialogLauncher.showAddChallenge((BaseActivity)getActivity(), null, player.login, rights);
					}
				});
			} else {
				btn.setVisibility(View.GONE);
			}
		}
		setupFollowButton(dialog);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		cancelable = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialog = inflater.inflate(R.layout.dialog_players_profile, container, false);
		// Reading arguments here, before bindProfile, means a recreated dialog restores the
		// original flags rather than any toggled by clicks, because the toggles are never written
		// back to the arguments.
		rights = getArguments().getInt("rights");
		addFriend = getArguments().getBoolean("to_add");
		toFollow = getArguments().getBoolean("to_follow");
		player = (OnlinePlayer) getArguments().getSerializable("player");
		bindProfile(dialog);
		return dialog;
	}
}
