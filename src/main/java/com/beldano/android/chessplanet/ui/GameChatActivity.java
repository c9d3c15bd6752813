/*
 * Runs a chat screen for one game: it loads the game's chat history and lets the user send tells,
 * whispers, kibitzes and private messages. The game id, title and opponent come from the launch
 * extras or from saved state, and all three are written back under the same keys. Server replies
 * arrive in onMessage. The logon data is read first, so that the game's server data can decide
 * whether the user is a player and whether a "tell opponent" option is offered. Pending requests
 * are keyed by the game id plus 32768, which getChatRequestId also returns.
 */
package com.beldano.android.chessplanet.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.NotificationHelper;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.net.ChatMessage;
import com.beldano.c.model.GameInfo;
import com.beldano.c.model.GameSnapshot;
import com.beldano.protocol.command.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat window connected to a game.
 */
public class GameChatActivity extends ChatActivity2 {
	/**
	 * Set from the bundle, then replaced by case 66 when the user turns out to be a player. It
	 * stays null when neither source gives it, and then whispers are not echoed locally.
	 */
	private String opponentName;
	
	private int gameId;
	private String gameChatTitle;
	
	/**
	 * Static, so every instance of this class shares one client and its queue of pending requests.
	 */
	protected static CoreClient connection = new CoreClient();
	
	/**
	 * Reads the same three keys that saveState writes, so it serves both a fresh launch and a
	 * restore. A missing "id" gives 0 through Bundle.getInt.
	 */
	protected void handleChatAction(Bundle bundle) {
		gameId = bundle.getInt("id");
		gameChatTitle = bundle.getString("game_chat_title");
		opponentName = bundle.getString("opponent_name");
	}
	
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 2:
			case 24:
			case 35:
			case 54:
				// Only case 35 is handled by this class's handleMessage2; the other three codes
				// fall through to the superclass version.
				handleMessage2(msg);
				break;
			case 47:
				// Case 66 reads logonData.key, so it expects this reply first. onCreate requests
				// logon data before the game's server data.
				logonData = (GameSnapshot) msg.getData().getSerializable("logon_data");
				break;
			case 66:
				GameInfo server_data = (GameInfo) 
						msg.getData().getSerializable("game_server_data");
				
				// For example, with white "A", black "B" and logonData.key "B", the opponent
				// becomes "A". If the key matches neither side, the spinner and opponentName stay
				// as they were.
				if (server_data.white.equals(logonData.key) || server_data.black.equals(logonData.key)) {
					opponentName = server_data.white.equals(logonData.key) ? 
						server_data.black : server_data.white;

					// The spinner's list is rebuilt with the fixed options only, so the
					// recent-user entries added in onCreate are dropped here.
					historyAdapter.clear();
					historyAdapter.add(new ChatActivity2.ChatEntry(getString(R.string.chat_option_tell_opponent), ChatType.TELL_OPPONENT));
					historyAdapter.add(new ChatActivity2.ChatEntry(getString(R.string.chat_option_tell), ChatType.TELL));
					historyAdapter.add(new ChatActivity2.ChatEntry(getString(R.string.chat_option_whisper), ChatType.WHISPER));
					historyAdapter.add(new ChatActivity2.ChatEntry(getString(R.string.chat_option_kibitz), ChatType.KIBITZ));
				}
				
				break;
			default:
				super.onMessage(msg);
		}
	}
	
	@Override
	protected void appendMessage(ChatMessage message) {
		super.appendMessage(message);
		// Runs for every shown message, replayed history included, so the notification for this
		// game is removed while its chat is on screen.
		NotificationHelper.getInstance(this).cancelChat(gameId);
	}
	
	protected void saveState(Bundle state) {
		state.putInt("id", gameId);
		state.putString("game_chat_title", gameChatTitle);
		state.putString("opponent_name", opponentName);
	}

	@Override
	protected void handleMessage2(Message msg) {
		switch (msg.what) {
			case 35:
				ArrayList<ChatMessage> history = (ArrayList<ChatMessage>)
					msg.getData().getSerializable("chat_history");
				showHistory(history);
				break;
			default:
				super.handleMessage2(msg);
		}
	}

	// Game chats use request ids offset by 32768 from the game id.
	@Override
	protected int getChatRequestId() {
		return gameId + 32768;
	}

	private void showHistory(ArrayList<ChatMessage> history) {
		// An empty history leaves the current log as it is. A non-empty one replaces it, because
		// appendMessage only appends.
		if (history.size() > 0) {
			chatLog.setText("");
			for (int i = 0; i < history.size(); i++) {
				appendMessage(history.get(i));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_chat);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		chatLog = (TextView) findViewById(R.id.game_chat_log);
		chatLog.setMovementMethod(LinkMovementMethod.getInstance());
		scrollView = (ScrollView) findViewById(R.id.game_chat_scroll);
		
		CheckBox chkHideNotification = (CheckBox) findViewById(R.id.chat_show_not);
		
		// The box's state is sent to the server as 1 or 0 together with the game id; nothing is
		// saved locally here.
		chkHideNotification.setChecked(AppSettings.isGameChatEnabled(this));
		chkHideNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int enabled = isChecked ? 1 : 0;
				connection.attach(Request.create(Request.RequestType.GAME_NOTIF_CHANGED)
					.setText(String.valueOf(gameId))
					.setPayload(Integer.valueOf(enabled)));
			}
		});
		
		playerSpinner = (Spinner) findViewById(R.id.game_chat_message_mode);
		
		// Each entry inserted at index 0 goes ahead of the earlier ones. The final order is
		// therefore TELL, WHISPER, KIBITZ, then the recent users. TELL_OPPONENT appears only after
		// case 66 rebuilds the list.
		List<ChatEntry> mru = new ArrayList<ChatEntry>();
		for (String user : AppSettings.getChatMru(this)) {
			mru.add(createSayEntry(user));
		}
		
		mru.add(0, new ChatActivity2.ChatEntry(getString(R.string.chat_option_kibitz), ChatType.KIBITZ));
		mru.add(0, new ChatActivity2.ChatEntry(getString(R.string.chat_option_whisper), ChatType.WHISPER));
		mru.add(0, new ChatActivity2.ChatEntry(getString(R.string.chat_option_tell), ChatType.TELL));
		
		historyAdapter = new ArrayAdapter<ChatEntry>(this, android.R.layout.simple_spinner_item, mru);
		historyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		playerSpinner.setAdapter(historyAdapter);
		
		final EditText messageInput = (EditText) findViewById(R.id.game_message);
		
		View sendButton = findViewById(R.id.game_send_button);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ArrayAdapter uses the position as the item id, so the selected id can be used
				// directly as an index into historyAdapter.
				if (playerSpinner.getSelectedItemId() != AdapterView.INVALID_ROW_ID) {
					ChatEntry entry = historyAdapter.getItem(
							(int)playerSpinner.getSelectedItemId());
					String message = messageInput.getText().toString();
					
					switch (entry.type) {
						case TELL: handleCommand(message); break;
						case TELL_OPPONENT: sendPrivateMessage(opponentName, message); break;
						case WHISPER:
							connection.attach(Request.create(Request.RequestType.CHAT_WHISPER)
								.setText(String.valueOf(gameId))
								.setPayload(message));
							// The whisper is echoed locally only when an opponent is known.
							// Kibitzes are never echoed.
							if (opponentName != null) {
								appendMessage(new ChatMessage(ChatMessage.MessageType.OWN_WHISPER, message));
							}
							break;
						case KIBITZ:
							connection.attach(Request.create(Request.RequestType.CHAT_KIBITZ)
								.setText(String.valueOf(gameId))
								.setPayload(message));
							break;
						case MRU: sendPrivateMessage(entry.name, message); break;
						default: break;
					}
					// The input is cleared for every type, including unmatched ones, but only when
					// a spinner item is selected.
					messageInput.setText("");
				}
			}
		});
		
		// The bundle must be read before the requests below, because they are built from gameId.
		if (savedInstanceState != null) {
			handleChatAction(savedInstanceState);
		} else {
			handleChatAction(getIntent().getExtras());
		}
		
		// Clearing comes first so that replies from earlier requests under this game's key are not
		// mixed with the new ones. LOGON_DATA_GET is queued before GAME_GET_SERVER_DATA, as case
		// 66 needs.
		connection.clearPending(gameId + 32768, this);
		connection.attach(Request.create(Request.RequestType.CHAT_GET_HISTORY)
			.setText(String.valueOf(gameId)));
		connection.attach(Request.create(Request.RequestType.LOGON_DATA_GET)
			.setId(gameId + 32768));
		connection.attach(Request.create(Request.RequestType.GAME_GET_SERVER_DATA)
			.setText(String.valueOf(gameId)));

		receiver = CoreClient.registerStopReceiver((Activity) this);
		getSupportActionBar().setTitle(gameChatTitle);
		setScreenFlags(2048);
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is unregistered here, so every onCreate has a
		// matching unregister.
		saveRecentList();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// onResume calls attachAndSend with the same key, so the two calls work as a pair across
		// pauses.
		connection.sendCommand(gameId + 32768);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		connection.attachAndSend(
			gameId + 32768, this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		saveState(outState);
		super.onSaveInstanceState(outState);
	}
}
