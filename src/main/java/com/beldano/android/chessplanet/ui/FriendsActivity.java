/*
 * Shows the user's friends on top of the player list base class, using its players list and
 * service. Message 21 replaces the list with server data, sorted with online friends first and
 * then by title. Messages 22 and 23 add or remove one entry and then reload the whole list. A
 * friend's status is a bit field: a set bit among the low five means online, and the lowest set
 * bit chooses the status text.
 */
package com.beldano.android.chessplanet.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.c.model.DecoratedName;
import com.beldano.c.model.PlayerGroup;
import com.beldano.protocol.command.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FriendsActivity extends PlayerListActivity {

    public static boolean isOnline(PlayerGroup player) {
        // The mask 0x1f covers bits 1, 2, 4, 8 and 16. For example, a status of 0x20 counts as
        // offline, and 0x08 counts as online.
        return ((player.status & 0x1f) != 0);
    }

    private String getStatusText(PlayerGroup player) {
        String res;

        // The bits are checked from lowest to highest. A status of 0x18 (bits 8 and 16) shows the
        // "playing" text, not the "online" text.
        if ((player.status & 1) != 0) {
            res = getString(R.string.player_status_unavailable);
        } else if ((player.status & 2) != 0) {
            res = getString(R.string.player_status_lecturing);
        } else if ((player.status & 4) != 0) {
            res = getString(R.string.player_status_tournament);
        } else if ((player.status & 8) != 0) {
            res = getString(R.string.player_status_playing);
        } else if ((player.status & 0x10) != 0) {
            res = getString(R.string.player_status_online);
        } else {
            res = getString(R.string.player_status_offline);
        }

        return res;
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        DialogFragment res = null;

        if ("friendslist_welcome".equals(tag)) {
            // The value 1024 is the same bit (0x400) that onCreate tests in the tutorial flags.
            res = WelcomeDialog.newInstance(1024,
                    getString(R.string.welcome_tutorial_friends));
        } else {
            res = super.createDialog(tag, args);
        }

        return res;
    }

    @Override
    protected void loadList() {
        service.attach(Request.create(Request.RequestType.FRIENDS_GET_LIST));
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 21:
                Bundle messageData = msg.getData();
                ArrayList<PlayerGroup> friends = (ArrayList<PlayerGroup>) messageData.getSerializable("friends_data_list");

                players.clear();
                players.addAll(friends);

                // online friends first, then by name
                Collections.sort(this.players, new Comparator() {

                    private boolean isOnlineEntry(DecoratedName entry) {
                        return FriendsActivity.isOnline((PlayerGroup) entry);
                    }

                    public int compareEntries(DecoratedName obj1, DecoratedName obj2) {

                        int result;

                        if (isOnlineEntry(obj1) == isOnlineEntry(obj2)) {
                            result = obj1.title.compareTo(obj2.title);
                        } else {
                            result = (isOnlineEntry(obj1) ? -1 : 1);
                        }

                        return result;
                    }

                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return compareEntries((DecoratedName) obj1, (DecoratedName) obj2);
                    }
                });

                showList();

                break;

            case 22:
                Bundle friendData = msg.getData();
                PlayerGroup friend = (PlayerGroup) friendData.getSerializable("friend_data");

                // The entry is added right away, but the reload that follows replaces the whole
                // list with server data.
                players.add(friend);

                showLoadingAndLoadList();

                break;

            case 23:
                PlayerGroup toDelete = null;

                // Titles are matched against msg.obj. If several match, the last one found is
                // removed, and only one entry is removed.
                for (DecoratedName entry : players) {
                    PlayerGroup listEntry = (PlayerGroup) entry;

                    if (listEntry.title.equals(msg.obj)) {
                        toDelete = listEntry;
                    }
                }

                if (toDelete != null) {
                    players.remove(toDelete);
                }

                showLoadingAndLoadList();

                break;

            default:
                super.onMessage(msg);
        }
    }

    @Override
    protected boolean canAddFriend(String login) {
        // Adding is refused when any entry's title exactly matches the login, case included.
        boolean canAdd = true;

        for (DecoratedName entry : this.players) {
            if (entry.title.equals(login)) {
                canAdd = false;

                break;
            }
        }

        return canAdd;
    }

    @Override
    protected boolean isFriendStatusVisible() {
        return true;
    }

    @Override
    protected String getHeaderTitle() {
        return getString(R.string.player_no_friends);
    }

    @Override
    protected String getPlayerDetail(int position) {
        return getStatusText((PlayerGroup) players.get(position));
    }

    @Override
    protected String getPlayerImage(int position) {
        // The icon depends only on isOnline, so any of the five online bits shows the online
        // image.
        return (isOnline((PlayerGroup) players.get(position))
                ? "file:///android_asset/images/status_online.png"
                : "file:///android_asset/images/status_offline.png");
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The broadcast mask is set before super.onCreate runs.
        setBroadcastMask(8);

        super.onCreate(bundle);

        getSupportActionBar().setTitle(R.string.title_friends);

        // check whether the "Welcome" dialog has to be shown
        if ((AppSettings.getShowTutorial(FriendsActivity.this) & 0x400) != 0) {
            showDialogByTagNoArgs("friendslist_welcome");
        }
    }
}
