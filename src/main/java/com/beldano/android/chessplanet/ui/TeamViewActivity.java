/*
 * Shows one team as an HTML list in a WebView: a header with the team name, captain, rating and
 * description, then one row per player. onCreate fills teamState from the intent and requests
 * logon data. loadList asks for the players (message 38), which sets the Join or Leave toolbar
 * action and then requests team info (message 46); that reply fills the rest of the team and calls
 * showList. The "Teams" JavaScript bridge lets the page switch screens, leave the team, remove a
 * player or ask for a player's actions, and the replies come back through onMessage and
 * onResultReceived. Requests tagged -10 on the shared static CoreClient are tied to this screen's
 * lifecycle through clearPending, sendCommand and attachAndSend.
 */
package com.beldano.android.chessplanet.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.PlayerActionsDialog;
import com.beldano.android.chessplanet.ui.dialog.team.TeamJoinDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AppDialog;
import com.beldano.android.util.TextLoader;
import com.beldano.c.model.GameNode;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.Player;
import com.beldano.c.model.TeamRequest;
import com.beldano.c.model.Tournament;
import com.beldano.protocol.command.Request;
import com.beldano.rtf.RtfParser;

import java.util.ArrayList;

public class TeamViewActivity extends PagedListActivity {

	/**
	 * Login whose profile was last asked for through action 2; a message 24 reply is shown only
	 * when its login matches this.
	 */
	private String requestedUser;
	/**
	 * Filled by message 47 after the LOGON_DATA_GET sent in onCreate; its key is matched against
	 * the team's site to detect the captain, and its rank is passed to the profile and challenge
	 * dialogs.
	 */
	private GameSnapshot logonData;
    /**
     * Set from the last player-actions result, and reused when the profile dialog for that player
     * opens in message 24.
     */
    protected boolean addFriend;
    protected boolean toFollow;

    /*core interaction*/
    protected static CoreClient connection = new CoreClient();
    /**
     * Attached in onResume and detached in onPause; dialogs created here post their results to it.
     */
    protected static DeferredHandler eventHub  = new DeferredHandler();

	/**
	 * The root holds the team as a Tournament: id, name, player logins, site shown as captain,
	 * rounds shown as rating, and description. The title holds the viewer's login from "key_name",
	 * which is compared with the player list and the site.
	 */
	public GameNode teamState = new GameNode();
	
	/*javascript interface*/
	private class TeamsBridge {
		
		/**
		 * Called from the navbar links built in appendBodyStart; values other than "teamList" and
		 * "teamChallenges" are ignored.
		 */
		@JavascriptInterface
		public void launchActivity(String value){
			if (value.equals("teamList")){

				Intent i = new Intent(TeamViewActivity.this, TeamListActivity.class);
				startActivity(i);

			}else if(value.equals("teamChallenges")){
				
				Intent i = AppHelper.createTeamChallengesIntent(TeamViewActivity.this, teamState);
				startActivity(i);
			}	
		}

		/**
		 * Sends the same request as toolbar action 1; the page's Leave button passes "" as the
		 * unused argument.
		 */
		@JavascriptInterface
		public void leaveTeam(String ignored){
			connection.attach(Request.create(Request.RequestType.TEAM_DEMAND_LEAVE_TEAM).setText(String.valueOf(teamState.getRoot().getId())));

		}
		
		/**
		 * Click handler set on other players' rows in appendItem; a click on the viewer's own
		 * login sends nothing. Message 255 with the "teamview_loading" tag puts up the progress
		 * dialog, and message 54 takes it down again.
		 */
		@JavascriptInterface
		public void obtainData(String playerLogin){
            if (!playerLogin.equals(teamState.getTitle())){
                Message.obtain(eventHub, 255, "teamview_loading").sendToTarget();
                connection.attach(Request.create(Request.RequestType.USER_ACTIONS).setText(playerLogin).setId(-10));
            }
		}
		
		@JavascriptInterface
		public void declareViceCaptain(String playerLogin) {
		}

		@JavascriptInterface
		public void declareCaptain(String playerLogin) {
		}
		
		/**
		 * Bound to the remove button shown only to the captain; the login comes from the row and
		 * the team id goes as the payload.
		 */
		@JavascriptInterface
		public void removePlayer(String playerLogin) {
			       clearToolbarActions();
			       connection.attach(Request.create(Request.RequestType.TEAM_CAP_REMOVE_PLAYER).setText(playerLogin).setPayload(teamState.getRoot().getId()));

		}
	}
   
    /**
     * Reads the bundle from request 50. action_index 0 is friend add or remove, 1 is follow or
     * unfollow, 2 is profile, 3 is complaint and 4 is challenge. For example, is_friend
     * "add_friend" with index 0 sends FRIENDS_ADD for that name. Both flags are stored in fields
     * so the profile dialog can use them later.
     */
    private void handleAction(Bundle args) {
    	String name = args.getString("username");
    	  addFriend = args.getString("is_friend").equals("add_friend");
  	      toFollow = args.getString("is_followed").equals("follow_player");
       switch (args.getInt("action_index")){
			case 0:
				if (addFriend){
	      			connection.attach(Request.create(Request.RequestType.FRIENDS_ADD).setText(name));
	      		}else{
	      			connection.attach(Request.create(Request.RequestType.FRIENDS_REMOVE).setText(name));

	      		}
				break;
			case 1:
				if (toFollow){
	      			connection.attach(Request.create(Request.RequestType.PLAYER_FOLLOW).setText(name));
	      		}else{
	      			connection.attach(Request.create(Request.RequestType.PLAYER_UNFOLLOW));
	      		}
				break;
			case 2:
				   // requestedUser is recorded before the request so that the matching message 24
				   // reply can be recognised.
				   showDialogByTagNoArgs("teamview_loading");			   
				   requestedUser = name;
				   connection.attach(Request.create(Request.RequestType.PLAYERS_FINGER).setText(name).setId(-10));
				break;
			case 3:
				DialogLauncher.showComplaint(this, name);
				break;
			case 4:
				DialogLauncher.showAddChallenge(this, eventHub, name, logonData.rank);
			break;
		 }
	 }  
    

    /**
     * Linear, case-sensitive scan of the player logins; an empty list gives false.
     */
    private boolean containsPlayer(String userName) {
    	boolean contains = false;
        for (int i = 0; i < teamState.getRoot().getPlayers().size(); i++) {
            if (teamState.getRoot().getPlayers().get(i).equals(userName)) {
                contains = true;
                break;
            }
        }
        return contains;
    }	
	
	/**
	 * Maps the dialog tags used in this class to fragments; any other tag gets null.
	 */
	@Override
	public DialogFragment createDialog(String tag, Bundle params) {
		AppDialog dialog = null;
		
		if ("teamview_welcome".equals(tag)) {
			// Shown from onCreate when tutorial bit 0x1000 is set.
			dialog = WelcomeDialog.newInstance(4096, getString(R.string.welcome_tutorial_team_view));
		} else if ("teamview_loading".equals(tag)) {
			dialog = new ProgressDialogFragment().setMessage(getString(R.string.common_loading));
		} else if ("teamview_offer".equals(tag)) {
			// Gets the viewer's login and the team id.
			dialog = TeamJoinDialog.newInstance(teamState.getTitle(), teamState.getRoot().getId()).setHandler(eventHub);
		}else if ("teamview_user_action".equals(tag)) {
			dialog = PlayerActionsDialog.newInstance(params, new String[]{getString(R.string.player_action_challenge)}).setHandler(eventHub);
		}
		
		return dialog;
	}
	
    /**
     * Clears the toolbar first, because message 38 adds the Join or Leave action again on every
     * load.
     */
    @Override
    protected void loadList() {
    	clearToolbarActions();
    	connection.attach(Request.create(Request.RequestType.TEAM_GET_PLAYERS).setText(String.valueOf(teamState.getRoot().getId())));
    }
	
    /**
     * Ids match the toolbar actions added in onMessage. Every id, handled here or not, is also
     * passed to super.
     */
    @Override
    protected void onCustomAction(int id) {
       switch (id){
		case 1: // leave team
            connection.attach(Request.create(Request.RequestType.TEAM_DEMAND_LEAVE_TEAM).setText(String.valueOf(teamState.getRoot().getId())));
			break;
		case 2: // join team
			connection.attach(Request.create(Request.RequestType.TEAM_DEMAND_JOIN).setText(String.valueOf(teamState.getRoot().getId())));
			break;
        case 3: // offer to join
        	clearToolbarActions();
        	showDialogByTagNoArgs("teamview_offer");
            break;
       }
       super.onCustomAction(id);
    }
	
    /**
     * Request 60 carries a TeamRequest under "team_demand_data", which is sent on unchanged as
     * TEAM_DEMAND.
     */
    @Override
	protected void onResultReceived(int requestId, Bundle result) {
		switch (requestId) {
		case 50: {
			handleAction(result);
			break;
		}
		case 60: {
			final TeamRequest request = (TeamRequest)result.getSerializable("team_demand_data");
			connection.attach(Request.create(Request.RequestType.TEAM_DEMAND).setPayload(request));
			break;
		}
		}
	}
	
    /**
     * Team replies form a chain: 38 (players) sends the info request, and 46 (info) calls
     * showList. The list is therefore drawn only after both have arrived.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 38: // team players
            // Replaces the player list. A viewer not in it gets Join (id 2), and a member gets
            // Leave (id 1).
            teamState.getRoot().setPlayers((ArrayList<String>) msg.getData().getSerializable("teams_players"));

            if (!containsPlayer(teamState.getTitle())){
	        		addToolbarAction(new ToolbarAction(getString(R.string.button_join), 2));                		
                }else{
                	addToolbarAction(new ToolbarAction(getString(R.string.button_leave), 1));                		
                }
            
            connection.attach(Request.create(Request.RequestType.TEAM_GET_INFO).setText(String.valueOf(teamState.getRoot().getId())).setId(-10));
        	break;

        case 46: // team info
        	Tournament tourn = (Tournament)msg.getData().getSerializable("team_info");
		 	teamState.getRoot().setSite(tourn.getSite());
			teamState.getRoot().setPlaying(tourn.isPlaying());
			teamState.getRoot().setDescription(tourn.getDescription());
			teamState.getRoot().setRounds(tourn.getRounds());

			// A viewer whose logon key equals the team's site is treated as captain. The flag is
			// set, the offer action (id 3) is added and Leave (id 1) is removed. This depends on
			// message 47 having arrived first.
			if (teamState.getRoot().getSite().equals(logonData.key)){
				teamState.setFlag(true);
                addToolbarAction(new ToolbarAction(getString(R.string.team_offer_join), 3));
                removeToolbarAction(1);

			}
			showList();
	        break;

		case 47: // logon data
			logonData = (GameSnapshot) msg.getData().getSerializable("logon_data");
			break;
			
		case 24: // player profile
			final OnlinePlayer data = (OnlinePlayer) msg.getData().getSerializable("finger_data");
			// Ignores profile replies for any login other than the one asked for in handleAction.
			if (data.login.equals(requestedUser)) {
				dismissByTag("teamview_loading");
				DialogLauncher.showPlayerProfile(this, data, addFriend, toFollow, logonData.rank);
			}
			break;
			
		// Closes the progress dialog opened by obtainData and passes the whole reply bundle to the
		// actions dialog.
		case 54: { // user actions
			dismissByTag("teamview_loading");
			showDialogByTag("teamview_user_action", msg.getData());
			break;
		}
		
        default:
            super.onMessage(msg);
        }
    }	
	
    @Override
    protected void setupWebView(WebView webView) {
    	// The name "Teams" must match the window.Teams calls in the navbar and the "Teams" passed
    	// to each ListItem.
    	webView.addJavascriptInterface(new TeamsBridge(), "Teams");
        super.setupWebView(webView);
    }	
	
	
	/**
	 * Builds a header row with the HTML-encoded name, then one summary item: the captain formatted
	 * from the site, the rating from the rounds, and the description converted from RTF to plain
	 * text. A section header for the players comes last.
	 */
	@Override
	protected void appendListStart(StringBuilder builder) {
    	builder.append(String.format("<li data-theme=\"a\"><h2>%s</h2></li>", TextUtils.htmlEncode(String.valueOf(teamState.getRoot().getName()))));

        ListItem tourn = new ListItem("Teams");

        tourn.setTitle(String.format(getString(R.string.team_captain), teamState.getRoot().getSite()));
        tourn.setBoldDescription(String.format(getString(R.string.team_rating), teamState.getRoot().getRounds()));
        String descr = teamState.getRoot().getDescription();
        descr = RtfParser.toPlainText(descr);
        tourn.setDescription(descr);
        tourn.setLevel(0);

        builder.append(tourn.toString());
        builder.append(String.format("<li data-theme=\"a\"><h2>%s</h2></li>", getString(R.string.teams_players_section)));
	}
	
	/**
	 * For a captain viewer (title equals site), every other row gets a single remove button that
	 * calls removePlayer with that login, and the captain's own row stays plain. For any other
	 * viewer, their own row gets a Leave button and other rows open player actions through
	 * obtainData.
	 */
	@Override
	protected void appendItem(StringBuilder builder, int position) {
        ListItem item = new ListItem("Teams");
        item.setTitle(teamState.getRoot().getPlayers().get(position));
      
        if (teamState.getTitle().equals(teamState.getRoot().getSite())){
        	if (!teamState.getRoot().getPlayers().get(position).equals(teamState.getTitle())){
               
        		ArrayList<String> names = new ArrayList<String>();
        		names.add(getString(R.string.team_remove_player)); 
	    
                ArrayList<String> buttonsIcons = new ArrayList<String>();
                buttonsIcons.add("minus");
                
                ArrayList<String> handlers = new ArrayList<String>();
                handlers.add("removePlayer");
                
                item.setButtons(names, handlers, teamState.getRoot().getPlayers().get(position), buttonsIcons);
                item.setLevel(1);
                item.setDescription("You can remove this player from your team");
        	}
        }else{
        	if (teamState.getRoot().getPlayers().get(position).equals(teamState.getTitle())){
        		
                    item.setButton(getString(R.string.button_leave), "leaveTeam", "", "delete");        		
                    item.setBoldDescription(getString(R.string.team_particpate));
            		item.setDescription(getString(R.string.team_toleave));
                	item.setLevel(1);
        	}else{

		      	   item.setClickHandler("obtainData", teamState.getRoot().getPlayers().get(position));

        	}
        }  
        item.setImage("file:///android_asset/images/teams.png");
        builder.append(item.toString());
	}
	
	
	@Override
	protected void appendEmptyState(StringBuilder builder) {
	}
	
	/**
	 * Returns 0 while no team is set.
	 */
	@Override
	protected int getItemCount() {
		  return teamState.getRoot() != null ? teamState.getRoot().getPlayers().size() : 0;
	}
	
	@Override
	protected void appendScripts(StringBuilder builder) {
		TextLoader.readAsset(this, builder, "html/teams_scripts.html");
	}
	
	/**
	 * Uses the encoded team name as the heading, or the default title when the name is null. The
	 * navbar marks this view active and links the other two tabs through the bridge.
	 */
	@Override
	protected void appendBodyStart(StringBuilder builder) {
		if (teamState.getRoot().getName() != null){
			builder.append(String.format("<h1>%s</h1>", TextUtils.htmlEncode(teamState.getRoot().getName())));  
		}else{
			builder.append(String.format("<h1>%s</h1>", getString(R.string.title_teamview)));  
		}
		
		builder.append(String.format("<div data-role=\"navbar\"><ul><li><a href=\"#\" onclick=\"window.%s.launchActivity('teamList')\">%s</a></li>"
				+ "<li><a href=\"#\" class=\"ui-btn-active\">%s</a></li><li><a href=\"#\" onclick=\"window.%s.launchActivity('teamChallenges')\">%s</a></li></ul></div><!-- /navbar -->", 
				"Teams", getString(R.string.title_teams), getString(R.string.title_teamview),  
				"Teams", getString(R.string.title_team_challenges)));
	}
	
	/**
	 * Opens the dashboard with no snapshot or player instead of the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
        Intent i = AppHelper.createDashboardIntent((Context) this, (GameSnapshot)null, (Player)null);
		startActivity(i);
	}
	
	
	/**
	 * The extras must contain "key_data". A missing "key_name" becomes "", so the later equals
	 * calls on the title do not throw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        Bundle params = getIntent().getExtras();
        teamState.setRoot((Tournament)params.getSerializable("key_data"));
		teamState.setTitle(params.getString("key_name"));
 
		if (teamState.getTitle() == null){
		 	teamState.setTitle("");
		}
		
		// Clears anything still queued under -10 before queueing the new logon data request under
		// that id.
		connection.clearPending(-10, this);		
		connection.attach(Request.create(Request.RequestType.LOGON_DATA_GET).setId(-10));

		 super.onCreate(savedInstanceState);
		 
		TeamViewActivity.this.getSupportActionBar().setTitle(R.string.title_teamview);
       
		
		 // The welcome tutorial shows only while bit 0x1000 of the tutorial setting is set.
		 if((AppSettings.getShowTutorial(this) & 0x1000) != 0) {
			 showDialogByTagNoArgs("teamview_welcome");
        }
	}

    @Override
	protected void onPause() {
	   // Pause and resume pair the -10 send with the handler detach and attach.
	   connection.sendCommand(-10);
       eventHub.detach();
       super.onPause();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        connection.attachAndSend(-10, this);
        eventHub.attach(this);
    }
}
