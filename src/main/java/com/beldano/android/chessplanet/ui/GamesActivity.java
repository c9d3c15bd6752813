package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.c.model.GameInfo;
import com.beldano.protocol.command.Request;

import java.util.ArrayList;
import java.util.Locale;

public class GamesActivity extends PagedListActivity {
	private ArrayList<GameInfo> games;
	
	protected static CoreClient connection = new CoreClient();
	
	public GamesActivity() {
		games = new ArrayList<GameInfo>();
	}
	
	/**
	 * Requests the list of games from the server.
	 */
	@Override
	protected void loadList() {
		connection.attach(Request.create(Request.RequestType.GAMES_GET_LIST));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		// Pending work under -6 is cleared before the base setup runs. onPause and onResume use
		// the same key.
		connection.clearPending(-6, this);
		
		super.onCreate(savedInstanceBundle);
		getSupportActionBar().setTitle(R.string.title_games);
		setScreenFlags(128);
	}
	
	/**
	 * Handles message from client.
	 */
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 31:
				// Each list reply replaces the games wholesale; it never merges.
				synchronized (games) {
				games.clear();
				
				ArrayList<GameInfo> data = (ArrayList<GameInfo>)
					msg.getData().getSerializable("games_list");
				games.addAll(data);
				}
				showList();
				
				break;
			default: super.onMessage(msg);
		}
	}
	
	/**
	 * Exposes methods to JavaScript.
	 */
	private class GamesJsBridge {
		@JavascriptInterface
		public void openGame(String gameId) {
			// The id arrives as the string set by setClickHandler. Only the first matching game
			// opens, and an unknown id opens nothing.
			int id = Integer.valueOf(gameId);
			
			synchronized (games) {
			for (GameInfo game: games) {
				if (game.id == id) {
					Intent intent = AppHelper.createActiveGameIntent(GamesActivity.this, game);
					startActivity(intent);
					break;
				}
			}
			}
		}
	}
	
	@Override
	@SuppressLint("AddJavascriptInterface")
	protected void setupWebView(WebView webView) {
		super.setupWebView(webView);
		// Page scripts reach the bridge as "Games". Item click handlers call its openGame.
		webView.addJavascriptInterface(new GamesJsBridge(), "Games");
	}
	
	/**
	 * Puts a "current game" item into HTML markup, for WebView window to show.
	 * 
	 * @param sb String builder to append HTML to.
	 * @param index Element number.
	 */
	@Override
	protected void appendItem(StringBuilder sb, int index) {
		PagedListActivity.ListItem item = new PagedListActivity.ListItem("Games");
		
		GameInfo game = games.get(index);
		// Player labels are HTML-encoded because the item is emitted as markup.
		String title = String.format(Locale.US, "%s - %s",
				TextUtils.htmlEncode(String.valueOf(game.whiteLabel())),
				TextUtils.htmlEncode(String.valueOf(game.blackLabel())));
		// Locale.US keeps the digits ASCII. For example, time 5 and inc 3 give 5' + 3".
		String description = String.format(Locale.US, "%d' + %d\"", game.time, game.inc);
		
		item.setTitle(title);
		item.setDescription(description);
		item.setClickHandler("openGame", String.valueOf(game.id));
		if (game.rated) {
			item.setImage("file:///android_asset/images/flag_rating.png");
		} else {
			item.setImage("file:///android_asset/images/flag_no_rating.png");
		}
		
		// An even count of space-separated moves means white to move. For example, "e4 e5" has 2
		// tokens, so white is to move; "e4" has 1, so black is. No moves ("") means white to move.
		String toMove = game.flashMoves.isEmpty() || game.flashMoves.split("[ ]").length % 2 == 0 ? getString(R.string.game_white_to_move) : getString(R.string.game_black_to_move);
		item.setLevel(0);
		item.setBoldDescription(toMove);
		
		sb.append(item.toString());
	}

	/**
	 * Outputs empty list message.
	 * 
	 * @param sb String builder to append HTML to.
	 */
	@Override
	protected void appendEmptyState(StringBuilder sb) {
		PagedListActivity.ListItem item = new PagedListActivity.ListItem("Games");
		item.setTitle(getString(R.string.game_no_games));
		
		sb.append(item.toString());
	}
	
	/**
	 * Returns a total number of items in the list.
	 * 
	 * @return Total number of items in the list.
	 */
	@Override
	protected int getItemCount() {
		return games.size();
	}
	
	@Override
	protected void onPause() {
		connection.sendCommand(-6);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		connection.attachAndSend(-6, this);
		showLoadingAndLoadList();
	}
}
