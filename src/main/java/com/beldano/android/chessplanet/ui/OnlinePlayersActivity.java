/*
 * Shows the players currently online, optionally narrowed by a stored mobile filter, with each row
 * listing bullet, blitz and standard ratings. When a mobile filter is set, loadList attaches a
 * PLAYERS_SET_MOBILE_FILTER request to the service. Without one it prompts the user to choose a
 * filter instead of loading. Incoming messages replace the player list and keep a local friends
 * list, which decides whether the add-friend option is offered. Results with requesters 80 and 90
 * carry a common filter, which is sent to the server at once, and a mobile filter, which is kept
 * for the next load.
 */
package com.beldano.android.chessplanet.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.MobileFilterDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.PlayersFilterDialog;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.c.model.AccessRights;
import com.beldano.c.model.ListFilter;
import com.beldano.c.model.PlayerGroup;
import com.beldano.c.model.PlayerRatings;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;

import java.util.ArrayList;

/**
 * Class allows to see list of players currently online.
 */
public class OnlinePlayersActivity extends PlayerListActivity {

    /**
     * Friends known to this screen, matched by PlayerGroup.title. Message 55 replaces it
     * wholesale, 22 appends to it, 23 removes from it, and canAddFriend reads it.
     */
    private final ArrayList<PlayerGroup> friends = new ArrayList<>();
    /**
     * Null until a filter is chosen. While null, loadList shows the set-filter prompt instead of
     * requesting players, and formatMobileFilter must not be called.
     */
    private ListFilter mobileFilter;

    @Override
    protected boolean isFriendStatusVisible() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mask and the filter title are set before super.onCreate, so both are already in
        // place while the parent's onCreate runs.
        setBroadcastMask(32);
        ListFilter filter = AppSettings.getListFilter(this);
        // mobileFilter is set only when the stored filter is enabled; otherwise it stays null,
        // which loadList treats as no filter chosen.
        if(filter.isEnabled()){
            mobileFilter = filter;
            // Example: a filter with ratings 1200 to 1800 and no name bounds gives a title of the
            // form "<players>. <mobile filter>: 1200 - 1800 ".
            setTitle(getString(R.string.title_players) + ". " + formatMobileFilter());
        }
        super.onCreate(savedInstanceState);
        // The action bar is read only after super.onCreate. It gets the filter title when a filter
        // was loaded and the plain players title otherwise.
        getSupportActionBar().setTitle(mobileFilter != null ? getTitle() : getString(R.string.title_players));
        // 0x800 is 2048, the same bit createDialog passes to WelcomeDialog for this screen.
        if ((AppSettings.getShowTutorial(this) & 0x800) != 0)
            showDialogByTagNoArgs("onlineplayers_welcome");
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        // Command ids 1 and 2 are the ones onCustomAction maps to the common and mobile filter
        // dialogs.
        addToolbarAction(new ToolbarAction(getString(R.string.player_common_filter), 1));
        addToolbarAction(new ToolbarAction(getString(R.string.player_mobile_filter), 2));
    }

    @Override
    protected void onResultReceived(int requester, Bundle data) {
        switch (requester){
            case 80:
                AccessRights common_filter_data = (AccessRights) data.getSerializable("common_filter_data");
                // The common filter goes to the server directly through CoreClient, and the list
                // is then reloaded.
                CoreClient.sendRequest(this, Request.create(RequestType.PLAYERS_FILTER).setPayload(common_filter_data));
                showLoadingAndLoadList();
                break;
            // The mobile filter is only stored here; it is sent to the service in loadList.
            case 90:
                mobileFilter = (ListFilter) data.getSerializable("mobile_filter");
                showLoadingAndLoadList();
                break;
            default:
                super.onResultReceived(requester, data);
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what){
            case 49:
                @SuppressWarnings("unchecked")
                ArrayList<PlayerRatings> players = (ArrayList<PlayerRatings>) msg.getData().getSerializable("online_players");
                // The list is cleared before the payload is added, so no rows from an earlier load
                // remain.
                this.players.clear();
                this.players.addAll(players);
                showList();
                break;
            case 22:
                PlayerGroup friend_data = (PlayerGroup) msg.getData().getSerializable("friend_data");
                // Friends are appended without a duplicate check, so the same title can appear
                // twice.
                this.friends.add(friend_data);
                showLoadingAndLoadList();
                break;
            case 23:
                PlayerGroup friendToDelete = null;
                // The loop keeps the last entry whose title equals msg.obj, so with duplicates
                // only one copy is removed per message.
                for(PlayerGroup player: this.friends){
                    if(player.title.equals(msg.obj)){
                        friendToDelete = player;
                    }
                }
                if(friendToDelete != null) this.friends.remove(friendToDelete);
                showLoadingAndLoadList();
                break;
            case 55:
                Bundle mobile_filter_data = msg.getData();
                // A total of 0 shows the no-players toast and -1 the error toast. In both cases
                // the players list is not touched, only redrawn.
                if(mobile_filter_data.getInt("mobile_filter_total") == 0){
                    showList();
                    Toast.makeText(this, R.string.player_no_players, Toast.LENGTH_LONG).show();
                } else if(mobile_filter_data.getInt("mobile_filter_total") == -1){
                    showList();
                    Toast.makeText(this, R.string.player_error, Toast.LENGTH_LONG).show();
                } else {
                    @SuppressWarnings("unchecked")
                    ArrayList<PlayerRatings> filter_players = (ArrayList<PlayerRatings>) mobile_filter_data.getSerializable("online_players");
                    // Any other total replaces both players and friends from the same bundle,
                    // keeping the friends list in step with the filtered result.
                    this.players.clear();
                    this.players.addAll(filter_players);
                    @SuppressWarnings("unchecked")
                    ArrayList<PlayerGroup> friend_data_list = (ArrayList<PlayerGroup>) mobile_filter_data.getSerializable("friends_data_list");
                    this.friends.clear();
                    this.friends.addAll(friend_data_list);
                    showList();
                }
                break;
            default:
                super.onMessage(msg);
        }
    }

    @Override
    protected boolean canAddFriend(String playerName) {
        return !isInFriendList(playerName);
    }

    // Checks whether the login is in the friends list
    private boolean isInFriendList(String playerName) {
        // Exact, case-sensitive title match that keeps scanning after a hit. An empty friends list
        // gives false, so canAddFriend then allows every player.
        boolean is_friend = false;
        for(PlayerGroup player: friends){
            if(player.title.equals(playerName)){
                is_friend= true;
            }
        }
        return is_friend;
    }

    @Override
    protected String getHeaderTitle() {
        return getString(R.string.player_no_players);
    }

    @Override
    protected String getPlayerDetail(int position) {
        // The cast holds because this class fills players only from PlayerRatings lists.
        PlayerRatings player = (PlayerRatings)players.get(position);
        return getString(R.string.players_rating_description, getString(R.string.game_type_bullet), player.bullet,
                getString(R.string.game_type_blitz), player.blitz, getString(R.string.game_type_standard), player.standard);
    }

    @Override
    protected String getPlayerImage(int position) {
        // Every row gets the same bundled asset image, whatever its position.
        String imagePath = "file:///android_asset/images/players.png";
        return imagePath;
    }

    @Override
    protected void onCustomAction(int commandId) {
        switch(commandId){
            case 1:
                showDialogByTagNoArgs("onlineplayers_common_filter");
                break;
            case 2:
                showDialogByTagNoArgs("onlineplayers_show_mobile_filter");
                break;
            default:
                super.onCustomAction(commandId);
        }
    }

    /**
     * Builds the filter summary from the rating and name bounds. A rating of 0 or less, or a blank
     * name, counts as unset: both bounds give "min - max", a minimum alone gives "> min", a
     * maximum alone gives "< max", and no bounds add nothing. Example: minRating 0, maxRating
     * 1500, minName "a" and maxName "" yield "<label>: < 1500 > a".
     */
    private String formatMobileFilter() {
        String filter = getString(R.string.player_mobile_filter)+ ": ";
        if(mobileFilter.minRating > 0){
            if(mobileFilter.maxRating > 0){
                filter += String.format("%d - %d ",mobileFilter.minRating, mobileFilter.maxRating);
            } else{
                filter += String.format("> %d ", mobileFilter.minRating);
            }
        } else{
            if(mobileFilter.maxRating > 0){
                filter += String.format("< %d ", mobileFilter.maxRating);
            }
        }
        if(!mobileFilter.minName.equals("")){
            if(!mobileFilter.maxName.equals("")){
                filter += String.format("%s - %s",mobileFilter.minName, mobileFilter.maxName);
            } else{
                filter += String.format("> %s", mobileFilter.minName);
            }
        } else {
            if(!mobileFilter.maxName.equals("")){
                filter += String.format("< %s", mobileFilter.maxName);
            }
        }
        return filter;
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args){
        if("onlineplayers_welcome".equals(tag)){
            return WelcomeDialog.newInstance(2048, getString(R.string.welcome_tutorial_onlineplayers));
        } else if("onlineplayers_common_filter".equals(tag)){
            return new PlayersFilterDialog().setHandler(PlayerListActivity.playerHandler);
        } else if("onlineplayers_show_mobile_filter".equals(tag)){
            // The dialog is seeded with the current mobileFilter, which may still be null, and
            // reports through the shared static playerHandler.
            return MobileFilterDialog.newInstance(mobileFilter).setHandler(PlayerListActivity.playerHandler);
        } else if("onlineplayers_set_mobile_filter".equals(tag)){
            // Shown by loadList when no mobile filter is set. After dismissing, its OK button
            // posts message 255 to playerHandler, carrying the show-mobile-filter tag.
            return new AlertDialogFragment()
                    .setMessage(String.format(getString(R.string.player_set_mobile_filter), 200))
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Message.obtain(PlayerListActivity.playerHandler, 255, "onlineplayers_show_mobile_filter").sendToTarget();
                    }
                });
        } else{
            return super.createDialog(tag, args);
        }
    }

    @Override
    protected void loadList(){
        if(mobileFilter != null){
            // The filter request is attached to the service, unlike the common filter, which
            // onResultReceived sends through CoreClient.
            service.attach(Request.create(RequestType.PLAYERS_SET_MOBILE_FILTER).setPayload(mobileFilter));
        } else {
            showDialogByTagNoArgs("onlineplayers_set_mobile_filter");
        }
    }

}
