/*
 * Builds a cancelable list dialog of actions for the player named in the arguments. The list has
 * four fixed entries, whose first two labels switch on the "is_friend" and "is_followed" strings,
 * followed by any caller-supplied labels. A tap packs the player's argument strings and the tapped
 * index into a Bundle, posts it as a Message to the inherited handler, then dismisses the dialog.
 */
package com.beldano.android.chessplanet.ui.dialog.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.filechooser.AlertDialogFragment;

public class PlayerActionsDialog extends AlertDialogFragment {
	public static PlayerActionsDialog newInstance(Bundle opts, String[] add_actions) {
		PlayerActionsDialog d = new PlayerActionsDialog();
		// Copying opts into a new Bundle keeps the "addit_actions" key out of the caller's bundle;
		// opts must hold non-null "is_friend" and "is_followed", since onCreate calls equals on
		// them.
		Bundle args = new Bundle(opts);
		args.putStringArray("addit_actions", add_actions);
		d.setArguments(args);
		return d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cancelable = true;
		final String username = getArguments().getString("username");
		final String is_friend = getArguments().getString("is_friend");
		final String is_followed = getArguments().getString("is_followed");
		final String is_ignore = getArguments().getString("is_ignore");
		final String chat_text = getArguments().getString("chat_text");
		final String[] additional_actions = getArguments().getStringArray("addit_actions");
		
		final String [] actions = new String[] { getString(R.string.player_action_add_friend), getString(R.string.player_action_follow), getString(R.string.player_action_profile), getString(R.string.player_action_complain)};
		// Any value other than "remove_friend" keeps the add-friend label.
		if (is_friend.equals("remove_friend")) {
			actions[0] = getString(R.string.player_action_remove_friend);
		}

		if (is_followed.equals("unfollow_player")) {
		    actions[1] = getString(R.string.player_action_unfollow);
		}

		// Tap indices 0 to 3 are the fixed actions and 4 onward the additional ones; with two
		// extras, combined has six entries and which = 5 selects the second extra.
		String[] combined = null;
		if (additional_actions != null) {
			combined = new String[actions.length + additional_actions.length];
			System.arraycopy(actions, 0, combined, 0, actions.length);
			System.arraycopy(additional_actions, 0, combined, actions.length, additional_actions.length);
		} else {
			combined = actions;
		}
		
		setTitle(username);
		
		setItems(combined, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dlg, int which) {
       		    // The original flag strings are echoed back so the receiver knows which player,
       		    // and in which state, the index refers to.
       		    Bundle args = new Bundle();
       		    args.putString("username", username);
       		    args.putString("is_friend", is_friend);
       		    args.putString("is_followed", is_followed);
       		    args.putString("is_ignore", is_ignore);
       		    args.putString("chat_text", chat_text);
       		    args.putInt("action_index", which);

       		    // pass the chosen action to the handler
       		    Message.obtain(handler, 254, 50, 0, args).sendToTarget();
	            dlg.dismiss();
			}
		});
	}

}
