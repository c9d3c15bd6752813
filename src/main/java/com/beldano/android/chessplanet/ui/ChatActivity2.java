/*
 * Base for chat screens: it builds dialogs by tag and turns dialog results, link clicks and
 * handler messages into server requests through CoreClient. It keeps a most-recently-used list of
 * private-chat targets in historyAdapter and appends formatted messages to a scrolling log. The
 * shared static handler is attached in onResume and detached in onPause, and handleMessage2
 * dispatches its messages by code. Achievements are unlocked through a GamesClient that is
 * connected in onStart and disconnected in onStop. While it is not connected, achievements are
 * queued in AppSettings under lock and flushed in onSignInSucceeded.
 */
package com.beldano.android.chessplanet.ui;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.games.GamesClient;
import com.beldano.android.chessplanet.games.GamesClient.ConnectionCallbacks;
import com.beldano.android.chessplanet.net.ChatFormatter;
import com.beldano.android.chessplanet.net.ChatFormatter.ChatCallbacks;
import com.beldano.android.chessplanet.net.ChatMessage;
import com.beldano.android.chessplanet.net.ChatMessage.MessageType;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.chat.PlayerActionsDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AppDialog;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class ChatActivity2 extends RestartingActivity implements ChatCallbacks, ConnectionCallbacks {
    /**
     * Static, so one handler is shared by every instance of every subclass.
     */
    protected static DeferredHandler handler = new DeferredHandler();

    /**
     * Guards the read-modify-write of the stored list of unregistered achievements in
     * unlockAchievement and onSignInSucceeded.
     */
    protected final Object lock = new Object();
    protected TextView chatLog;
    protected EditText messageInput;
    protected ScrollView scrollView;
    protected Spinner playerSpinner;
    protected ArrayAdapter<ChatEntry> historyAdapter;
    /**
     * Replaced as a whole when message 47 arrives; until then it is an empty snapshot.
     */
    protected volatile GameSnapshot logonData = new GameSnapshot();
    /**
     * Login whose profile was last requested; a profile reply (message 24) is shown only if it
     * matches, and result code 20 clears it.
     */
    protected String pendingPlayer;
    protected GamesClient gamesClient;
    protected BroadcastReceiver receiver;
    
	@Override
	public DialogFragment createDialog(String tag, Bundle args) {
		// Stays null for unknown tags, so callers get null back.
		AppDialog dialog = null;
		
		if ("chat_welcome".equals(tag)) {
			dialog = WelcomeDialog.newInstance(8, getString(R.string.welcome_tutorial_chat));
		}
		else if ("chat_user_action".equals(tag)) {
			String[] items = new String[3];
			
			// The first item toggles between ignore and unignore. args must carry "is_ignore",
			// because a missing key gives null and equals would throw.
			if (args.getString("is_ignore").equals("ignore_player"))
				items[0] = getString(R.string.player_action_ignore);
			else
				items[0] = getString(R.string.player_action_unignore);
			
			items[1] = getString(R.string.player_action_challenge);
			items[2] = getString(R.string.player_action_say);
			
			dialog = PlayerActionsDialog.newInstance(args, items).setHandler(handler);
		}
		else if ("chat_loading".equals(tag)) {
			dialog = new ProgressDialogFragment()
				.setMessage(getString(R.string.common_loading))
				.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					// Cancelling the loading dialog posts message 254 with arg1 20 to the shared
					// handler.
					Message.obtain(handler, 254, 20, 0).sendToTarget();
				}
			});
		}
		
		return dialog;
	}

	protected ChatEntry createSayEntry(String name) {
		String prefix = getString(R.string.player_action_say);

		return new ChatEntry(prefix + " " + name, ChatType.MRU, name);
	}

	/**
	 * Moves the entry to the top of the recent list (at most five recent entries are kept)
	 * and returns its position after sorting, or -1.
	 */
	protected int addToRecent(ChatEntry chatEntry) {
		// Ends as the matching MRU entry if the loop breaks, otherwise as the last (oldest) MRU
		// entry seen.
		ChatEntry lastIndex = null;
		boolean found = false;
		int mruCount = 0;

		for (int i = 0; i < historyAdapter.getCount(); ++i) {
			ChatEntry entry = historyAdapter.getItem(i);

			if (entry.type == ChatType.MRU) {
				lastIndex = entry;
				++mruCount;

				if (entry.name.equalsIgnoreCase(chatEntry.name)) {
					found = true;
					break;
				}
			}
		}

		if (!found) {
			historyAdapter.insert(chatEntry, 0);

			// Counts only MRU entries, including the one just inserted.
			if (mruCount + 1 > 5) {
				historyAdapter.remove(lastIndex);
			}
		} else {
			// For a known name, the old entry is removed and the new one is put at the front.
			historyAdapter.remove(lastIndex);
			historyAdapter.insert(chatEntry, 0);
		}

		// Sorts by descending ordinal, so TELL_OPPONENT, WHISPER and KIBITZ come before MRU, and
		// TELL and SHOUT come after. The sort is stable, so MRU entries keep their newest-first
		// order.
		historyAdapter.sort(new Comparator<ChatEntry>() {
			@Override
			public int compare(ChatEntry lhs, ChatEntry rhs) {
				return rhs.type.compareTo(lhs.type);
			}
		});

		// Finds where the entry landed after sorting; selectRecent uses this index for the
		// spinner.
		for (int i = 0; i < historyAdapter.getCount(); ++i) {
			ChatEntry entry = historyAdapter.getItem(i);

			if (entry.type == ChatType.MRU && entry.name.equalsIgnoreCase(chatEntry.name)) {
				return i;
			}
		}

		return -1;
	}

	private void handleChatAction(Bundle data) {
		String login = data.getString("username");
		String value = data.getString("chat_text");
		// These string flags pick the direction of each toggle action. Each key must be present in
		// the bundle.
		boolean addFriend = data.getString("is_friend").equals("add_friend");
		boolean toFollow = data.getString("is_followed").equals("follow_player");
		boolean isIgnored = data.getString("is_ignore").equals("ignore_player");

		// Indices with no case do nothing.
		switch(data.getInt("action_index")) {
		case 0: // add/remove friend list
			if (addFriend) {
				CoreClient.sendRequest(this, Request.create(RequestType.FRIENDS_ADD).setText(login));
			} else {
				CoreClient.sendRequest(this, Request.create(RequestType.FRIENDS_REMOVE).setText(login));
			}
			break;
		case 1: // follow/unfollow
			if (toFollow) {
				CoreClient.sendRequest(this, Request.create(RequestType.PLAYER_FOLLOW).setText(login).setId(getChatRequestId()));
			} else {
				CoreClient.sendRequest(this, Request.create(RequestType.PLAYER_UNFOLLOW));
			}
			break;
		case 2: // View profile
			requestPlayerInfo(login);
			break;
		case 3:
			DialogLauncher.showComplaint(this, login, value);
			break;
		case 4: // add/remove to ignore list
			if (isIgnored) {
				CoreClient.sendRequest(this, Request.create(RequestType.IGNORE_ADD).setText(login));
			} else {
				CoreClient.sendRequest(this, Request.create(RequestType.IGNORE_REMOVE).setText(login));
			}
			break;
		case 5: // challenge a player
			DialogLauncher.showAddChallenge(this, handler, login, logonData.rank);
			break;
		case 6: // Add player to chat
			selectRecent(login);
			break;
		}
	}

	protected void appendMessage(ChatMessage chatMessage) {
		chatLog.append(chatMessage.format(this));

		// Counts only public or private messages sent by the logged-in user, and only when auto
		// sign-in is enabled.
		if (AppSettings.isPlusAutoSignIn(this) && chatMessage.getSender().equals(logonData.key) && (chatMessage.getType() == MessageType.PUBLIC || chatMessage.getType() == MessageType.PRIVATE)) {
			unlockAchievement(getString(R.string.achievement_sociable));
		}

		scrollToBottom();
	}

	@Override
	public void onLinkClicked(String login, String tag) {
		// Clicks on the user's own name are ignored. Otherwise the loading dialog is shown, and
		// the USER_ACTIONS reply arrives as message 54, which opens the action dialog.
		if (!login.equals(logonData.key)) {
			Message.obtain(handler, 255, "chat_loading").sendToTarget();
			CoreClient.sendRequest(this, Request.create(RequestType.USER_ACTIONS).setText(login).setPayload(tag).setId(getChatRequestId()));
		}
	}

	protected void handleMessage2(Message msg) {
		// Code 24 is profile data, 54 the user-actions reply, 47 logon data and 2 an incoming chat
		// message.
		switch (msg.what) {
		case 24:
			OnlinePlayer player = (OnlinePlayer) msg.getData().getSerializable("finger_data");
			boolean addFriend = msg.getData().getString("is_friend").equals("add_friend");
			boolean toFollow = msg.getData().getString("is_followed").equals("follow_player");
			int logonRights = msg.getData().getInt("logon_rights");

			// Replies for any other player are dropped, which includes the case where a cancel has
			// set pendingPlayer to null.
			if (player.login.equals(pendingPlayer)) {
				dismissByTag("chat_loading");
				DialogLauncher.showPlayerProfile(this, player, addFriend, toFollow, logonRights);
			}
			break;
		case 54:
			dismissByTag("chat_loading");
			showDialogByTag("chat_user_action", msg.getData());
			break;
		case 47:
			logonData = (GameSnapshot) msg.getData().getSerializable("logon_data");
			getSupportActionBar().setTitle(String.format(getString(R.string.title_chat), logonData.key));
			break;
		case 2:
			appendMessage((ChatMessage) msg.getData().getSerializable("chat_msg"));
			break;
		}
	}

	@Override
	public void onChatReady() {
	}

	/**
	 * Sends message to specified player and adds it to local message log.
	 * 
	 * @param username
	 * @param message
	 */
	protected void sendPrivateMessage(String username, String message) {
		CoreClient.sendRequest(this, Request.create(RequestType.CHAT_PRIVATE).setText(username).setPayload(message).setSequence(getChatRequestId()));
		// The message is echoed locally as OWN_PRIVATE right away, without waiting for the server.
		appendMessage(new ChatMessage(MessageType.OWN_PRIVATE, username, message));
	}

	protected void handleCommand(String command) {
		// Splits only at the first space: "alice hello there" gives ["alice", "hello there"].
		// "alice " gives ["alice", ""], which still sends an empty message, and a single word with
		// no space shows the help text.
		String[] tokens = command.split(" ", 2);

		if (tokens.length == 2) {
			sendPrivateMessage(tokens[0], tokens[1]);
			addToRecent(createSayEntry(tokens[0]));
		} else {
			appendMessage(new ChatMessage(MessageType.SYSTEM, getString(R.string.chat_help_private)));
		}
	}

	@Override
	public void onSignInSucceeded() {
		// Unlocks every queued achievement, then stores the emptied list so none is sent twice.
		synchronized (lock) {
			ArrayList<String> achievements = AppSettings.getUnregisteredAchievements(getContext());
			for (int i = 0; i < achievements.size(); i++) {
				Games.Achievements.unlock(gamesClient.getApiClient(), achievements.get(i));
			}
			achievements.clear();
			AppSettings.setUnregisteredAchievements(getContext(), achievements);
		}
	}

	protected void unlockAchievement(String achievement) {
		synchronized (lock) {
			if (gamesClient.getApiClient().isConnected()) {
				Games.Achievements.unlock(gamesClient.getApiClient(), achievement);
			} else {
				// Stored and unlocked once the games client connects
				ArrayList<String> achievements = AppSettings.getUnregisteredAchievements(getContext());
				// The same achievement is not queued twice.
				if (!achievements.contains(achievement)) {
					achievements.add(achievement);
					AppSettings.setUnregisteredAchievements(getContext(), achievements);
				}
			}
		}
	}
	
	protected void requestPlayerInfo(String username) {
		// Set before the request goes out, so the reply can be matched against it in
		// handleMessage2.
		pendingPlayer = username;
		showDialogByTagNoArgs("chat_loading");
		CoreClient.sendRequest(this, Request.create(RequestType.PLAYERS_FINGER).setId(getChatRequestId()).setText(username));
	}

	/**
	 * Fixed id attached to chat requests; subclasses can override it.
	 */
	protected int getChatRequestId() {
		return -5;
	}
	
	protected void selectRecent(String value) {
		// Does nothing when the layout gave no spinner.
		if (playerSpinner != null) {
			int index = addToRecent(createSayEntry(value));
			playerSpinner.setSelection(index);
		}
	}
	
	@Override
	public String getString2(int resId) {
		return getString(resId);
	}
	
	protected void scrollToBottom() {
		chatLog.refreshDrawableState();

		// Scrolls only if the view was already at the bottom. Example: log bottom 2000, view
		// height 800 and scrollY 1200 give 0, so it scrolls; scrollY 900 gives 300, so it does
		// not.
		if (chatLog.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) <= 0) {
			// Posted so it runs after the appended text is laid out; the extra 1000 overshoots,
			// and ScrollView clamps it to the real end.
			scrollView.post(new Runnable() { @Override
				public void run() {
					scrollView.scrollTo(chatLog.getMeasuredWidth(), chatLog.getMeasuredHeight() + 1000);
				}
			});
		}
	}

	protected void saveRecentList() {
		List<String> recentList = new ArrayList<String>();
		
		// Saves only MRU names, in adapter order, which is newest first after addToRecent.
		for (int i = 0; i < historyAdapter.getCount(); ++i) {
			ChatEntry entry = historyAdapter.getItem(i);

			if (entry.type == ChatType.MRU) {
				recentList.add(entry.name);
			}
		}

		AppSettings.setChatMru(this, recentList);		
	}

	/**
	 * Adapter item whose toString text is what the spinner shows. name is set only by the
	 * three-argument constructor, and addToRecent reads it only for MRU entries.
	 */
	protected class ChatEntry {
		public final String text;
		public final ChatType type;
		public final String name;

		public ChatEntry(String text, ChatType type) {
			this.text = text;
			this.type = type;
			this.name = null;
		}

		public ChatEntry(String text, ChatType type, String name) {
			this.text = text;
			this.type = type;
			this.name = name;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Declaration order matters, because addToRecent sorts entries by descending ordinal.
	 */
	protected enum ChatType {
		SHOUT,
		TELL,
		MRU,
		KIBITZ,
		WHISPER,
		TELL_OPPONENT
	}
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		gamesClient = new GamesClient(this, 1);
		gamesClient.setConnectionCallbacks((ConnectionCallbacks) this);
	}
	
	@Override
	protected void onResultReceived(int resultCode, Bundle resultData) {
		// Code 20 follows a cancelled load. Code 50 carries a bundle with action_index and the
		// flag keys that handleChatAction reads.
		switch (resultCode) {
		case 20:
			pendingPlayer = null;
			break;
		case 50:
			handleChatAction(resultData);
			break;
		}
	}

	@Override
	protected void onPause() {
		// Detached before super.onPause, so handleMessage2 is not called through this activity
		// while it is paused.
		handler.detach();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		ChatFormatter.loadColors(getApplicationContext());
		
		super.onResume();
		// Attached after super.onResume; then the onChatReady hook, which is empty here, runs for
		// subclasses.
		handler.attach(this);
		onChatReady();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Connects only when auto sign-in is enabled, while onStop always disconnects.
		if (AppSettings.isPlusAutoSignIn(this)) {
			gamesClient.connect(this);
		}
	}
	
	@Override
	protected void onStop() {
		gamesClient.disconnect();
		super.onStop();
	}
	

}
