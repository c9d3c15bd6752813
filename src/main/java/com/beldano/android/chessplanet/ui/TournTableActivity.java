/*
 * Shows a tournament's table in a WebView. On a fresh start it reads the TournamentInfo from the
 * intent, shows a loading dialog, and requests logon data and the table. Reply 26 (a list of
 * games) or reply 27 (a list of scores) is stored, each clearing the other, and triggers a players
 * request. Reply 28 stores the players, and renderTable builds the HTML with TableRenderer and
 * caches it in summary. The cached page and related state go into the saved instance state, so a
 * recreated activity reloads the page without network requests. The "TournTable" bridge lets the
 * page open a game or a player profile, and the refresh menu requests the table again while
 * spinning its icon.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.util.TextLoader;
import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.LabeledOption;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.TournamentInfo;
import com.beldano.protocol.command.Request;
import com.beldano.table.Localizer;
import com.beldano.table.TableRenderer;

import java.util.ArrayList;

public class TournTableActivity extends RestartingActivity {

	private WebView webView;
	/**
	 * The last rendered HTML. Non-null means the page can be reloaded and that onSaveInstanceState
	 * stores state.
	 */
	private String summary = null;
	
	/**
	 * After reply 26 or 27 only one of scores and table is non-null, and renderTable draws ratings
	 * or games from whichever it is.
	 */
	private ArrayList<Short> scores = null;
	/**
	 * Volatile because JavaScript bridge methods run on a WebView thread, not the UI thread that
	 * replaces this list.
	 */
	private volatile ArrayList<TournamentGame> table = null;
	private ArrayList<LabeledOption> players = null;
	private TournamentInfo tournData;
	private GameSnapshot logonData = null;
	
	private String requestedUser = null;
	
	/**
	 * Null until the first refresh press in onOptionsItemSelected.
	 */
	private MenuItem refreshItem = null;
	private Animation rotateAnimation = null;

    protected static CoreClient connection = new CoreClient();
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

	public class TournBridge {
		/**
		 * The name under which the bridge is exposed to the page's JavaScript.
		 */
		public static final String ID = "TournTable";
		
		/**
		 * Unknown ids and calls made before the table arrives are ignored. Only games with state 0
		 * or 1 open: as the viewer's own game when the logon key matches either colour, and as an
		 * observed game otherwise. Any other state shows a toast.
		 */
		@JavascriptInterface
		public void ShowGame(String gameId){
			if (table!=null){
				TournamentGame game = findGame(gameId);
				if (game!=null){
					if (game.state == 1||game.state == 0){
						if (game.whitePlayer.equals(logonData.key) || game.blackPlayer.equals(logonData.key)){
							connection.attach(Request.create(Request.RequestType.OBSERVE_OPEN_MY_GAME).setText(gameId));
						}else{
							connection.attach(Request.create(Request.RequestType.OBSERVE_OPEN_GAME).setText(gameId));
						}
						
					}else{
						Toast.makeText(getApplicationContext(), R.string.tourn_table_not_available_games, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		@JavascriptInterface
		public void ShowUserProfile(String playerLogin){
			requestedUser = playerLogin;
			 connection.attach(Request.create(Request.RequestType.PLAYERS_FINGER).setText(playerLogin).setId(-11));
		}
		
		/**
		 * Copies the field into a local first, so a table replaced by the UI thread does not
		 * change mid-scan. Returns the first game with an equal id, or null.
		 */
		private TournamentGame findGame(String gameId){
			TournamentGame game = null;
			final ArrayList<TournamentGame> current = table;
			if (current == null) {
				return null;
			}
			for (TournamentGame g : current){
				if (g.gameId.equals(gameId)){
					game = g;
					break;
				}
			}
			return game;
		}
	}
	
	/**
	 * Maps TableRenderer's keys to string resources; a key not listed here gives "".
	 */
	private Localizer columnLabels = new Localizer() {
		@Override
		public String localize(MessageKey key) {
			String res = "";
			switch (key) {
			case TOURS:
				res = getString(R.string.tourn_table_tours);
				break;
			case PLAYERNAME:
				res = getString(R.string.tourn_table_player_name);
				break;
			case PLAYERS:
				res = getString(R.string.tourn_table_players_full);
				break;
			case LEFT:
				res = getString(R.string.tourn_table_left);
				break;
			case RATING:
				res = getString(R.string.player_rating);
				break;
			case PLACE:
				res = getString(R.string.tourn_table_place);
				break;
			case SCORE:
				res = getString(R.string.tourn_table_score);
				break;
			case UNSUPPORTED:
				res = getString(R.string.tourn_table_unsupported);
				break;
			case HERE:
				res = getString(R.string.tourn_table_here);
				break;
			}
			return res;
		}
	};
	
	@SuppressLint("NewApi")
	private void startRefreshAnimation() {
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		refreshItem.getActionView().startAnimation(rotateAnimation);
	}
	
	@SuppressLint("NewApi")
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			rotateAnimation.setRepeatCount(0);
		}
	}
	
	/*prerender html code*/
	private void renderTable() {
		// Scores take priority over the game table; with neither, the table is left empty.
		dismissByTag("tourntable_loading");

		StringBuilder str = new StringBuilder();
		TextLoader.readAsset(this, str, "html/tourn_tables.html");
		str.append("<table width=\"100%\" border=\"1\">");
		if (scores != null) {
			TableRenderer.renderRatings(str, scores, players, columnLabels);
		} else if (table != null) {
			TableRenderer.render(str, tournData, table, players, columnLabels);
		}
		str.append("</table></div>");
		str.append("</body></html>");
		summary = str.toString();
		TextLoader.loadHtml(webView, summary);
	}
	
	/*setup webview*/
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void setupWebView() {
		// Needs setContentView to have run, because the WebView is found by id. Reaching progress
		// 100 stops the refresh spinner.
		webView = (WebView)findViewById(R.id.webview_body);
        webView.setWebViewClient(new WebViewClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setInitialScale(100);
        webView.getSettings().setDisplayZoomControls(false);
        webView.addJavascriptInterface(new TournBridge(), TournBridge.ID);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            	if (progress == 100) {
            		stopRefreshAnimation();
            	}
            }
        });
	}
	
	   @Override
	    public DialogFragment createDialog(final String tag, final Bundle params) {
	            DialogFragment dialog = null;
	            if ("tourntable_loading".equals(tag)) {
	                dialog = new ProgressDialogFragment().setMessage(getString(R.string.common_loading));
	            }
	            
	            return dialog;
	    }
	
	@Override
	public void onMessage(Message msg) {
		switch(msg.what){
		
		case 24: // player profile
			final OnlinePlayer data = (OnlinePlayer)msg.getData().getSerializable("finger_data");
			 // The friend, follow and rights values come from the same reply bundle as the
			 // profile.
			 final boolean addFriend = msg.getData().getString("is_friend").equals("add_friend");
	  	     final boolean toFollow = msg.getData().getString("is_followed").equals("follow_player");
	  	     final int logonRights = msg.getData().getInt("logon_rights");

			if (data.login.equals(requestedUser)) {
				DialogLauncher.showPlayerProfile(this, data, addFriend, toFollow, logonRights);
			}
			break;
		
		case 26: // full table
			// Copies the game list and clears scores. msg.arg1 is passed on as the id text for the
			// players request.
			table = new ArrayList<TournamentGame>((ArrayList<TournamentGame>) msg.getData().getSerializable("tourn_table"));
			scores = null;
			connection.attach(Request.create(Request.RequestType.TOURN_GET_PLAYERS).setText(String.valueOf(msg.arg1)));
			break;
		case 27: // scores
			// Copies the score list and clears the table.
			scores = new ArrayList<Short>();
			scores.clear();
			scores.addAll((ArrayList<Short>) msg.getData().getSerializable("tourn_scores"));
			table = null;
			connection.attach(Request.create(Request.RequestType.TOURN_GET_PLAYERS).setText(String.valueOf(msg.arg1)));
			break;
		case 28: // players
			players = new ArrayList<LabeledOption>();
			players.clear();
			// Players always arrive after 26 or 27, so the table is rendered once they do.
			players.addAll((ArrayList<LabeledOption>) msg.getData().getSerializable("tourn_players"));
			renderTable();
			break;
		case 47: // logon data

			logonData = (GameSnapshot)msg.getData().getSerializable("logon_data");
			break;
		default:
			super.onMessage(msg);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		getSupportActionBar().setTitle(R.string.title_tournaments);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setupWebView();
		// The restore path rebuilds the fields from the bundle written in onSaveInstanceState; the
		// table goes into a new list.
		if (savedInstanceState != null) {
			logonData = (GameSnapshot)savedInstanceState.getSerializable("logon_data");

			final ArrayList<TournamentGame> fullTable = (ArrayList<TournamentGame>)savedInstanceState.getSerializable("full_table");
			if (fullTable != null) {
				table = new ArrayList<TournamentGame>();
				table.clear();
				table.addAll(fullTable);
			}
			
			requestedUser = savedInstanceState.getString("requested_user");
			summary = savedInstanceState.getString("summary");
			tournData = (TournamentInfo)savedInstanceState.getSerializable("tourn_data");
		}

        receiver = CoreClient.registerStopReceiver((Activity) this);

        // Clears anything queued under -11 before new requests use that id.
        connection.clearPending(-11, this);
        // A cached page is reloaded directly. Otherwise the intent must hold "tourn_data", whose
        // id is used for the table request.
        if (summary != null) {
        	TextLoader.loadHtml(webView, summary);
		} else {
			final Bundle params = getIntent().getExtras();
			tournData = (TournamentInfo)params.getSerializable("tourn_data");
			showDialogByTagNoArgs("tourntable_loading");
			connection.attach(Request.create(Request.RequestType.LOGON_DATA_GET).setId(-11));
			connection.attach(Request.create(Request.RequestType.TOURN_GET_TABLE).setText(String.valueOf(tournData.id)));
		}
		
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The refresh item uses a custom action view. Its click is forwarded through
		// performIdentifierAction so that onOptionsItemSelected still handles it.
		getMenuInflater().inflate(R.menu.tournament_table, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.settings), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.refresh), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		final MenuItem refresh = menu.findItem(R.id.refresh);
		refresh.setActionView(R.layout.iv_refresh);
		refresh.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				menu.performIdentifierAction(refresh.getItemId(), 0);
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		if (!AppHelper.handleMenuItem(this, item.getItemId())) {
			if (item.getItemId() == R.id.refresh) {
				refreshItem = item;
				startRefreshAnimation();
				connection.attach(Request.create(Request.RequestType.TOURN_GET_TABLE).setText(String.valueOf(tournData.id)));
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
       // Pause sends what is held under -11, and resume attaches this activity and sends again.
       connection.sendCommand(-11);
       super.onPause();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        connection.attachAndSend(-11, this);
    }
    
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (summary != null) {
			outState.putSerializable("logon_data", logonData);
			outState.putSerializable("full_table", table);
			outState.putString("requested_user", requestedUser);
			outState.putString("summary", summary);
			outState.putSerializable("tourn_data", tournData);
		}
	}
	


}
