/*
 * Shows the chat screen: a styled chat log, a spinner that picks how the typed text is sent (tell,
 * shout, or a private message to a recent name), and a web-view tab bar. Incoming handler messages
 * append lines to the log; challenge messages add clickable Accept and Decline links that send
 * requests through the shared static client. The log text is kept in ObjectCache slot 0: onPause
 * and onSaveInstanceState write it, and onCreate reads it back. Requests queued under id -5 are
 * cleared and queued in onCreate, then handed to the client again in onPause and onResume. Logging
 * out by back press or menu first asks the server for active games, and the reply decides whether
 * to log out at once or show a confirm dialog.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.ObjectCache;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.net.ChatFormatter;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.util.TextLoader;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;
import com.beldano.c.model.Challenge;
import com.google.android.gms.games.Games;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends ChatActivity2 {

	/**
	 * One client shared by every instance of this activity, so requests attached here outlive a
	 * single activity object.
	 */
	protected static CoreClient client = new CoreClient();

	/**
	 * Volatile because the back timer's own thread clears it while the UI thread reads it in
	 * onBackPressed.
	 */
	private volatile boolean exitArmed = false;
	/**
	 * Pending five-second reset of exitArmed; at most one is live because each new one cancels the
	 * previous, and onDestroy cancels it.
	 */
	private Timer backTimer;
	/**
	 * When false, back behaves normally. It is cleared when the caller is not the dashboard and is
	 * restored from saved state.
	 */
	private boolean logoutOnBack = true;

	@Override
	public DialogFragment createDialog(final String dialogTag, Bundle args) {
		DialogFragment dialog;
		// Only the logout confirmation is built here; every other tag falls through to the
		// parent's dialogs.
		if ("chat_confirm_logout".equals(dialogTag)) {
			dialog = new AlertDialogFragment()
					.setTitle(getString(R.string.message_warning))
					.setMessage(getString(R.string.common_active_games))
					.setPositiveButton(getString(R.string.button_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int i) {
                                    // The Yes button posts what 254 with arg1 21 to the shared
                                    // handler; 21 is the id that onResultReceived turns into a
                                    // logout.
                                    Message.obtain(ChatActivity2.handler, 254, 21, 0)
                                            .sendToTarget();
                                    dialogInterface.dismiss();
                                }
                            })
					.setNegativeButton(getString(R.string.button_no), null);
			dialog.setCancelable(true);
		} else {
			dialog = super.createDialog(dialogTag, args);
		}

		return dialog;
	}

	/**
	 * Stores the styled CharSequence, links included, under key 0 of the cache; onCreate reads the
	 * same key back.
	 */
	protected void saveChatLog() {
        Bundle data = new Bundle();
        data.putCharSequence("chat_data", chatLog.getText());
        ObjectCache.getInstance().putValue(0, data);
	}
	
	@Override
	protected void onResultReceived(int id, Bundle data) {
		// Id 21 is the confirmed logout; any other id keeps the parent's handling.
		switch (id) {
		case 21:
			getChessApplication().getSession().logout();
			break;
		default:
			super.onResultReceived(id, data);
		}
	}
	
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		// These five ids go to handleMessage2. Only 6 is handled in this class; the rest reach the
		// parent's handleMessage2.
		case 2:
		case 6:
		case 24:
		case 47:
		case 54:
			handleMessage2(msg);
			break;
		case 67:
			// The active-games reply: with zero games the session ends at once, otherwise the user
			// must confirm in chat_confirm_logout.
			if (msg.getData().getInt("active_games_count") == 0) {
				getChessApplication().getSession().logout();
			} else {
				showDialogByTagNoArgs("chat_confirm_logout");
			}
			break;
		default:
			super.onMessage(msg);
		}
	}
	
	/**
	 * Appends one log line: the colored challenge summary, then [Accept] and [Decline] links. Each
	 * link carries the challenge id and, when tapped, attaches the matching request.
	 */
	public void addToRecent(final Challenge menChallenge) {
		String msg = String.format("%s %s %s ", getString(R.string.chat_challenge_added),
				menChallenge.getLoginWithRating(), menChallenge.getClockString());
		chatLog.append(ChatFormatter.colorize(msg, ChatFormatter.challengeColor));

        // Accept
        SpannableString accept = SpannableString.valueOf("[" + getString(R.string.button_accept) + "]");
        // The span's URL holds the challenge id, and onClick is overridden, so a tap sends
        // getURL() as the request text instead of opening a link. Taps only register because
        // onCreate sets LinkMovementMethod on the log.
        accept.setSpan(new URLSpan(menChallenge.getId()) {
            @Override
            public void onClick(View v) {
                client.attach(Request.create(RequestType.CHALLENGE_ACCEPT).setText(getURL()));
            }
        }, 0, accept.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A second span over the same range colors the link text.
        accept.setSpan(new ForegroundColorSpan(ChatFormatter.challengeActionColor), 0, accept.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chatLog.append(accept);
        chatLog.append(" ");

        // Decline
        SpannableString decline = SpannableString.valueOf("[" + getString(R.string.button_decline) + "]");
        decline.setSpan(new URLSpan(menChallenge.getId()) {
            @Override
            public void onClick(View v) {
                client.attach(Request.create(RequestType.CHALLENGE_DECLINE).setText(getURL()));
            }
        }, 0, decline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        decline.setSpan(new ForegroundColorSpan(ChatFormatter.challengeActionColor), 0, decline.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chatLog.append(decline);

		chatLog.append("\n");
		scrollToBottom();
	}

	@Override
	protected void handleMessage2(Message msg) {
		switch (msg.what) {
		case 6:
			// The challenge arrives as a Serializable under "challenge_data" and is cast back
			// before it is shown.
			addToRecent((Challenge) msg.getData().getSerializable("challenge_data"));
			break;
		default:
			super.handleMessage2(msg);
		}
	}

	@Override
	public void onBackPressed() {
		// With logoutOnBack off, back just closes the screen.
		if (!logoutOnBack) {
			super.onBackPressed();
		} else if (!exitArmed) {
			// First press only arms the exit. A second press within 5000 ms triggers the logout
			// check; after that the timer clears the flag and the next press starts over.
			Toast.makeText(this, getString(R.string.common_back_logout), Toast.LENGTH_SHORT).show();
			exitArmed = true;
			if (backTimer != null) {
				backTimer.cancel();
			}
			backTimer = new Timer();
			backTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					exitArmed = false;
				}
			}, 5000);
		} else {
			// Second press: disarm and drop the timer, then ask for active games under id -5. The
			// reply, rather than this method, decides the logout.
			exitArmed = false;
    		if (backTimer != null) {
    			backTimer.cancel();
    			backTimer = null;
    		}
    		CoreClient.sendRequest(this, Request.create(RequestType.ACTIVE_GAMES).setId(-5));
        }
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        messageInput = (EditText) findViewById(R.id.message);
        chatLog = (TextView) findViewById(R.id.log);

        // Without LinkMovementMethod the URLSpans in the log would not respond to taps.
        chatLog.setMovementMethod(LinkMovementMethod.getInstance());
        scrollView = (ScrollView) findViewById(R.id.chat_scroll);
        playerSpinner = (Spinner) findViewById(R.id.chat_message_mode);

        // Fill spinner
        List<ChatEntry> entries = new ArrayList<>();
        // Recent names come first. Inserting Shout and then Tell at index 0 gives the order Tell,
        // Shout, then the names.
        for (String name : AppSettings.getChatMru(this)) {
            entries.add(createSayEntry(name));
        }

        entries.add(0, new ChatEntry(getString(R.string.chat_option_shout), ChatType.SHOUT));
        entries.add(0, new ChatEntry(getString(R.string.chat_option_tell), ChatType.TELL));
        historyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                entries);
        historyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playerSpinner.setAdapter(historyAdapter);

        // Send button
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an ArrayAdapter the selected item id is its position, so the cast indexes
                // straight into the adapter.
                ChatEntry entry = historyAdapter.getItem((int) playerSpinner.getSelectedItemId());
                String message = messageInput.getText().toString();
                // TELL hands the raw text to handleCommand, SHOUT sends it as a public chat
                // payload, and MRU sends it privately to the chosen name. The input is cleared
                // afterwards in every case.
                switch (entry.type) {
                    case TELL:
                        handleCommand(message);
                        break;
                    case SHOUT:
                        client.attach(Request.create(RequestType.CHAT_PUBLIC).setPayload((Serializable) message));
                        break;
                    case MRU:
                        sendPrivateMessage(entry.name, message);
                        break;
                }
                messageInput.setText("");
            }
        });

        WebView webview = (WebView) findViewById(R.id.chat_webview);
        // JavaScript is needed so the tab bar page can call the bridge registered as "Chat".
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Returning true marks console messages as handled, so they are not logged.
                return true;
            }
        });
        webview.addJavascriptInterface(new JsBridge(), "Chat");
        webview.setVerticalScrollBarEnabled(false);

        StringBuilder sb2 = new StringBuilder();
        TextLoader.readAsset(this, sb2, "html/tabbar.html");

        String html = (sb2.toString());
        // The asset is a format string with two %s slots, filled with the dashboard and chat
        // titles. A literal percent sign in it must be written %%.
        html = String.format(html, getString(R.string.title_dashboard_small),
                getString(R.string.title_chat_small));
        TextLoader.loadHtml(webview, html);

        // Restores the text saved by saveChatLog before selectRecent and the extras are handled.
        Bundle data = (Bundle) ObjectCache.getInstance().getValue(0);
		// Null when nothing has been saved yet, leaving the log empty.
		if (data != null) {
			chatLog.setText(data.getCharSequence("chat_data"));
		}
		
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			if (extra.containsKey("chat_login")) {
				selectRecent(extra.getString("chat_login"));
			}
			
			// Opened from any screen other than the dashboard: hide the tab bar and let back close
			// normally. With no parent extra, the defaults stay.
			if (extra.containsKey("activity_parent")
					&& !extra.getString("activity_parent").equals(HTMLDashboardActivity.class.getName())) {
				webview.setVisibility(View.GONE);
				logoutOnBack = false;
			}
		}

        if (savedInstanceState != null) {
            // Saved state overrides the choice made from the extras; the default is true.
            logoutOnBack = savedInstanceState.getBoolean("chat_logout_on_back", true);
        }

		// Drops stale requests under id -5 before queuing the logon-data request under that same
		// id.
		client.clearPending(-5, this);
		client.attach(Request.create(RequestType.LOGON_DATA_GET).setId(-5));
		receiver = CoreClient.registerStopReceiver(this);
		setBroadcastMask(512);

		// Bit value 8 of the tutorial flags decides whether the chat welcome dialog is shown.
		if ((AppSettings.getShowTutorial(this) & 8) != 0) {
			showDialogByTagNoArgs("chat_welcome");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        // Dashboard items come first. Achievements and leaderboards are only made visible with
        // auto sign-in on, and common items follow.
        mi.inflate(R.menu.dashboard, menu);
        if (AppSettings.isPlusAutoSignIn(this)) {
            menu.findItem(R.id.mn_achievements).setVisible(true);
            menu.findItem(R.id.mn_leaderboards).setVisible(true);
        }
        mi.inflate(R.menu.common, menu);
        return true;
	}
	
	@Override
	protected void onDestroy() {
	    saveRecentList();
	    // Cancelling stops the timer thread so it does not outlive the activity.
	    if (backTimer != null) {
	        backTimer.cancel();
	        backTimer = null;
	    }
	    // Pairs with registerStopReceiver in onCreate.
	    unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The dashboard menu's items act as they do on the dashboard.
		if (item.getItemId() == R.id.logout) {
			// Logout from the menu takes the same active-games check as a double back press.
			CoreClient.sendRequest(this, Request.create(RequestType.ACTIVE_GAMES).setId(-5));
			return true;
		} else if (item.getItemId() == R.id.force_close) {
			// Force close skips the active-games check, ends the session and opens the login
			// screen.
			getChessApplication().getSession().logout();
			startActivity(AppHelper.createLoginIntent(this));
			return true;
		} else if (item.getItemId() == R.id.mn_achievements || item.getItemId() == R.id.mn_leaderboards) {
			// When the games API is not connected, the item is still consumed but nothing opens.
			if (gamesClient.getApiClient().isConnected()) {
				startActivity(item.getItemId() == R.id.mn_achievements
						? Games.Achievements.getAchievementsIntent(gamesClient.getApiClient())
						: Games.Leaderboards.getAllLeaderboardsIntent(gamesClient.getApiClient()));
			}
			return true;
		}
		return AppHelper.handleMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);

	}
	
	@Override
	protected void onPause() {
        // The log is saved before the client is handed the -5 requests, so a recreated screen can
        // restore it.
        saveChatLog();
		client.sendCommand(-5);
		super.onPause();
	}

	@Override
    public void onResume() {
    	super.onResume();
		client.attachAndSend(-5, this);

		/* Scroll the text view after it is laid out */
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(chatLog.getMeasuredWidth(), chatLog.getMeasuredHeight() + 1000);
			}
		});
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
        saveChatLog();
		// onCreate reads this key back, so the back behavior survives recreation.
		outState.putBoolean("chat_logout_on_back", logoutOnBack);
	    super.onSaveInstanceState(outState);
	}

	/**
	 * Exposed to page JavaScript as Chat.launchDashboard(), which closes this screen with result
	 * code 1 for the caller. Calls arrive on a WebView thread, not the UI thread.
	 */
	private class JsBridge {
		@JavascriptInterface
		public void launchDashboard() {
			setResult(1);
			finish();
		}
	}
}
