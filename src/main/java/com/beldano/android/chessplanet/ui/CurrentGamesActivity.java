/*
 * Shows the games that can be observed, as a paged list rendered in a web view. loadList sends a
 * request through the shared CoreClient. Message 48 then replaces the games list, sorts it and
 * calls showList, which renders entries through appendItem and adds a section header whenever the
 * status group changes. Page script calls the "Observer" bridge's viewGame, which shows a loading
 * dialog and asks the service to open the game. The static service and handler are attached to
 * this activity in onResume and detached in onPause.
 */
package com.beldano.android.chessplanet.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.ui.filechooser.AppDialog;
import com.beldano.c.model.GameInfo;
import com.beldano.protocol.command.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CurrentGamesActivity extends PagedListActivity {

    /**
     * This client is static, so every instance of the activity shares it.
     */
    protected static CoreClient gameService = new CoreClient();
    /**
     * This handler is static so the JavaScript bridge, which runs off the UI thread, can post to
     * it. It is bound to this activity only between onResume and onPause.
     */
    protected static DeferredHandler uiHandler = new DeferredHandler();

    // specifies type of list section shown
    private static final int SECTION_UNKNOWN = 0;
    private static final int SECTION_PAUSED = 1;
    private static final int SECTION_PLAYING = 2;
    private static final int SECTION_FINISHED = 3;

    // persistent objects
    private final ArrayList<GameInfo> games = new ArrayList<GameInfo>();
    /**
     * Records the last section header written during a render pass, so each header appears once.
     * onBeforeLoad resets it.
     */
    private int sectionShown = SECTION_UNKNOWN;
    /**
     * The signed-in user's login. viewGame compares it with each game's player names to tell the
     * user's own games apart.
     */
    private String login;

    /**
     * Custom Javascript interface to bind the list item and the
     * actual list item data.
     */
    private class ObserverBridge {

        @JavascriptInterface
        private GameInfo findGameById(int gameId) {
            GameInfo res = null;

            synchronized (games) {
            for (GameInfo game : games) {
                if (game.id == gameId) {
                    res = game;

                    break;
                }
            }
            }

            return res;
        }

        @JavascriptInterface
        public void viewGame(String gameId) {
            // The id string comes from the click handler set in appendItem, which holds
            // String.valueOf(game.id), so it parses back to an int.
            GameInfo game = findGameById(Integer.valueOf(gameId));

            // An id that is no longer in the list does nothing: no dialog is shown and no request
            // is sent.
            if (game != null) {
                // show loading indicator...
                Message.obtain(uiHandler, 255, "currentgames_loading").sendToTarget();

                // ...and attempt to open either a game...
                if ((game.white != null && game.white.equals(login))
                        || (game.black != null && game.black.equals(login))) {
                    // The game counts as the user's own when login matches either player, and null
                    // player names are skipped. Both requests send the same id text.
                    gameService.attach(Request.create(Request.RequestType.OBSERVE_OPEN_MY_GAME).
                            setText(String.valueOf(gameId)));
                } else {
                    // ...or a game in observe mode
                    gameService.attach(Request.create(Request.RequestType.OBSERVE_OPEN_GAME).
                            setText(gameId));
                }
            }
        }
    }

    private void restoreState(Bundle source) {
        // The source Bundle must be non-null. On first launch it is the intent extras, so the
        // caller must supply "curgame_login".
        login = source.getString("curgame_login");
    }

    private void saveState(Bundle dest) {
        dest.putString("curgame_login", login);
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        AppDialog res = null;

        // Unknown tags return null.
        if ("currentgames_welcome".equals(tag)) {
            // The value 16 is the same bit (0x10) that onCreate tests in the tutorial flags.
            res = WelcomeDialog.newInstance(16,
                    getString(R.string.welcome_tutorial_allonlinegames));
        } else if ("currentgames_loading".equals(tag)) {
            res = new ProgressDialogFragment().setMessage(getString(R.string.common_loading));
        } else if ("currentgames_game_ended".equals(tag)) {
            res = new AlertDialogFragment().setTitle(getString(R.string.message_error)).
                    setMessage(getString(R.string.observer_game_ended)).
                    setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        return res;
    }

    @Override
    protected void loadList() {
        // The response arrives later through onMessage as message 48.
        gameService.attach(Request.create(Request.RequestType.OBSERVER_GET_GAMES_LIST));
    }

    @Override
    protected void onResultReceived(int resultCode, Bundle data) {
        // not used
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Message 34 closes the loading dialog that viewGame opened.
            case 34:
                dismissByTag("currentgames_loading");

                break;

            case 48:
                Bundle messageData = msg.getData();

                synchronized (games) {
                games.clear();
                // The list is replaced as a whole inside the lock, so the bridge never sees a
                // half-filled list.
                games.addAll((ArrayList<GameInfo>) messageData.getSerializable("observer_games"));

                // paused games first, then active, then finished; higher ratings first within a status
                Collections.sort(games, new Comparator() {

                    public int compareGames(GameInfo lhs, GameInfo rhs) {

                        // The key is status × 10000 minus both ratings. For example, a paused game
                        // rated 1500 and 1600 gives 10000 − 3100 = 6900, and an active game rated
                        // 2000 and 2000 gives 20000 − 4000 = 16000. Status decides the order while
                        // the two ratings add up to less than 10000.
                        Integer int1 = (lhs.status * 10000) - lhs.whiteRating - lhs.blackRating;
                        Integer int2 = (rhs.status * 10000) - rhs.whiteRating - rhs.blackRating;

                        return int1.compareTo(int2);
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareGames((GameInfo) lhs, (GameInfo) rhs);
                    }
                });
                }

                // The list must be sorted before rendering, because appendItem writes headers only
                // when the status group moves forward.
                showList();

                break;

            default:
                super.onMessage(msg);
        }
    }

    /**
     * The bridge is registered under "Observer", the name each ListItem is built with, so item
     * clicks can reach viewGame.
     */
    @Override
    protected void setupWebView(WebView view) {
        super.setupWebView(view);

        // bind Javascript interface
        view.addJavascriptInterface(new ObserverBridge(), "Observer");
    }

    @Override
    protected void appendItem(StringBuilder variables, int position) {
        String status = "";
        ListItem item = new ListItem("Observer");
        // position is in the range from 0 to getItemCount() − 1.
        GameInfo game = games.get(position);

        // Player names are HTML-encoded because they go into page markup. A null name renders as
        // "null".
        item.setTitle(String.format("%s (%d) vs %s (%d)",
                TextUtils.htmlEncode(String.valueOf(game.white)), game.whiteRating,
                TextUtils.htmlEncode(String.valueOf(game.black)), game.blackRating));
        item.setBoldDescription(String.format(getString(R.string.observer_time_control), game.time));
        // Headers depend on the sorted order. Statuses 1, 1, 2, 3 produce a paused header before
        // the first item, an active header before the third and a finished header before the
        // fourth. Any other status gets neither a header nor an image.
        switch (game.status) {
            case 1:
                if (sectionShown == SECTION_UNKNOWN) {
                    variables.append(String.format("<li data-theme=\"a\"><h2>%s</h2></li>", getString(R.string.observer_paused_games)));

                    sectionShown = SECTION_PAUSED;
                }

                status = getString(R.string.observer_status_waiting);
                item.setImage("file:///android_asset/images/paused.png");
                break;

            case 2:
                // An active header is written when no header has been written yet or the previous
                // group was paused, so it appears once per pass.
                if (sectionShown == SECTION_UNKNOWN || sectionShown == SECTION_PAUSED) {
                    variables.append(String.format("<li data-theme=\"a\"><h2>%s</h2></li>", getString(R.string.observer_active_games)));

                    sectionShown = SECTION_PLAYING;
                }

                item.setImage("file:///android_asset/images/playing_now.png");
                status = getString(R.string.observer_status_playing);
                break;

            case 3:
                // The finished header follows any earlier group, or comes first when there are
                // only finished games.
                if (sectionShown == SECTION_UNKNOWN || sectionShown == SECTION_PLAYING || sectionShown == SECTION_PAUSED) {
                    variables.append(String.format("<li data-theme=\"a\"><h2>%s</h2></li>", getString(R.string.observer_finished_games)));

                    sectionShown = SECTION_FINISHED;
                }

                status = getString(R.string.observer_status_finished);
                item.setImage("file:///android_asset/images/finished.png");
                break;

            default:
                status = getString(R.string.observer_status_unknown);
        }

        item.setDescription(String.format(getString(R.string.observer_game_status), status));

        // add click event handler
        item.setClickHandler("viewGame", String.valueOf(game.id));

        variables.append(item.toString());
    }

    @Override
    protected void appendEmptyState(StringBuilder variables) {
        // Shown when there are no games, as a single titled row without a click handler.
        ListItem item = new ListItem("Observer");

        item.setTitle(getString(R.string.observer_no_games));

        variables.append(item.toString());
    }

    @Override
    protected int getItemCount() {
        return (games != null ? games.size() : 0);
    }

    @Override
    protected void onBeforeLoad() {

        // Resets to SECTION_UNKNOWN before each render so headers are written again on the next
        // pass.
        sectionShown = 0;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // This runs before super.onCreate. The same code, -12, is passed to sendCommand in onPause
        // and to attachAndSend in onResume.
        gameService.clearPending(-12, this);

        super.onCreate(bundle);

        getSupportActionBar().setTitle(R.string.title_observer);
        setBroadcastMask(4);

        // restore persistent state
        if (bundle == null) {
            // On first launch the login comes from the intent extras. After recreation it comes
            // from the bundle saved by onSaveInstanceState.
            restoreState(getIntent().getExtras());
        } else {
            restoreState(bundle);
        }

        // check whether the "Welcome" dialog has to be shown
        if ((AppSettings.getShowTutorial(this) & 0x10) != 0) {
            // The welcome dialog is shown only while bit 0x10 is set in the tutorial flags.
            showDialogByTagNoArgs("currentgames_welcome");
        }
    }

    @Override
    protected void onPause() {
        // The command is sent and the handler detached before super.onPause, so no posted message
        // reaches the activity while it is paused.
        gameService.sendCommand(-12);
        uiHandler.detach();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service and handler are attached after super.onResume, the reverse of the order used
        // in onPause.
        gameService.attachAndSend(-12, this);
        uiHandler.attach(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveState(outState);

        super.onSaveInstanceState(outState);
    }
}
