/*
 * Shows the user's teams and every other team as an HTML list in a web view, driven by a chain of
 * server replies that arrive through onMessage. loadList asks for the user's own teams (case 36),
 * which leads to the full team list (40), then the pending demands (42), and, when the user has a
 * team, that team's details (46) before showList draws the page. Page JavaScript calls back
 * through TeamJsBridge, which either sends requests on the shared static connection or posts
 * messages to the shared handler. All of these requests carry id -9, and onResume, onPause and
 * onCreate hand that same id to the connection.
 */
package com.beldano.android.chessplanet.ui;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldano.android.Analytics;
import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.team.AddTeamSeekDialog;
import com.beldano.android.chessplanet.ui.dialog.team.CreateTeamDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.ui.filechooser.AppDialog;
import com.beldano.android.util.TextLoader;
import com.beldano.c.model.GameNode;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.Player;
import com.beldano.c.model.Seek;
import com.beldano.c.model.TeamRequest;
import com.beldano.c.model.Tournament;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TeamListActivity extends PagedListActivity {
	/**
	 * Static, so it is shared by every instance of this screen; each request from here goes
	 * through attach.
	 */
	protected static CoreClient connection = new CoreClient();
	/**
	 * Static handler that the bridge posts dialog messages to; it is attached to this activity
	 * only between onResume and onPause.
	 */
	protected static DeferredHandler messageHandler = new DeferredHandler();
	/**
	 * Root holds the user's own team or null, title holds the login string taken from msg.obj in
	 * case 36, variations holds all teams and comments holds the demands.
	 */
	private final GameNode model = new GameNode();
	/**
	 * Stays false until the first my-teams reply; until then launchActivity ignores the navbar,
	 * and case 36 uses it to decide whether to refetch the whole list.
	 */
	private boolean myTeamsLoaded = false;
	final Comparator<Tournament> teamComparator = new Comparator<Tournament>() {
		public int compareTeams(Tournament o1, Tournament o2) {
			// String.compareTo orders by UTF-16 code units, so this is case-sensitive: "Zeta"
			// sorts before "alpha".
			return o1.getName().compareTo(o2.getName());
		}

		@Override
		public int compare(Tournament o1, Tournament o2) {
			return compareTeams((Tournament) o1, (Tournament) o2);
		}
	};

	/**
	 * Registered under the name "Teams", so page scripts reach these methods as
	 * window.Teams.acceptOffer(...) and so on.
	 */
	private class TeamJsBridge {
		@JavascriptInterface
		public void acceptOffer(String id) {
			Request request = Request.create(RequestType.TEAM_DEMAND_ACCEPT).setText(id);
			connection.attach(request);
		}

		@JavascriptInterface
		public void challengeTeam(String messageText) {
			Bundle data = new Bundle();
			// The id arrives as page text; parseInt throws NumberFormatException if it is not a
			// decimal integer.
			data.putInt("team_id", Integer.parseInt(messageText));
			// Posts what 255 with the dialog tag as obj and the team id in the bundle, instead of
			// opening the dialog from this bridge call directly.
			Message message = Message.obtain(messageHandler, 255, "teamlist_custom_challenge");
			message.setData(data);
			message.sendToTarget();
		}

		@JavascriptInterface
		public void declineOffer(String id) {
			Request request = Request.create(RequestType.TEAM_DEMAND_DECLINE).setText(id);
			connection.attach(request);
		}

		@JavascriptInterface
		public void launchActivity(String action) {
			if (myTeamsLoaded) {
				if (action.equals("teamView")) {
					// Without an own team the "teamlist_teamview" tag is posted, which
					// createDialog turns into a not-a-member message.
					if (model.getRoot() != null) {
						Analytics.track("tester", model.getTitle() == null ? "null" : model.getTitle());
						Intent intent = AppHelper.createTeamViewIntent(TeamListActivity.this, model.getRoot(),
								model.getTitle());
						startActivity(intent);
					} else {
						Message.obtain(messageHandler, 255, "teamlist_teamview").sendToTarget();
					}
				} else if (action.equals("teamChallenges")) {
					Intent newAct = AppHelper.createTeamChallengesIntent(TeamListActivity.this, model);
					startActivity(newAct);
				}
			}

		}

		@JavascriptInterface
		public void leaveTeam(String messageText) {
			// The argument is ignored and the own team's id is sent instead, so model.getRoot()
			// must be non-null here.
			Request request = Request.create(RequestType.TEAM_DEMAND_LEAVE_TEAM).setText(
					String.valueOf(model.getRoot().getId()));
			connection.attach(request);
			// Redraws at once from the current model without waiting for the server to answer.
			reloadPage(false);
		}

		@JavascriptInterface
		public void offerJoin(String id) {
			Request request = Request.create(RequestType.TEAM_DEMAND_JOIN).setText(id);
			connection.attach(request);
		}

		@JavascriptInterface
		public void rejectOffer(String id) {
			Request request = Request.create(RequestType.TEAM_DEMAND_REJECT_JOIN).setText(id);
			connection.attach(request);
		}

		@JavascriptInterface
		public void viewTeam(String messageText) {
			// An id that matches no loaded team does nothing.
			Tournament team = findTeamById(Integer.valueOf(messageText));
			if (team != null) {
				Intent intent = AppHelper.createTeamViewIntent(TeamListActivity.this, team, model.getTitle());
				startActivity(intent);
			}
		}
	}

	/**
	 * Linear scan returning the first demand that matches both the team id and the action code, or
	 * null.
	 */
	private TeamRequest findDemand(int id, byte action) {
		for (TeamRequest demand : model.getComments()) {
			if (demand.teamId == id && demand.action == action) {
				return demand;
			}
		}
		return null;
	}

	/**
	 * Join is shown unless a demand exists that the current login sent; Join passes the team id to
	 * offerJoin, while Withdraw passes the demand id to rejectOffer.
	 */
	private void addJoinOrWithdrawButton(int i, TeamRequest demand, ListItem item) {
		if (demand == null || !demand.senderLogin.equals(model.getTitle())) {
			item.setDescription(getString(R.string.teams_can_join_message));
			item.setButton(getString(R.string.button_join), "offerJoin", String.valueOf(model.getVariations().get(i)
					.getId()), "plus");
		} else {
			item.setBoldDescription(getString(R.string.team_can_withdraw));
			item.setButton(getString(R.string.button_withdraw), "rejectOffer", String.valueOf(demand.id), "minus");
		}
	}

	private void addInvitedButtons(ListItem item, int id) {
		item.setBoldDescription(getString(R.string.team_invited));
		ArrayList<String> titles = new ArrayList<String>();
		titles.add(getString(R.string.button_accept));
		titles.add(getString(R.string.button_decline));
		ArrayList<String> types = new ArrayList<String>();
		types.add("plus");
		types.add("minus");
		ArrayList<String> handlers = new ArrayList<String>();
		handlers.add("acceptOffer");
		handlers.add("declineOffer");
		item.setLevel(2);
		// Both buttons get the same argument, the demand id, so acceptOffer and declineOffer each
		// receive the demand id rather than a team id.
		item.setButtons(titles, handlers, String.valueOf(id), types);
	}

	private TeamRequest findDemandById(int request) {
		for (TeamRequest demand : model.getComments()) {
			if (demand.id == request) {
				return demand;
			}
		}
		return null;
	}

	/**
	 * The own team comes from a separate reply, so its name is copied from the matching entry of
	 * the full list; root must be non-null.
	 */
	private void refreshCurrentTeam() {
		for (Tournament team : model.getVariations()) {
			if (team.getId() == model.getRoot().getId()) {
				model.getRoot().setName(team.getName());
			}
		}

	}

	private Tournament findTeamById(int id) {
		for (Tournament team : model.getVariations()) {
			if (team.getId() == id) {
				return team;
			}
		}
		return null;
	}

	// Sorted by name; teams with demands of action 2, then of action 4, then the own team are moved to the top.
	private void sortTeams() {
		// Example: names A,B,C,D where B has an action-2 demand, D has an action-4 demand and C is
		// the own team; after this pass B,A,C,D, after the next D,B,A,C, and finally C,D,B,A.
		Collections.sort(model.getVariations(), teamComparator);
		ArrayList<Tournament> pollList = new ArrayList<Tournament>();
		for (Tournament team : model.getVariations()) {
			if (findDemand(team.getId(), (byte) 2) != null) {
				pollList.add(team);
			}
		}
		// Matches are collected first and moved afterwards, so the list is not changed while it is
		// being iterated, and the moved teams keep their name order.
		model.getVariations().removeAll(pollList);
		model.getVariations().addAll(0, pollList);
		pollList.clear();

		for (Tournament team : model.getVariations()) {
			if (findDemand(team.getId(), (byte) 4) != null) {
				pollList.add(team);
			}
		}
		model.getVariations().removeAll(pollList);
		model.getVariations().addAll(0, pollList);

		if (model.getRoot() != null) {
			for (Tournament team : model.getVariations()) {
				if (team.getId() == model.getRoot().getId()) {
					// Removing inside the for-each is safe only because the loop breaks at once,
					// before the iterator is used again.
					model.getVariations().remove(team);
					model.getVariations().add(0, team);
					break;
				}
			}
		}
	}

	private void removeDemand(int id) {
		TeamRequest request = findDemandById(id);
		model.getComments().remove(request);
		// Redraws whether or not a demand with this id was found.
		reloadPage(false);
	}

	private void showDemandDialog(int id) {
		Bundle data = new Bundle();
		data.putInt("demand_id", id);
		// Only the demand id is passed; createDialog looks the demand up again when the dialog is
		// built.
		showDialogByTag("teamlist_demand_got", data);
	}

	@Override
	public DialogFragment createDialog(String tag, Bundle data) {
		// An unknown tag leaves dialog null, and null is returned.
		AppDialog dialog = null;
		if ("teamlist_welcome".equals(tag)) {
			dialog = WelcomeDialog.newInstance(128, getString(R.string.welcome_tutorial_teams));
		} else if ("teamlist_custom_create".equals(tag)) {
			dialog = new CreateTeamDialog().setHandler(messageHandler);
		} else if ("teamlist_demand_got".equals(tag)) {
			TeamRequest demand = findDemandById(data.getInt("demand_id"));
			// Both the demand and its team must be present in the model; the id is copied into a
			// final local so the button listeners can use it later.
			final int request = demand.id;
			Tournament team = findTeamById(demand.teamId);

			dialog = new AlertDialogFragment().setMessage(String.format(getString(R.string.team_offer_join_dlg), team
					.getName())).setPositiveButton(getString(R.string.button_accept), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					connection.attach(Request.create(RequestType.TEAM_DEMAND_ACCEPT)
							.setText(String.valueOf(request)));
					dialog.dismiss();
				}
			}).setNegativeButton(getString(R.string.button_decline), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					connection.attach(Request.create(RequestType.TEAM_DEMAND_DECLINE).setText(
							String.valueOf(request)));
					dialog.dismiss();
				}
			}).setNeutralButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
		} else if ("teamlist_teamview".equals(tag)) {
			dialog = new AlertDialogFragment().setMessage(getString(R.string.team_not_memeber_msg));
			dialog = ((AlertDialogFragment) dialog).setNeutralButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
		} else if ("teamlist_custom_challenge".equals(tag)) {
			dialog = AddTeamSeekDialog.newInstance(model).setHandler(messageHandler);
		}
		return dialog;
	}

	@Override
	protected void loadList() {
		// Starts the reply chain that onMessage continues through cases 36, 40, 42 and 46.
		connection.attach(Request.create(RequestType.TEAMS_GET_MY_TEAMS).setId(-9));
	}

	@Override
	protected void onCustomAction(int action) {
		switch (action) {
			case 1:
				showDialogByTagNoArgs("teamlist_custom_create");
				break;
		}
	}

	@Override
	protected void onResultReceived(int id, Bundle data) {
		switch (id) {
			case 60: {
				// Each result bundle carries a serializable object that is forwarded unchanged as
				// the request payload.
				TeamRequest.Participant info = (TeamRequest.Participant) data.getSerializable("key_team_info");
				connection
						.attach(Request.create(RequestType.TEAM_DEMAND_CREATE_TEAM).setPayload(info));
				break;
			}
			case 50: {
				Seek info = (Seek) data.getSerializable("challenge_data");
				connection.attach(Request.create(RequestType.TEAM_CHALLENGE_ADD).setPayload(info));
				break;
			}

		}

	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 36: { // Teams, which currently plays.
				Bundle data = msg.getData();
				ArrayList<Tournament> teams = (ArrayList<Tournament>) data
						.getSerializable("my_teams_list");
				// Only the first entry of the my-teams list is kept as the own team; an empty list
				// clears it.
				if (teams.size() > 0) {
					model.setRoot(teams.get(0));
				} else {
					model.setRoot((Tournament) null);
				}
				model.setTitle((String) msg.obj);
				// The full list is fetched on the first reply or whenever the activity is at least
				// STARTED; otherwise the lists already loaded are only re-sorted and redrawn.
				if (!myTeamsLoaded || getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
					connection.attach(Request.create(RequestType.TEAMS_GET_LIST).setId(-9));
					myTeamsLoaded = true;
				} else {
					sortTeams();
					reloadPage(false);
				}
				break;
			}

			case 40: { // teams, which can play and join.
				Bundle data = msg.getData();
				// The old list is replaced rather than merged, and the demand list is requested
				// next, so drawing waits for case 42.
				model.getVariations().clear();
				model.getVariations().addAll((ArrayList<Tournament>) data.getSerializable("all_teams"));
				connection.attach(Request.create(RequestType.TEAM_DEMANDS_GET_LIST));
				break;
			}
			case 41:
				// A single demand pushed by the server, as opposed to the full list replaced in
				// case 42.
				addDemand((TeamRequest) msg.getData().getSerializable("demand_added"));
				break;
			case 42:
				Bundle data = msg.getData();
				model.getComments().clear();
				model.getComments().addAll((ArrayList<TeamRequest>) data.getSerializable("demand_list"));
				// Sorting needs both the teams and the demands, so it runs only after this reply;
				// members wait for case 46 before the list is shown.
				sortTeams();
				if (model.getRoot() != null) {
					connection.attach(Request.create(RequestType.TEAM_GET_INFO).setText(String.valueOf(model.getRoot().getId())).setId(-9));
				} else {
					showList();
				}

				break;
			case 43: {
				// The removed demand's id arrives in arg1.
				removeDemand(msg.arg1);
				break;
			}
			case 46: {
				Bundle teamData = msg.getData();
				Tournament team = (Tournament) teamData.getSerializable("team_info");
				if (model.getRoot() != null) {
					model.getRoot().setSite(team.getSite());
					model.getRoot().setPlaying(team.isPlaying());
					model.getRoot().setDescription(team.getDescription());
					model.getRoot().setRounds(team.getRounds());
					// The flag is set only here and is never cleared in this class, so it stays
					// true for the rest of the activity's life once set.
					if (model.getRoot().getSite().equals(model.getTitle())) {
						model.setFlag(true);
					}
					refreshCurrentTeam();
				}
				showList();
				break;
			}
			default:
				super.onMessage(msg);
				break;
		}
	}

	@Override
	protected void setupWebView(WebView webView) {
		super.setupWebView(webView);
		// The name "Teams" must match the window.Teams calls in the navbar markup and in the
		// loaded scripts.
		webView.addJavascriptInterface(new TeamJsBridge(), "Teams");
	}

	protected void addDemand(TeamRequest demand) {
		// A demand whose id is already present is not added again, but it still triggers the
		// redraw and the dialog below.
		if (findDemandById(demand.id) == null) {
			model.getComments().add(demand);
		}
		// The page is redrawn only when the current login is the sender or the recipient;
		// recipients also get the accept/decline dialog.
		if (demand.senderLogin.equals(model.getTitle())) {
			reloadPage(false);
		} else if (demand.userLogin.equals(model.getTitle())) {
			reloadPage(false);
			showDemandDialog(demand.id);
		}

	}

	@Override
	protected void appendItem(StringBuilder sb, int index) {
		ListItem item = new PagedListActivity.ListItem("Teams");
		String name = model.getVariations().get(index).getName();
		// The name is HTML-escaped because it is inserted into page markup.
		item.setTitle(name == null ? null : TextUtils.htmlEncode(name));
		item.setClickHandler("viewTeam", String.valueOf(model.getVariations().get(index).getId()));
		item.setImage("file:///android_asset/images/teams.png");

		// Users with a team see a leave button or a captain note on their own team, and challenge
		// buttons on other teams only when the flag is set; users without a team get invite or
		// join/withdraw buttons instead.
		if (model.getRoot() != null) {
			if (model.getVariations().get(index).getId() == model.getRoot().getId()) {
				if (!model.getTitle().equals(model.getRoot().getSite())) {
					item.setBoldDescription(getString(R.string.team_particpate));
					item.setDescription(getString(R.string.team_toleave));
					item.setButton(getString(R.string.button_leave), "leaveTeam", "", "delete");
					item.setLevel(1);
				} else {
					item.setBoldDescription(getString(R.string.team_captain_descr));
				}
			} else if (model.getFlag()) {
				item.setDescription(getString(R.string.team_cap_message));
				item.setButton(getString(R.string.player_action_challenge), "challengeTeam",
						String.valueOf(model.getVariations().get(index).getId()), "check");
				item.setLevel(1);
			}
		} else {
			TeamRequest request = findDemand(model.getVariations().get(index).getId(), (byte) 4);
			// A team counts as an invitation only when it has an action-4 demand addressed to the
			// current login; otherwise the action-2 demand decides between join and withdraw.
			Boolean isInvited = request != null ? request.userLogin.equals(model.getTitle()) : false;
			if (isInvited) {
				addInvitedButtons(item, request.id);
			} else {
				request = findDemand(model.getVariations().get(index).getId(), (byte) 2);
				addJoinOrWithdrawButton(index, request, item);
			}
		}

		sb.append(item.toString());
	}

	@Override
	protected void onSetup() {
		addToolbarAction(new ToolbarAction(getString(R.string.button_create), 1));
	}

	@Override
	protected void appendEmptyState(StringBuilder sb) {
		ListItem item = new PagedListActivity.ListItem("Teams");
		item.setTitle(getString(R.string.team_no_teams));
		sb.append(item.toString());
	}

	@Override
	protected int getItemCount() {
		// Returns 0 when the list is null, which sends the paging code to appendEmptyState.
		return model.getVariations() != null ? model.getVariations().size() : 0;
	}

	@Override
	protected void appendScripts(StringBuilder sb) {
		TextLoader.readAsset(this, sb, "html/teams_scripts.html");

	}

	@Override
	protected void appendBodyStart(StringBuilder sb) {
		// The second and third tabs call launchActivity on the bridge; the first tab is marked
		// active and has no handler.
		sb.append(String
				.format("<div data-role=\"navbar\"><ul><li><a href=\"#\" class=\"ui-btn-active\">%s</a></li><li><a href=\"#\" onclick=\"window.%s.launchActivity('teamView')\">%s</a></li><li><a href=\"#\" onclick=\"window.%s.launchActivity('teamChallenges')\">%s</a></li></ul></div><!-- /navbar -->",
						getString(R.string.title_teams), "Teams", getString(R.string.title_teamview), "Teams",
						getString(R.string.title_team_challenges)));
		super.appendBodyStart(sb);
	}

	@Override
	public void onBackPressed() {
		// Back opens the dashboard instead of simply finishing this activity.
		startActivity(AppHelper.createDashboardIntent((Context) this, (GameSnapshot) null, (Player) null));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setBroadcastMask(16);
		// Runs before super.onCreate, so pending -9 work is cleared before the base class sets up
		// the page.
		connection.clearPending(-9, this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.title_teams);
		// Bit 0x80 is the same bit as the 128 passed to WelcomeDialog.newInstance, so the tutorial
		// appears only while that bit is set.
		if ((AppSettings.getShowTutorial(this) & 0x80) != 0) {
			showDialogByTagNoArgs("teamlist_welcome");
		}

	}

	@Override
	protected void onPause() {
		// Mirrors onResume: -9 requests go to sendCommand and the handler is detached, so bridge
		// messages are not handled while paused.
		connection.sendCommand(-9);
		messageHandler.detach();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches the -9 requests and the handler after super.onResume, so replies and bridge
		// messages again reach this instance.
		connection.attachAndSend(-9, this);
		messageHandler.attach(this);
	}
}
