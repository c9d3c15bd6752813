/*
 * Runs the main dashboard screen: an HTML page built in Java and shown in a WebView, whose icons
 * and buttons call back into the activity through a JavaScript bridge to open other screens, open
 * chat or refresh ratings. The logon snapshot, player profile and ping are restored in onCreate
 * from saved state or launch extras and saved again in onSaveInstanceState. Every profile update
 * from onMessage rebuilds the whole page, while a ping update only rewrites the action bar title.
 * Logging out, from the menu or a double back press, first asks for the active games count and
 * logs out at once only when it is zero, otherwise after a confirmation dialog. Play Games
 * achievement and leaderboard screens open immediately when connected, or are remembered under a
 * lock until sign-in succeeds.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.games.GamesClient;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.util.TextLoader;
import com.beldano.android.util.WebViewUtil;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.Player;
import com.beldano.c.model.Stats;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;
import com.google.android.gms.games.Games;

import java.util.Timer;
import java.util.TimerTask;

public class HTMLDashboardActivity extends RestartingActivity implements GamesClient.ConnectionCallbacks {

	/**
	 * Static, so every instance of this activity shares one controller. onResume attaches it,
	 * onPause sends through it, and refresh posts the own-info request through it.
	 */
	protected static CoreClient sessionController = new CoreClient();
	/**
	 * Static and shared like the controller; it is attached in onResume and detached in onPause,
	 * which keeps it tied to the resumed instance.
	 */
	protected static DeferredHandler messageHandler = new DeferredHandler();
	/**
	 * Fetched and reconfigured again on each loadDashboard call; onActivityResult runs scripts in
	 * it.
	 */
	private WebView webView;
	private Timer backTimer;
	/**
	 * Volatile because the back-press Timer clears it on the Timer's own thread, while
	 * onBackPressed reads and sets it on the main thread. True means a second back press within 5
	 * seconds starts the logout check.
	 */
	private volatile boolean exitPending = false;
	private BroadcastReceiver receiver;
	/**
	 * Supplies the user name for the title and the rank bits checked before restricted screens
	 * open; while it is null, launchActivity ignores every request.
	 */
	private GameSnapshot logonData;
	/**
	 * Null until finger or own-info data arrives; while null, the title shows a rating of -1 and
	 * no rating footer is built.
	 */
	private Player profile;
	/**
	 * Last value from the ping message, formatted into the title and saved and restored with the
	 * other state.
	 */
	private int ping = 0;

//-------------------------------------------------------------------------------------------------
//	Activity life cycle
//-------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard);
		getSupportActionBar().setTitle(R.string.title_dashboard_small);
		// The Play Games client's callbacks point back at this activity, so onSignInSucceeded can
		// open any screen that was requested before the connection.
		playServicesClient = new GamesClient(this, 1);
		playServicesClient.setConnectionCallbacks(this);

		setBroadcastMask(4095);

		// Registered here and unregistered in onDestroy; the two calls must stay paired across the
		// life cycle.
		receiver = CoreClient.registerStopReceiver(this);

		// Only the lowest bit of the tutorial setting is tested, so other bits do not affect the
		// dashboard welcome dialog.
		if ((AppSettings.getShowTutorial(this) & 1) != 0) {
			showDialogByTagNoArgs("dashboard_welcome");
		}

		// If we are recovering from saved instance state, restore the data.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			// On first launch the data comes from the launching intent's extras under the same
			// keys; either path ends in loadDashboard through restoreState.
			restoreState(getIntent().getExtras());
		}
	}

	/**
	 * The dashboard menu is inflated before the common one, so its items come first. The
	 * achievement and leaderboard items are made visible only when Play Games auto sign-in is
	 * enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.dashboard, menu);
		if (AppSettings.isPlusAutoSignIn(this)) {
			menu.findItem(R.id.mn_achievements).setVisible(true);
			menu.findItem(R.id.mn_leaderboards).setVisible(true);
		}

		inflater.inflate(R.menu.common, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Returns true for every item handled here; only items consumed neither by this method nor by
	 * AppHelper.handleMenuItem reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Logout does not log out directly. It asks for the active games count with id -2, and the
		// count branch in onMessage then chooses between an immediate logout and the confirmation
		// dialog.
		if (item.getItemId() == R.id.logout) {
			CoreClient.sendRequest(this, Request.create(RequestType.ACTIVE_GAMES).setId(-2));
		} else if (item.getItemId() == R.id.force_close) {
			// Force close skips the active games check, logs out and opens the login screen at
			// once.
			getChessApplication().getSession().logout();
			startActivity(AppHelper.createLoginIntent(this));
		} else if (item.getItemId() == R.id.mn_achievements) {
			showAchievements();
		} else if (item.getItemId() == R.id.mn_leaderboards) {
			showLeaderboards();
		} else if (!AppHelper.handleMenuItem(this, item.getItemId())) {
			// If event was not processed, pass it on.
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onPause() {
		sessionController.sendCommand(-2);
		// The shared handler is detached here and attached again in onResume.
		messageHandler.detach();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause: the controller is attached with this activity and the same -2 id, then
		// the handler is attached.
		sessionController.attachAndSend(-2, this);
		messageHandler.attach(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in restoreState. Both objects go in as Serializable,
		// so GameSnapshot and Player have to stay serializable.
		outState.putSerializable("logon_data", logonData);
		outState.putSerializable("profile_data", profile);
		outState.putInt("ping", ping);
		super.onSaveInstanceState(outState);
	}

//-------------------------------------------------------------------------------------------------
//		State recovery
//-------------------------------------------------------------------------------------------------

	protected void restoreState(Bundle args) {
		// Reads the same three values from either the saved state or the intent extras. A missing
		// key gives null data or a ping of 0, and loadDashboard then builds the page from whatever
		// is present.
		logonData = (GameSnapshot) args.getSerializable("logon_data");
		profile = (Player) args.getSerializable("profile_data");
		ping = args.getInt("ping", 0);
		loadDashboard();
	}

//-------------------------------------------------------------------------------------------------
// Dialog handling.
//-------------------------------------------------------------------------------------------------

	@Override
	public DialogFragment createDialog(String tag, Bundle args) {
		// Returns null for any tag not listed here, so only the four dashboard tags used in this
		// class produce a dialog.
		DialogFragment df = null;

		// These tag strings must match the ones passed to showDialogByTagNoArgs and dismissByTag
		// and posted through messageHandler elsewhere in this class.
		if ("dashboard_welcome".equals(tag)) {
			df = WelcomeDialog.newInstance(1, getString(R.string.welcome_tutorial_dashboard));
		} else if ("dashboard_loading".equals(tag)) {
			df = new ProgressDialogFragment();
			((ProgressDialogFragment) df).setMessage(getString(R.string.common_loading));
		} else if ("dashboard_guest".equals(tag)) {
			df = new AlertDialogFragment().setTitle(getString(R.string.message_warning))
					.setMessage(getString(R.string.common_guests_can_not))
					.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			df.setCancelable(true);
		} else if ("dashboard_confirm_logout".equals(tag)) {
			df = new AlertDialogFragment().setTitle(getString(R.string.message_warning))
					.setMessage(getString(R.string.common_active_games))
					.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						// The arg1 value 20 must equal the case in onResultReceived, which
						// performs the logout; the No button only dismisses, leaving the session
						// open.
						public void onClick(DialogInterface dialog, int which) {
							// Confirmed logout is handled in onReceiveResult
							messageHandler.obtainMessage(254, 20, 0).sendToTarget();
							dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			df.setCancelable(true);
		}

		return df;
	}

	/**
	 * Only result code 20, sent by the logout confirmation, has an effect; all other codes are
	 * ignored.
	 */
	@Override
	protected void onResultReceived(int resultCode, Bundle data) {
		switch (resultCode) {
			case 20:
				getChessApplication().getSession().logout();
				break;
			default:
				break;
		}
	}

//-------------------------------------------------------------------------------------------------
//	Message handling
//-------------------------------------------------------------------------------------------------

	@Override
	public void onMessage(Message msg) {
		// Handles four message codes; any other message goes to the superclass.
		if (msg.what == 24) {
			// finger data received
			profile = (Player) msg.getData().getSerializable("finger_data");
			dismissByTag("dashboard_loading");
			// Both profile branches dismiss the loading dialog opened by refresh before rebuilding
			// the whole page with the new ratings.
			loadDashboard();
		} else if (msg.what == 53) {
			// ping received
			ping = msg.arg1;
			// A ping change affects only the title, so the page is not rebuilt.
			updateTitle();
		} else if (msg.what == 29) {
			// own info received
			profile = (Player) msg.getData().getSerializable("own_info");
			dismissByTag("dashboard_loading");
			loadDashboard();
		} else if (msg.what == 67) {
			// active games count received before logout
			Bundle data = msg.getData();
			// A missing count reads as 0 from getInt, so it also logs out immediately; any
			// non-zero count asks for confirmation first.
			if (data.getInt("active_games_count") == 0) {
				getChessApplication().getSession().logout();
			} else {
				showDialogByTagNoArgs("dashboard_confirm_logout");
			}
		}
		else super.onMessage(msg);
	}

//-------------------------------------------------------------------------------------------------
//	Google Play Games support.
//-------------------------------------------------------------------------------------------------

	private static final int REQUEST_ACHIEVEMENTS = 1001;
	private static final int REQUEST_LEADERBOARDS = 1002;
	/**
	 * Guards the two pending flags, which showAchievements/showLeaderboards set and onSignInSucceeded
	 * consumes.
	 */
	private final Object lock = new Object();
	/**
	 * Created in onCreate; the Play Games methods below read its API client, so none of them may
	 * run before onCreate.
	 */
	private GamesClient playServicesClient;
	/**
	 * Each flag is set when its screen is requested before the client connects, and cleared in
	 * onSignInSucceeded once that screen has been started.
	 */
	private boolean achievementsPending = false;
	private boolean leaderboardsPending = false;

	/**
	 * If the games client is not connected yet, the request is remembered and onSignInSucceeded opens
	 * the screen instead.
	 */
	protected void showAchievements() {
		// The connection check and the flag update share the lock used by onSignInSucceeded, so a
		// request cannot slip in between the check and the sign-in callback and be lost.
		synchronized (lock) {
			if (playServicesClient.getApiClient().isConnected()) {
				Intent intent = Games.Achievements.getAchievementsIntent(playServicesClient.getApiClient());
				startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
			} else {
				achievementsPending = true;
			}
		}
	}

	/**
	 * Same pattern as showAchievements with its own flag, so both screens can be waiting at once
	 * and both open on sign-in.
	 */
	protected void showLeaderboards() {
		synchronized (lock) {
			if (playServicesClient.getApiClient().isConnected()) {
				Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(playServicesClient.getApiClient());
				startActivityForResult(intent, REQUEST_LEADERBOARDS);
			} else {
				leaderboardsPending = true;
			}
		}
	}

	@Override
	public void onSignInSucceeded() {
		synchronized (lock) {
			// Unlock social achievement if needed
			if ((profile != null) && (AppSettings.isRecommended(this))) {
				Games.Achievements.unlock(playServicesClient.getApiClient(), getString(R.string.achievement_promoter));
				AppSettings.setRecommended(this, false);
			}

			// Each flag is cleared after its screen starts, so one waiting request opens one
			// screen.
			if (achievementsPending) {
				Intent intent = Games.Achievements.getAchievementsIntent(playServicesClient.getApiClient());
				startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
				achievementsPending = false;
			}

			if (leaderboardsPending) {
				Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(playServicesClient.getApiClient());
				startActivityForResult(intent, REQUEST_LEADERBOARDS);
				leaderboardsPending = false;
			}
		}
	}

	/**
	 * Failure leaves any pending flags set, so a later successful sign-in still opens the
	 * requested screens.
	 */
	@Override
	public void onSignInFailed() {
	}

//-------------------------------------------------------------------------------------------------
//	Helper methods.
//-------------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one launchChat uses. On result 1 the chat tab takes the dashboard
		// tab's class list, and the dashboard tab gets ui-btn-active appended, which marks it as
		// the active navbar button again.
		if ((requestCode == 0) && (resultCode == 1)) {
			WebViewUtil.executeJavaScript(webView, "document.getElementById(\"chat\").className = document.getElementById(\"dashboard\").className");
			WebViewUtil.executeJavaScript(webView, "document.getElementById(\"dashboard\").className += \" ui-btn-active\"");
		}
	}

	/**
	 * Builds the title from the user name, the highest of the four ratings and the ping. Example:
	 * blitz 1500, standard 1620, bullet 1400 and Chess960 1550 give 1620. Without a profile the
	 * rating shows -1, and without logon data the name is empty.
	 */
	private void updateTitle() {
		String userName = (logonData != null) ? logonData.key : "";
		int maxRating = -1;

		if (profile != null) {
			maxRating = Math.max(profile.getBlitzStats().rating,
					Math.max(profile.getStandardStats().rating, profile.getBulletStats().rating));
			maxRating = Math.max(maxRating, profile.getChess960Stats().rating);
		}

		// full information
		String title = getString(R.string.title_dashboard);
		// The title_dashboard resource must take the name, the rating and the formatted ping as
		// format arguments in this order.
		title = String.format(title, userName, maxRating, AppHelper.formatSecondsWithTenths(ping));

		getSupportActionBar().setTitle(title);
	}

//-------------------------------------------------------------------------------------------------
//	Dashboard page.
//-------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// Two presses within 5 seconds start the logout check. The first press shows a toast, sets
		// exitPending and schedules a Timer to clear it after 5000 ms. A second press while the
		// flag is still set cancels the timer and sends the same active games request as the
		// logout menu item.
		if (exitPending) {
			exitPending = false;
			if (backTimer != null) {
				backTimer.cancel();
				backTimer = null;
			}
			CoreClient.sendRequest(this, Request.create(RequestType.ACTIVE_GAMES).setId(-2));
		} else {
			Toast.makeText(this, getString(R.string.common_back_logout), Toast.LENGTH_SHORT).show();
			exitPending = true;

			// An earlier timer is cancelled first, so only one clearing task is pending at a time.
			if (backTimer != null) {
				backTimer.cancel();
			}

			backTimer = new Timer();
			backTimer.schedule(new TimerTask() {
				public void run() {
					exitPending = false;
				}
			}, 5000);
		}
	}

	/**
	 * Rebuilds the whole page on every call: the title first, then the WebView setup, then one
	 * HTML string built in order from the template, the navbar, the icon grid and the rating
	 * footer. Each piece closes tags that an earlier piece opened, so reordering the appends
	 * breaks the markup.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadDashboard() {
		updateTitle();

		webView = (WebView) findViewById(R.id.dashboard_body);
		// JavaScript must be on because every icon, the chat link and the refresh button call
		// window.Dashboard methods.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// Console output from the page is consumed by returning true and goes nowhere.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cs) {
				// ignore messages
				return true;
			}
		});
		// The name "Dashboard" must match window.Dashboard in the generated onclick handlers.
		webView.addJavascriptInterface(new DashboardJsInterface(), "Dashboard");
		webView.setVerticalScrollBarEnabled(false);

		// build static page
		StringBuilder sb = new StringBuilder();
		// The template comes first. The navbar string below closes its navbar and header divs,
		// then opens the content div that the icon grid fills.
		TextLoader.readAsset(this, sb, "html/dashboard_template.html");
		// append static navigation menu
		sb.append(String.format(
				"<ul><li><a href=\"#\" id=\"dashboard\" class=\"ui-btn-active\">%s</a></li>" +
						"<li><a href=\"#\" id=\"chat\" onclick=\"window.Dashboard.launchChat()\">%s</a></li></ul></div><!-- /navbar --></div><!--/header-->" +
						"<div data-role=\"content\" data-theme=\"c\">",
				getString(R.string.title_dashboard_small), getString(R.string.title_chat_small)));
		// Dynamically fit with screen size
		WindowManager wm = (WindowManager) this.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		// If no window manager is available the metrics stay unfilled, so the hdpi folder and the
		// 72 px size keep their default values.
		DisplayMetrics metrics = new DisplayMetrics();
		String foldericons = "file:///android_asset/icons/hdpi";
		int imgSize = 72;
		int totalHeight = 0;
		int totalWidth = 0;

		if (wm != null) {
			wm.getDefaultDisplay().getMetrics(metrics);
			// The icon grid uses 76% of the screen height, each cell keeps 5% margins
			totalHeight = metrics.heightPixels;
			totalWidth = metrics.widthPixels;
			totalHeight = (int) (totalHeight * 0.76);
			double mHeight = 0.05 * totalHeight;
			double mWidth = 0.05 * totalWidth;

			// Landscape uses 5 columns by 2 rows and portrait uses 2 columns by 5 rows, matching
			// the two grid builders chosen further down.
			int columns = 5;
			int rows = 2;

			if (metrics.heightPixels > metrics.widthPixels) {
				columns = 2;
				rows = 5;
			}

			// A cell's size is the height or width share per cell, minus both 5% margins, minus 5
			// more pixels; totalHeight / rows is integer division. Example, portrait 480x800:
			// totalHeight 608, sHeight = 121 - 60.8 - 5 = 55, sWidth = 240 - 48 - 5 = 187.
			int sHeight = (int) ((totalHeight / rows - 2 * mHeight) - 5);
			int sWidth = (int) ((totalWidth / columns - 2 * mWidth) - 5);
			// The smaller side picks the icon set: up to 35 gives ldpi at 32 px, 36 to 55 gives
			// mdpi at 48, 56 to 83 gives hdpi at 72, and 84 or more gives xhdpi at 96. The
			// portrait example above stays on mdpi because 55 is still in that range; landscape
			// 1920x1080 gives s = 187 and xhdpi.
			int s = (sHeight <= sWidth) ? sHeight : sWidth;
			if (s <= 35) {
				foldericons = "file:///android_asset/icons/ldpi";
				imgSize = 32;
			} else if (s > 35 && s <= 55) {
				foldericons = "file:///android_asset/icons/mdpi";
				imgSize = 48;
			} else if (s > 55 && s < 84) {
				foldericons = "file:///android_asset/icons/hdpi";
				imgSize = 72;
			} else if (s >= 84) {
				foldericons = "file:///android_asset/icons/xhdpi";
				imgSize = 96;
			}
		}

		// Repeats the orientation test on the raw pixel sizes to pick the 2-column or the 5-column
		// grid, consistent with the rows and columns used for sizing.
		if (metrics.heightPixels > metrics.widthPixels) {
			appendCompactIconGrid(foldericons, sb, imgSize);
		} else {
			appendIconGrid(foldericons, sb, imgSize);
		}

		// The four-column rating table needs a width of at least 420 times scaledDensity. For
		// example, a 1080 px wide screen with scaledDensity 3 needs 1260, so it gets the compact
		// table with one row per type.
		if (totalWidth >= (420 * metrics.scaledDensity)) {
			appendRatingFooter(foldericons, sb);
		} else {
			appendCompactRatingFooter(foldericons, sb);
		}

		// The finished string replaces the WebView content in a single load.
		TextLoader.loadHtml(webView, sb.toString());
	}

	/**
	 * Its methods are called from page JavaScript, which the WebView runs off the main thread.
	 * Dialogs are therefore requested by posting to messageHandler instead of being shown from
	 * this thread.
	 */
	private class DashboardJsInterface {
		/**
		 * Does nothing without logon data or for an unknown name. Tournaments, friends, teams and
		 * edit_profile are refused when bit 0x200 of logonData.rank is set; those requests post
		 * the dashboard_guest tag instead. The other screens open whatever the rank.
		 */
		@JavascriptInterface
		public void launchActivity(String activityToOpen) {
			if (logonData != null) {
				if (activityToOpen.equals("challenge")) {
					openActivity(ChallengesActivity.class);
				} else if (activityToOpen.equals("tournaments")) {
					if ((logonData.rank & 0x200) == 0) {
						openActivity(TournamentsActivity.class);
					} else {
						messageHandler.obtainMessage(255, 0, 0, "dashboard_guest").sendToTarget();
					}
				} else if (activityToOpen.equals("games")) {
					openActivity(GamesActivity.class);
				} else if (activityToOpen.equals("friends")) {
					if ((logonData.rank & 0x200) == 0) {
						openActivity(FriendsActivity.class);
					} else {
						messageHandler.obtainMessage(255, 0, 0, "dashboard_guest").sendToTarget();
					}
				} else if (activityToOpen.equals("teams")) {
					if ((logonData.rank & 0x200) == 0) {
						openActivity(TeamListActivity.class);
					} else {
						messageHandler.obtainMessage(255, 0, 0, "dashboard_guest").sendToTarget();
					}
				} else if (activityToOpen.equals("players")) {
					openActivity(OnlinePlayersActivity.class);
				} else if (activityToOpen.equals("database")) {
					openActivity(GamesDataBaseActivity.class);
				} else if (activityToOpen.equals("active_games")) {
					// Active games gets its intent from AppHelper with the user's key, unlike the
					// other screens, which use a plain class intent.
					Intent intent = AppHelper.createCurrentGamesIntent(HTMLDashboardActivity.this, logonData.key);
					startActivity(intent);
				} else if (activityToOpen.equals("edit_profile")) {
					if ((logonData.rank & 0x200) == 0) {
						openActivity(ProfileActivity.class);
					} else {
						messageHandler.obtainMessage(255, 0, 0, "dashboard_guest").sendToTarget();
					}
				} else if (activityToOpen.equals("help")) {
					AppHelper.openHelp(HTMLDashboardActivity.this);
				}
			}
		}

		/**
		 * Uses request code 0, so onActivityResult can reset the navbar highlight when chat
		 * returns result 1.
		 */
		@JavascriptInterface
		public void launchChat() {
			startActivityForResult(new Intent(HTMLDashboardActivity.this, ChatActivity.class), 0);
		}

		/**
		 * Shows the loading dialog and requests own info. The matching onMessage branch then
		 * dismisses that dialog and rebuilds the page with the new profile.
		 */
		@JavascriptInterface
		public void refresh() {
			messageHandler.obtainMessage(255, "dashboard_loading").sendToTarget();
			sessionController.attach(Request.create(RequestType.DASHBOARD_GET_OWN_INFO));
		}
	}

	private void openActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	/**
	 * Wide footer: the four popups come first, then a one-row table with a column per game type,
	 * each rating followed by an info link to its popup. Without a profile only the closing page
	 * tags are written, and those are needed either way to finish the document.
	 */
	private void appendRatingFooter(final String foldericons, StringBuilder sb) {
		if (profile != null) {
			sb.append("<div data-role=\"footer\" data-theme=\"c\">");
			appendRatingPopup("fullBlitz", sb);
			appendRatingPopup("fullBullet", sb);
			appendRatingPopup("fullStandard", sb);
			appendRatingPopup("fullChess960", sb);

			sb.append("<div id=\"rating\" align=\"center\">");
			sb.append("<div class=\"rating-content\" style=\"display:inline-block\">");
			appendRatingHeader(sb);

			sb.append("<table>");
			sb.append(String
					.format("<tr><th>%s</th><th>%s</th><th>%s</th><th>%s</th></tr>",
							getString(R.string.game_type_blitz),
							getString(R.string.game_type_bullet),
							getString(R.string.game_type_standard),
							getString(R.string.game_type_chess960)));

			sb.append(String
					.format("<tr><td>%s%s</td><td class=\"show-vertical-borders\">%s%s</td><td class=\"show-vertical-borders\">%s%s</td><td>%s%s</td></tr>",
							profile.getBlitzStats().rating, buildInfoLink("fullBlitz"),
							profile.getBulletStats().rating, buildInfoLink("fullBullet"),
							profile.getStandardStats().rating, buildInfoLink("fullStandard"),
							profile.getChess960Stats().rating, buildInfoLink("fullChess960")));
			sb.append("</table>");
			sb.append("</div>"); /*rating-content*/
			sb.append("</div><!-- align=\"center\" -->");
			sb.append("</div><!--/footer-->");
		}
		sb.append("</div><!-- /page --></body></html>");
	}

	/**
	 * The href must match an id written by appendRatingPopup, and data-position-to names the
	 * rating div that both footers create.
	 */
	private String buildInfoLink(String popup) {
		return "<a href=\"#" + popup + "\" data-rel=\"popup\" data-role=\"button\" data-inline=\"true\" data-transition=\"pop\" data-icon=\"info\" data-iconpos=\"notext\" data-position-to=\"#rating\" id=\"btn-notext\">More</a>";
	}

	/**
	 * Ten icons in a five-column ui-grid-d, so blocks a to e repeat twice to form the two rows the
	 * size calculation assumes. Each image and its label call launchActivity with the same name,
	 * and that name must match a branch in DashboardJsInterface.
	 */
	private void appendIconGrid(final String foldericons, StringBuilder sb, int imgSize) {
		sb.append("<fieldset class=\"ui-grid-d\">");
		sb.append(String.format("<div class=\"ui-block-a\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('challenge')\" src=\"%s/challenge_room.png\"/><div onclick=\"window.Dashboard.launchActivity('challenge')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_challenges))); //Challenge Room
		sb.append(String.format("<div class=\"ui-block-b\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('tournaments')\" src=\"%s/tournaments.png\"/><div onclick=\"window.Dashboard.launchActivity('tournaments')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_tournaments))); //Tournaments
		sb.append(String.format("<div class=\"ui-block-c\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('games')\" src=\"%s/my_games.png\"/><div onclick=\"window.Dashboard.launchActivity('games')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_games))); //Games
		sb.append(String.format("<div class=\"ui-block-d\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('friends')\" src=\"%s/friends.png\"/><div onclick=\"window.Dashboard.launchActivity('friends')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_friends))); //Friends
		sb.append(String.format("<div class=\"ui-block-e\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('teams')\" src=\"%s/teams.png\"/><div onclick=\"window.Dashboard.launchActivity('teams')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_teams))); //Teams
		sb.append(String.format("<div class=\"ui-block-a\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('players')\" src=\"%s/online_players.png\"/><div onclick=\"window.Dashboard.launchActivity('players')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_players))); //Players
		sb.append(String.format("<div class=\"ui-block-b\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('database')\" src=\"%s/database.png\"/><div onclick=\"window.Dashboard.launchActivity('database')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_game_database))); //GameDatabase
		sb.append(String.format("<div class=\"ui-block-c\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('active_games')\" src=\"%s/all_games.png\"/><div onclick=\"window.Dashboard.launchActivity('active_games')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_observer)));
		sb.append(String.format("<div class=\"ui-block-d\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('edit_profile')\" src=\"%s/profile.png\"/><div onclick=\"window.Dashboard.launchActivity('edit_profile')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_profile))); //Profile
		sb.append(String.format("<div class=\"ui-block-e\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('help')\" src=\"%s/help.png\"/><div onclick=\"window.Dashboard.launchActivity('help')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_help))); //Help
		// Closes the fieldset and the content div that was opened after the navbar.
		sb.append("</fieldset></div><!-- /content -->");
	}

	/**
	 * Shared by both footers; its refresh button calls DashboardJsInterface.refresh.
	 */
	private void appendRatingHeader(StringBuilder sb) {
		sb.append("<div class=\"rating-header\" style=\"padding-left:1.5em;\">");
		sb.append(getString(R.string.player_rating));
		sb.append("<a href=\"#\" data-role=\"button\" data-inline=\"true\" data-icon=\"refresh\" onclick=\"window.Dashboard.refresh()\" data-iconpos=\"notext\" id=\"btn-notext\">Refresh</a>");
		sb.append("</div>"); /*rating-header*/
	}

	/**
	 * Uses the same popups and header as the wide footer, but gives each game type its own row, in
	 * the order bullet, blitz, standard, Chess960, so the table stays narrow.
	 */
	private void appendCompactRatingFooter(final String foldericons, StringBuilder sb) {
		if (profile != null) {
			sb.append("<div data-role=\"footer\" data-theme=\"c\">");

			appendRatingPopup("fullBlitz", sb);
			appendRatingPopup("fullBullet", sb);
			appendRatingPopup("fullStandard", sb);
			appendRatingPopup("fullChess960", sb);

			sb.append("<div id=\"rating\" align=\"center\">");
			sb.append("<div class=\"rating-content\" style=\"display:inline-block\">");

			appendRatingHeader(sb);

			sb.append("<table>");

			sb.append(String.format(
					"<tr><th style=\"text-align:right\">%s:</th><td>%s</td><td style=\"text-align:left\">%s</td></tr>",
					getString(R.string.game_type_bullet), profile.getBulletStats().rating, buildInfoLink("fullBullet")));
			sb.append(String.format(
					"<tr><th style=\"text-align:right\">%s:</th><td>%s</td><td style=\"text-align:left\">%s</td></tr>",
					getString(R.string.game_type_blitz), profile.getBlitzStats().rating, buildInfoLink("fullBlitz")));
			sb.append(String.format(
					"<tr><th style=\"text-align:right\">%s:</th><td>%s</td><td style=\"text-align:left\">%s</td></tr>",
					getString(R.string.game_type_standard), profile.getStandardStats().rating,
					buildInfoLink("fullStandard")));

			sb.append(String.format(
					"<tr><th style=\"text-align:right\">%s:</th><td>%s</td><td style=\"text-align:left\">%s</td></tr>",
					getString(R.string.game_type_chess960), profile.getChess960Stats().rating,
					buildInfoLink("fullChess960")));

			sb.append("</table>");
			sb.append("</div>"); /*rating-content*/
			sb.append("</div><!-- align=\"center\" -->");
			sb.append("</div>");
		}
		sb.append("</div><!-- /page --></body></html>");
	}

	/**
	 * Portrait variant: a two-column ui-grid-a with blocks a and b alternating across five rows,
	 * holding the same ten actions in the same order as the wide grid.
	 */
	private void appendCompactIconGrid(final String foldericons, StringBuilder sb, int imgSize) {
		sb.append("<fieldset class=\"ui-grid-a\">");
		sb.append(String.format(
				"<div class=\"ui-block-a\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('challenge')\" src=\"%s/challenge_room.png\"><div onclick=\"window.Dashboard.launchActivity('challenge')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_challenges))); //Challenge Room

		sb.append(String.format(
				"<div class=\"ui-block-b\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('tournaments')\" src=\"%s/tournaments.png\"><div onclick=\"window.Dashboard.launchActivity('tournaments')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_tournaments))); //Tournaments

		sb.append(String.format(
				"<div class=\"ui-block-a\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('games')\" src=\"%s/my_games.png\"><div onclick=\"window.Dashboard.launchActivity('games')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_games))); //Games

		sb.append(String.format(
				"<div class=\"ui-block-b\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('friends')\" src=\"%s/friends.png\"><div onclick=\"window.Dashboard.launchActivity('friends')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_friends))); //Friends

		sb.append(String.format(
				"<div class=\"ui-block-a\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('teams')\" src=\"%s/teams.png\"><div onclick=\"window.Dashboard.launchActivity('teams')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_teams))); //Teams

		sb.append(String.format(
				"<div class=\"ui-block-b\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('players')\" src=\"%s/online_players.png\"><div onclick=\"window.Dashboard.launchActivity('players')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_players))); //Players

		sb.append(String.format(
				"<div class=\"ui-block-a\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('database')\" src=\"%s/database.png\"><div onclick=\"window.Dashboard.launchActivity('database')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_game_database))); //GameDatabase

		sb.append(String.format(
				"<div class=\"ui-block-b\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('active_games')\" src=\"%s/all_games.png\"><div onclick=\"window.Dashboard.launchActivity('active_games')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_observer)));

		sb.append(String.format(
				"<div class=\"ui-block-a\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('edit_profile')\" src=\"%s/profile.png\"><div onclick=\"window.Dashboard.launchActivity('edit_profile')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_profile))); //Profile

		sb.append(String.format(
				"<div class=\"ui-block-b\" align=\"center\"><img height=\"%d\" onclick=\"window.Dashboard.launchActivity('help')\" src=\"%s/help.png\"><div onclick=\"window.Dashboard.launchActivity('help')\"><b>%s</b></div></div>",
				imgSize, foldericons, getString(R.string.title_help))); //Help

		sb.append("</fieldset></div><!-- /content -->");
	}

	/**
	 * Writes a popup for one game type with the current, minimum and maximum rating and the win,
	 * draw and loss counts. Any id other than the four known ones returns without writing
	 * anything. Callers must have a non-null profile, because every known id reads from it.
	 */
	private void appendRatingPopup(String id, StringBuilder sb) {
		int bundleId;
		Stats stats = null;

		if (id.equals("fullBlitz")) {
			bundleId = R.string.game_type_blitz;
			stats = profile.getBlitzStats();
		} else if (id.equals("fullBullet")) {
			bundleId = R.string.game_type_bullet;
			stats = profile.getBulletStats();
		} else if (id.equals("fullStandard")) {
			bundleId = R.string.game_type_standard;
			stats = profile.getStandardStats();
		} else if (id.equals("fullChess960")) {
			bundleId = R.string.game_type_chess960;
			stats = profile.getChess960Stats();
		} else return;

		sb.append("<div id=\"" + id + "\" data-role=\"popup\" class=\"rating-content\" data-overlay-theme=\"a\">");
		sb.append(String.format("<div class=\"rating-header\">%s</div>", getString(bundleId)));
		sb.append("<table id=\"table-3-columns\">");
		sb.append(String.format("<tr><th>%s</th><th>%s</th><th>%s</th></tr>",
				getString(R.string.player_rating_cur),
				getString(R.string.player_rating_min),
				getString(R.string.player_rating_max)));
		sb.append(String.format("<tr><td>%s</td><td class=\"show-vertical-borders\">%s</td><td>%s</td>",
				stats.rating, stats.minRating, stats.maxRating));
		sb.append("</table>");

		sb.append("<table id=\"table-3-columns\">");
		sb.append(String.format("<tr><th>%s</th><th>%s</th><th>%s</th></tr>",
				getString(R.string.player_rating_wins),
				getString(R.string.player_rating_draw),
				getString(R.string.player_rating_lose)));
		sb.append(String.format("<tr><td>%s</td><td class=\"show-vertical-borders\">%s</td><td>%s</td>",
				stats.wins, stats.draws, stats.losses));
		sb.append("</table>");

		// The OK button closes this popup by selecting its own id in page script.
		sb.append("<a href=\"#\" data-role=\"button\" class=\"rating-ok-button\" onclick=\"$('#" + id + "').popup('close'); $('#" + id +
				"').popup('close');\">OK</a>");
		sb.append("</div>");
	}
}
