/*
 * Static helpers that build a dialog fragment through its factory method, attach a result handler
 * where the dialog takes one, and show it through the given DialogShower under a fixed tag.
 */
package com.beldano.android.chessplanet.ui.dialog;

import com.beldano.android.chessplanet.ui.dialog.challenge.ChallengeAddDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.PlayerProfileDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.ComplaintDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.DialogShower;
import com.beldano.c.model.GameInfo;
import com.beldano.c.model.OnlinePlayer;

public class DialogLauncher {
    /**
     * Without game data the challenge dialog fills time, increment, rated and chess960 from the
     * user's saved favorites.
     */
    public static void showAddChallenge(DialogShower activity, DeferredHandler handler, String oppLogin, int rights) {
        ChallengeAddDialog dialog = ChallengeAddDialog.newInstance( rights, oppLogin );
        dialog.setHandler(handler);
        activity.showDialog( dialog, "add_challenge" );
    }

    /**
     * Copies the game's time, increment, rated and chess960 values so the dialog opens on them
     * instead of the saved favorites; gameInfo is dereferenced, so it must not be null.
     */
    public static void showAddChallengeFromData(DialogShower activity, DeferredHandler handler, String oppLogin, int rights, GameInfo gameInfo) {
        ChallengeAddDialog dialog = ChallengeAddDialog.newInstance( rights, oppLogin, gameInfo.time, gameInfo.inc, gameInfo.rated, gameInfo.chess960 );
        dialog.setHandler(handler);
        activity.showDialog( dialog, "add_challenge" );
    }

    public static void showPlayerProfile( DialogShower activity, OnlinePlayer player, boolean addFriend, boolean toFollow, int rights ) {
        PlayerProfileDialog dialog = PlayerProfileDialog.newInstance( rights, player, addFriend, toFollow );
        activity.showDialog( dialog, "player_profile" );
    }

    public static void showComplaint(DialogShower activity, String login) {
        // Passes a null chat text to the three-argument overload.
        showComplaint( activity, login, null );
    }

    /**
     * The complaint dialog is shown under the tag formula.
     */
    public static void showComplaint(DialogShower activity, String login, String chatText) {
        ComplaintDialog dialog = ComplaintDialog.newInstance( login, chatText );
        activity.showDialog( dialog, "formula" );
    }
}
