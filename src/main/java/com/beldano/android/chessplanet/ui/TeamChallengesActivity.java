/*
 * Shows the current player's team challenges as a paged web-view list and passes the page's button
 * clicks back to the server as requests. loadList and the JsBridge actions only send requests.
 * Replies come back through onMessage, which changes the challenges list and calls showList, and
 * appendItem then turns each Seek into HTML. myTeam is read from the "my_team" intent extra in
 * onCreate. It supplies team names and decides which challenges count as our own and whether any
 * action buttons appear. The static server and uiHelper are shared across instances: the activity
 * is attached to them in onResume and detached in onPause.
 */
package com.beldano.android.chessplanet.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.team.AddTeamSeekDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.ui.filechooser.AppDialog;
import com.beldano.c.model.GameNode;
import com.beldano.c.model.Seek;
import com.beldano.c.model.Tournament;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;

import java.util.ArrayList;

/**
 * Displays all team challenges available for current player
 *
 *
 */
public class TeamChallengesActivity extends PagedListActivity {
    
    // Static objects necessary to communicate with the server and other activities
    protected static CoreClient server = new CoreClient();
    /**
     * Dialogs and JsBridge post Messages here, and the handler is attached to this activity only
     * between onResume and onPause.
     */
    protected static DeferredHandler uiHelper = new DeferredHandler();
    /**
     * Backs getItemCount and appendItem, and only onMessage changes it.
     */
    private final ArrayList<Seek> challenges = new ArrayList<Seek>();
    /**
     * The default instance is replaced in onCreate before super.onCreate runs.
     */
    private GameNode myTeam = new GameNode();

    /*
    Helper function will return the Team name based on it's id or
    Unknown Team string.
     */
    private String getTeamName(int tournId) {
        // Walks myTeam.getVariations() and returns the first id match, so a callerTeamId with no
        // matching variation gets the localized unknown-team text.
        for (Tournament tourn : myTeam.getVariations()) {
            if (tourn.getId() == tournId) {
                return tourn.getName();
            }
        }
        return getString(R.string.team_unknown_team);
    }
    
    @Override
    public DialogFragment createDialog(String bundle, Bundle args) {

        AppDialog dlg = null;
        
        // Comparing with the literal on the left means a null tag falls through, and any unmatched
        // tag returns a null dialog.
        if ("teamchallenges_welcome".equals(bundle))
            dlg = WelcomeDialog.newInstance(8192, getString(R.string.welcome_tutorial_team_challenges));
        else if ( "teamchallenges_custom".equals(bundle)) {
            // The seek dialog reports back through uiHelper, the same handler whose messages reach
            // onMessage.
            dlg = AddTeamSeekDialog.newInstance(myTeam).setHandler(uiHelper);
        } else if ( "teamchallenges_teamview".equals(bundle)) {
            dlg = new AlertDialogFragment().
            setMessage(getString(R.string.team_not_memeber_msg)).
            setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        
        return dlg;
    }

    /**
     * Byte 0 maps to the round-robin string and 1 to the cup string, while any other value gets
     * the literal "Unknown", which is not localized.
     */
    public String getTournamentName(final byte tourType){
        String name ="";
        switch (tourType) {
            case 0:
                name = getString(R.string.tourn_robin);
                break;
            case 1:
                name = getString(R.string.tourn_cup);
                break;
            default:
                name = "Unknown";
        }
        return name;
    }

    /**
     * Exposed to page JavaScript as "TeamChallenges" in setupWebView, and its method names must
     * match the action strings written by appendItem and appendBodyStart. These methods run on a
     * WebView thread, not the UI thread.
     */
    private class JsBridge {

        /**
         * Launch specific activity from Team view links
         * 
         * @param action
         */
        @JavascriptInterface
        public void launchActivity(final String action) {
            // Any action other than "teamView" or "teamList" is ignored.
            if (action.equals("teamView")) {
                if (myTeam.getRoot() != null) {
                    Intent intent = AppHelper.createTeamViewIntent(TeamChallengesActivity.this, 
                            myTeam.getRoot(), myTeam.getTitle());
                    startActivity(intent);
                } else {
                    // Without a team root no view is opened, and the message carries the tag of
                    // the notice dialog built in createDialog, so the dialog request goes through
                    // uiHelper instead of being made from this thread.
                    Message.obtain(uiHelper, 255, "teamchallenges_teamview").sendToTarget();
                }
            } else if (action.equals("teamList")) {
                Intent intent = new Intent(TeamChallengesActivity.this, TeamListActivity.class);
                startActivity(intent);
            }
        }
        
        /**
         * Accept team challenge in specific list item
         * 
         * @param requestId
         */
        @JavascriptInterface
        public void acceptChallenge(final String requestId) {
            // requestId is the Seek id string that appendItem put on the button. The list itself
            // changes only when a server reply reaches onMessage.
            server.attach(Request.create(RequestType.TEAM_CHALLENGE_ACCEPT).setText(requestId));
        }
        
        /**
         * Cancel team challenge in specific list item
         * 
         * @param requestId
         */
        @JavascriptInterface
        public void cancelChallenge(final String requestId) {
            server.attach(Request.create(RequestType.TEAM_CHALLENGE_CANCEL).setText(requestId));
        }

        /**
         * Decline team challenge in specific list item
         *
         * @param requestId
         */
        @JavascriptInterface
        public void declineChallenge(final String requestId){
            server.attach(Request.create(RequestType.TEAM_CHALLENGE_REMOVE).setText(requestId));
        }
    }
    
    @Override
    protected void loadList() {
        // Only sends the request, and challenges is filled when the reply arrives in onMessage.
        server.attach(Request.create(RequestType.TEAM_CHALLENGES_GET_LIST));
    }
    
    @Override
    protected void onCustomAction(int buttonId) {
        switch (buttonId) {
        // 0 is the id given to the add action in onSetup.
        case 0:
            showDialogByTagNoArgs("teamchallenges_custom");
            break;

        default:
            break;
        }
    }

    @Override
    protected void onResultReceived(int code, Bundle extras) {
        switch (code) {
        case 50:
            // The serialized Seek under "challenge_data" is sent as the payload, then the list is
            // reloaded from the server.
            Seek seek = (Seek) extras.getSerializable("challenge_data");
            server.attach(Request.create(RequestType.TEAM_CHALLENGE_ADD).setPayload(seek));
            showLoadingAndLoadList();
            break;
        default:
            break;
        }
        
    }
    
    @Override
    public void onMessage(Message msg) {
        // Each handled case updates challenges and then re-renders with showList, and unhandled
        // codes go to the base class.
        switch (msg.what) {

        case 59:
            Seek ts = (Seek)msg.getData().getSerializable("team_challenge_added");
            // Appended without a duplicate check, but a later full-list reply replaces the whole
            // list.
            challenges.add(ts);
            showList();
        break;

        case 56:
            // Unchecked cast, and clear followed by addAll replaces the previous contents
            // entirely.
            ArrayList<Seek> list = (ArrayList<Seek>)msg.getData().getSerializable("teams_challenges_list");
            challenges.clear();
            challenges.addAll(list);
            showList();
            break;
            
        case 57:
            // arg1 carries the id of the challenge to drop.
            int id = msg.arg1;
            challenges.remove(findChallenge(id));
            showList();
            break;
            
        case 58:
            // arg1 is the Seek id and arg2 the new tournId, and an unknown id leaves the data
            // unchanged but still re-renders.
            Seek accSeek = findChallenge(msg.arg1);
            if (accSeek != null)
                accSeek.tournId = msg.arg2;
            showList();
            break;
            
        default:
            super.onMessage(msg);
        }
    }
    
    @Override
    protected void setupWebView(WebView webview) {
        super.setupWebView(webview);
        // The name "TeamChallenges" must match the one passed to ListItem and used in the navbar
        // onclick handlers.
        webview.addJavascriptInterface(new JsBridge(), "TeamChallenges");
    }

    @Override
    protected void appendItem(StringBuilder buf, int index) {
        // index runs from 0 to getItemCount() minus 1.
        Seek ts = challenges.get(index);

        PagedListActivity.ListItem li = new PagedListActivity.ListItem("TeamChallenges");
        li.setTitle(getTeamName(ts.callerTeamId));

        // For example, a rated seek with tourType 1 gets the rated string, a space and the cup
        // string as its bold line.
        String descr = (ts.teamRated ? getString(R.string.game_type_rated) :
                getString(R.string.game_type_unrated)) + " ";
        li.setBoldDescription(descr+getTournamentName(ts.tourType));

        // Two templates are joined: first board count and cycles, then start and expiry, each
        // formatted with the device's time-only format.
        li.setDescription(String.format(getString(R.string.team_challenge_bold_descr_template),
                    ts.boardCount, ts.cycles) +
                String.format(getString(R.string.team_challnge_descr_template),
                        DateFormat.getTimeFormat(this).format(ts.startTime),
                        DateFormat.getTimeFormat(this).format(ts.expires)));

        // Only seekType 0 and 1 get an image or buttons, and other values show just title and
        // descriptions.
        switch (ts.seekType) {
        case 0:
            /* If it's our team own challenge style it like own,
             * show cancel button if allowed
             */
            if (myTeam.getRoot() != null && myTeam.getRoot().getId() == ts.callerTeamId) {
                
                // getFlag gates every button in both branches, so without it items show only their
                // image.
                if (myTeam.getFlag()){

                    if(myTeam.getRoot().getId() == ts.callerTeamId) {
                        li.setButton(getString(R.string.button_cancel), "cancelChallenge", String.valueOf(ts.id), "delete");
                        // The level is set to the number of buttons added: 1 here, 2 for the
                        // accept and decline pair.
                        li.setLevel(1);
                    }
                }

                li.setImage("file:///android_asset/images/challenge_own.png");

            } else {
                /* Challenge from other team, show accept button if allowed */
                if (myTeam.getFlag()) {  
                    li.setButton(getString(R.string.button_accept), "acceptChallenge", String.valueOf(ts.id), "check");
                    li.setLevel(1);
                }
                li.setImage("file:///android_asset/images/challenge_public.png");
            } 
            break;
        case 1:
            // Challenge target is personal
            if (myTeam.getRoot() != null && ts.callerTeamId == myTeam.getRoot().getId()) {
                /* Our team is the challenger - it is ours, show cancel option */
                if (myTeam.getFlag()) {
                    li.setButton(getString(R.string.button_cancel), "cancelChallenge", String.valueOf(ts.id), "delete");
                    li.setLevel(1);
                }
                li.setImage("file:///android_asset/images/challenge_own.png");
            } else {

                // The three lists are parallel by position: 0 holds accept, acceptChallenge and
                // check, and 1 holds decline, declineChallenge and minus.
                ArrayList<String> btNames = new ArrayList<String>();
                /* The challenge is not ours. It is personal so show accept\decline buttons */
                btNames.add(getString(R.string.button_accept));
                btNames.add(getString(R.string.button_decline));

                ArrayList<String> icons = new ArrayList<String>();
                icons.add("check");
                icons.add("minus");

                ArrayList<String> action_methods = new ArrayList<String>();

                action_methods.add("acceptChallenge");
                action_methods.add("declineChallenge");

                if(myTeam.getFlag()){
                    li.setButtons(btNames, action_methods, String.valueOf(ts.id), icons);
                    li.setLevel(2);
                }

                li.setImage("file:///android_asset/images/challenge_personal.png");
            } 
            break;
        default:
            break;
        }
        buf.append(li.toString());
    }

    /**
     * Finds a Seek that corresponds to the given ID
     *  
     * @param id - Seek ID
     * @return a Seek or null if nothing was found
     */
    protected Seek findChallenge(int id) {
        // Linear scan that returns the first Seek with that id, or null.
        Seek res = null;
        for (Seek seek : challenges) {
            if (seek.id == id) {
                res = seek;
                break;
            }
        }
        return res;
    }
    
    @Override
    protected void onSetup() {
        // The add action appears only with both a team root and the flag, and its id 0 is what
        // onCustomAction matches.
        if (myTeam.getRoot() != null && myTeam.getFlag()) {
            addToolbarAction(new ToolbarAction(getString(R.string.challenge_add), 0));
        }
    }

    @Override
    protected void appendEmptyState(StringBuilder buf) {
        ListItem li = new ListItem("TeamChallenges");
        li.setTitle(getString(R.string.team_no_team_challenges));
        buf.append(li.toString());
    }

    @Override
    protected int getItemCount() {
        return challenges != null ? challenges.size() : 0;
    }

    @Override
    protected void appendBodyStart(StringBuilder buf) {
        // Of the three navbar links, the first two call JsBridge.launchActivity with 'teamList'
        // and 'teamView', and the third marks this page active and has no handler.
        buf.append(String.format("<div data-role=\"navbar\"><ul>"
                + "<li><a href=\"#\" onclick=\"window.%s.launchActivity('teamList')\">%s</a></li>"
                + "<li><a href=\"#\" onclick=\"window.%s.launchActivity('teamView')\">%s</a></li>"
                + "<li><a href=\"#\" class=\"ui-btn-active\" >%s</a></li>"
                + "</ul></div><!-- /navbar -->", "TeamChallenges", getString(R.string.title_teams), 
                    "TeamChallenges",  getString(R.string.title_teamview), getString(R.string.title_team_challenges)));
        // The navbar is written before the base class body markup.
        super.appendBodyStart(buf);
    }

    @Override
    public void onBackPressed() {
        // Back always opens the dashboard, and super.onBackPressed is not called.
        startActivity(AppHelper.createDashboardIntent(this, null, null));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so myTeam is already set while the base class initialises.
        myTeam = (GameNode)getIntent().getExtras().getSerializable("my_team");
        server.clearPending(-15, this);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_team_challenges);
        // 0x2000 is 8192, the same value passed to WelcomeDialog in createDialog.
        if ((AppSettings.getShowTutorial(this) & 0x2000) != 0)
            showDialogByTagNoArgs("teamchallenges_welcome");
    }
    
    @Override
    protected void onPause() {
        // Sends command -15 to the server and detaches the handler before the base class pauses.
        server.sendCommand(-15);
        uiHelper.detach();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume and uses the same -15 value as onCreate and onPause.
        server.attachAndSend(-15, this);
        uiHelper.attach(this);
    }
}
