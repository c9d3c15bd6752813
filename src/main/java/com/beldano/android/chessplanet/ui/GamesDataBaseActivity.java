package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.GameFormatter;
import com.beldano.android.chessplanet.R;
import com.beldano.android.score.GameRecord;
import com.beldano.android.score.GameStorage;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;

/**
 * Lists the games kept in GameStorage, newest first, a page at a time. A tap opens the game in
 * BrowseGameActivity; each row can be deleted.
 */
public class GamesDataBaseActivity extends PagedListActivity {
    /**
     * Static like the other list screens' handlers; attached between onResume and onPause.
     */
    private static DeferredHandler dialogHandler = new DeferredHandler();

    private int gameCount = 0;
    /**
     * The rows of the page on screen, keyed from 0; pageFirst is the list index of key 0.
     */
    private final SparseArray<GameRecord> page = new SparseArray<>();
    private int pageFirst = 0;

    private GameStorage getStorage() {
        return GameStorage.getInstance(getApplicationContext());
    }

    /**
     * Loads the number of stored games; the rows are read per page in onPageRange.
     */
    @Override
    protected void loadList() {
        gameCount = getStorage().countGames();
        showList();
    }

    @Override
    protected void onPageRange(int first, int last) {
        page.clear();
        pageFirst = first;
        getStorage().loadGames(page, first, last - 1);
    }

    @Override
    protected int getItemCount() {
        return gameCount;
    }

    @Override
    protected void appendItem(StringBuilder sb, int index) {
        GameRecord game = page.get(index - pageFirst);
        if (game == null)
            return;
        PagedListActivity.ListItem item = new PagedListActivity.ListItem("GamesDb");
        // The stored name is "<white> %s <black>", with the result put in place of %s.
        String name = String.format(game.getGameName(), GameFormatter.formatResult(game.getStopCause()));
        item.setTitle(TextUtils.htmlEncode(name));
        item.setDescription(TextUtils.htmlEncode(game.getDate()));
        if (game.isNew())
            item.setBoldDescription(getString(R.string.gamesdb_new_game));
        item.setClickHandler("openGame", String.valueOf(game.getId()));
        item.setButton(getString(R.string.button_delete), "deleteGame", String.valueOf(game.getId()), "delete");
        item.setLevel(1);
        sb.append(item.toString());
    }

    @Override
    protected void appendEmptyState(StringBuilder sb) {
        PagedListActivity.ListItem item = new PagedListActivity.ListItem("GamesDb");
        item.setTitle(getString(R.string.gamesdb_no_games));
        sb.append(item.toString());
    }

    @Override
    public DialogFragment createDialog(String tag, final Bundle args) {
        if ("gamesdb_delete".equals(tag))
            return new AlertDialogFragment()
                    .setMessage(getString(R.string.gamesdb_delete_confirm))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Message.obtain(dialogHandler, 254, 1, 0, args).sendToTarget();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        return super.createDialog(tag, args);
    }

    @Override
    protected void onResultReceived(int code, Bundle data) {
        if (code == 1) {
            getStorage().deleteGame(data.getLong("game_db_id"));
            showLoadingAndLoadList();
        } else {
            super.onResultReceived(code, data);
        }
    }

    /**
     * Called by the page on the WebView's own thread; dialogs are asked for through the handler.
     */
    private class GamesDbJsBridge {
        @JavascriptInterface
        public void openGame(String gameId) {
            int id = Integer.parseInt(gameId);
            getStorage().markNotNew(id);
            startActivity(AppHelper.createBrowseGameIntent(GamesDataBaseActivity.this, id));
        }

        @JavascriptInterface
        public void deleteGame(String gameId) {
            Message msg = Message.obtain(dialogHandler, 255, "gamesdb_delete");
            msg.getData().putLong("game_db_id", Long.parseLong(gameId));
            msg.sendToTarget();
        }
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void setupWebView(WebView webView) {
        super.setupWebView(webView);
        webView.addJavascriptInterface(new GamesDbJsBridge(), "GamesDb");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_game_database);
    }

    /**
     * Back from a game that may have been saved or seen: the list is read again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        showLoadingAndLoadList();
    }

    @Override
    protected void onPause() {
        dialogHandler.detach();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialogHandler.attach(this);
    }
}
