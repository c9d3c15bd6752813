/*
 * Plays and watches online games against a game server started for each test, with the other
 * players as Peer sockets that send raw XML. setUp starts the server, logs the app in and records
 * how many games are stored. tearDown closes every peer, stops the server and waits for the app's
 * core to report that it has stopped. Most tests start a game by having a peer seek and the app
 * accept. They then act through menus, dialog buttons and board taps, and read the peer's side
 * through the regex group passed to await.
 */
package com.beldano.android.chessplanet.ui;

import static com.beldano.android.chessplanet.OnlineTestSupport.callBridge;
import static com.beldano.android.chessplanet.OnlineTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.OnlineTestSupport.Peer;
import com.beldano.android.chessplanet.R;
import com.beldano.android.score.GameRecord;
import com.beldano.android.score.GameStorage;
import com.beldano.net.GameResult;
import com.beldano.net.XmlMessages;
import com.beldano.protocol.command.Request;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Online games: the app plays or watches as anna; the other players are raw sockets on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    private GameServer server;
    private HTMLDashboardActivity dashboard;
    /**
     * The number of stored games before the test, so that a newly saved game shows up as one more.
     */
    private int games;
    /**
     * Every peer made through player(), all closed in tearDown.
     */
    private final List<Peer> players = new ArrayList<>();

    /** A player on a plain socket, closed after the test. */
    private Peer player(String login, String password) throws Exception {
        Peer player = new Peer(login, password);
        players.add(player);
        return player;
    }

    /** The player seeks a game with that colour; returns the seek id. */
    private static String seek(Peer player, String color) throws Exception {
        player.send("<challenge kind=\"seek\" time=\"5\" inc=\"0\" color=\"" + color + "\"/>\0");
        // Waits for the server's answer, which carries the new seek id.
        return player.await("<chall id=\"(\\d+)\"");
    }

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
        dashboard = OnlineTestSupport.logIn("anna", "queen7");
        games = GameStorage.getInstance(RuntimeEnvironment.getApplication()).countGames();
    }

    @After
    public void tearDown() throws Exception {
        for (Peer p : players)
            p.close();
        // Stopping the server drops the app's connection. The wait below still sees the stop
        // broadcast if it was sent earlier, since getBroadcastIntents keeps every broadcast sent.
        server.stop();
        // the app's logout on the lost connection runs here, not in the next test
        OnlineTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "cast_core_stopped".equals(i.getAction())));
    }

    /** The opponent seeks a game, the app accepts it: returns the game screen the program opens. */
    private ActiveGameActivity startGame(Peer opponent, String opponentColor) throws Exception {
        // The app accepts the seek using the id the server returned, so it plays the colour
        // opposite the opponent's.
        String seek = seek(opponent, opponentColor);
        CoreClient.sendRequest(RuntimeEnvironment.getApplication(), Request.create(Request.RequestType.CHALLENGE_ACCEPT).setText(seek));
        return OnlineTestSupport.startNext(dashboard, ActiveGameActivity.class);
    }

    private static ActiveGameFragment fragment(ActiveGameActivity activity) {
        return (ActiveGameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_active_game);
    }

    /** Clicks the button of the dialog fragment shown under that tag. */
    private static void click(ActiveGameActivity activity, String tag, int button) {
        // The dialog is added asynchronously after the menu click, so the test waits for it. The
        // main looper is drained after the click so that the click's effects have run.
        OnlineTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ChessPanel panel, String square) {
        // The board is 400 pixels wide with eight squares, so each square is 50 pixels and a tap
        // lands on its centre. For example, e2 is file 4 and row 6 from the top, which gives x 225
        // and y 325.
        int x = (square.charAt(0) - 'a') * 50 + 25, y = ('8' - square.charAt(1)) * 50 + 25;
        long t = SystemClock.uptimeMillis();
        // A down event followed by an up event 50 ms later at the same point counts as a tap on
        // that square.
        panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void movesReachTheOtherBoard() throws Exception {
        Peer boris = player("boris", "rook42");
        ActiveGameFragment fragment = fragment(startGame(boris, "black"));
        // The id of the game the server opened, which the peer's own moves must name.
        String id = boris.await("<opengame id=\"(\\d+)\"");
        ChessPanel panel = (ChessPanel) fragment.getView().findViewById(com.beldano.android.resources.R.id.board_panel);
        // The surface is sized to 400 by 400 so that the square size matches the tap arithmetic.
        panel.surfaceCreated(panel.getHolder());
        panel.surfaceChanged(panel.getHolder(), 0, 400, 400);
        // Tapping the piece and then the target square makes the move.
        tap(panel, "e2");
        tap(panel, "e4");
        // The app played white, and its move reaches the peer in long algebraic form.
        assertEquals("e2e4", boris.await("<move [^>]*mv=\"(\\w+)\""));
        boris.send(XmlMessages.move(id, "e7e5"));
        OnlineTestSupport.waitFor(() -> fragment.getGame().getMainLineSize() == 2);
        assertEquals("e7e5", fragment.getGame().getCurrentMove().toLongAlgebraic());
        panel.surfaceDestroyed(panel.getHolder());
    }

    @Test
    public void acceptedDrawOfferEndsTheGameAsADraw() throws Exception {
        Peer boris = player("boris", "rook42");
        ActiveGameActivity activity = startGame(boris, "black");
        String id = boris.await("<opengame id=\"(\\d+)\"");
        shadowOf(activity).clickMenuItem(R.id.draw);
        click(activity, "activegame_confirm_draw", DialogInterface.BUTTON_POSITIVE);
        // Waits for the draw offer to reach the peer; the group here only matches the literal word
        // id.
        boris.await("<draw (id)=");
        // The peer's own draw message accepts the offer.
        boris.send(XmlMessages.draw(id));
        OnlineTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("activegame_leave") != null);
        DialogFragment ended = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("activegame_leave");
        // The end-of-game dialog is the fragment under the activegame_leave tag.
        assertTrue(ended.getClass().getSimpleName().equals("GameEndedDialog"));
        TextView title = (TextView) ended.getDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Draw", title.getText().toString());
    }

    @Test
    public void theEndDialogOfARatedBlitzGameShowsTheBlitzRating() throws Exception {
        Peer boris = player("boris", "rook42");
        // A rated seek, sent directly because seek() sends only unrated ones.
        boris.send("<challenge kind=\"seek\" time=\"5\" inc=\"0\" rated=\"true\" color=\"black\"/>\0");
        CoreClient.sendRequest(RuntimeEnvironment.getApplication(), Request.create(Request.RequestType.CHALLENGE_ACCEPT)
                .setText(boris.await("<chall id=\"(\\d+)\"")));
        ActiveGameActivity activity = OnlineTestSupport.startNext(dashboard, ActiveGameActivity.class);
        // Only an opened game marked as rated matches, and the peer resigns it at once.
        boris.send(XmlMessages.resign(boris.await("<opengame id=\"(\\d+)\"[^>]*rated=\"true\"")));
        TextView rating = (TextView) OnlineTestSupport.waitForDialog(activity, "activegame_leave").getDialog().findViewById(R.id.tv_game_stop_rating);
        // The rating text is filled in after the dialog appears, so the test waits for it.
        OnlineTestSupport.waitFor(() -> rating.getText().length() > 0);
        // anna's blitz rating in the profile's stats (her chess960 one is 1700)
        assertEquals("1925", rating.getText().toString());
    }

    @Test
    public void resignedGameIsSavedToTheGamesStore() throws Exception {
        Peer boris = player("boris", "rook42");
        // The game screen is finished at once, so the game has to be reopened from the list of
        // one's games.
        startGame(boris, "white").finish();
        String id = boris.await("<opengame id=\"(\\d+)\"");
        // back to the game from the list of one's games
        callBridge((WebView) dashboard.findViewById(R.id.dashboard_body), "Dashboard", "launchActivity", "games");
        GamesActivity list = OnlineTestSupport.startNext(dashboard, GamesActivity.class);
        OnlineTestSupport.waitFor(() -> page(list).contains("openGame('" + id));
        callBridge(list, "Games", "openGame", id);
        ActiveGameActivity activity = OnlineTestSupport.startNext(list, ActiveGameActivity.class);
        // The peer plays white and moves first, so the app plays black and resigns as black.
        boris.send(XmlMessages.move(id, "e2e4"));
        OnlineTestSupport.waitFor(() -> fragment(activity).getGame().getMainLineSize() == 1);
        shadowOf(activity).clickMenuItem(R.id.resign);
        click(activity, "activegame_confirm_resign", DialogInterface.BUTTON_POSITIVE);
        assertEquals("blackresign", boris.await("<stopgame [^>]*event=\"(\\w+)\""));
        GameStorage storage = GameStorage.getInstance(RuntimeEnvironment.getApplication());
        // Saving happens after the resign, so the store count is polled until it rises by one.
        OnlineTestSupport.waitFor(() -> storage.countGames() == games + 1);
        SparseArray<GameRecord> saved = new SparseArray<>();
        storage.loadGames(saved, 0, 0);
        // The newest game is at key 0 and holds the stop cause that matches the event the peer
        // saw.
        assertEquals(GameResult.BLACKRESIGN, saved.get(0).getStopCause());
        assertTrue(storage.getGamePgn(saved.get(0).getId()).contains("1. e4"));
    }

    @Test
    public void observerSeesTheMovesOfAGameOpenedFromTheWatchList() throws Exception {
        Peer carl = player("carl", "knight1");
        Peer boris = player("boris", "rook42");
        // Two peers start a game between themselves, so the app can only watch it.
        String seek = seek(carl, "white");
        boris.send("<acceptch id=\"" + seek + "\"/>\0");
        String id = carl.await("<opengame id=\"(\\d+)\"");
        callBridge((WebView) dashboard.findViewById(R.id.dashboard_body), "Dashboard", "launchActivity", "active_games");
        CurrentGamesActivity list = OnlineTestSupport.startNext(dashboard, CurrentGamesActivity.class);
        // The list page is polled until it offers this game for viewing.
        OnlineTestSupport.waitFor(() -> page(list).contains("viewGame('" + id));
        callBridge(list, "Observer", "viewGame", id);
        ActiveGameActivity activity = OnlineTestSupport.startNext(list, ActiveGameActivity.class);
        carl.send(XmlMessages.move(id, "d2d4"));
        OnlineTestSupport.waitFor(() -> fragment(activity).getGame().getMainLineSize() == 1);
        assertEquals("d2d4", fragment(activity).getGame().getCurrentMove().toLongAlgebraic());
        // leaving it, without saving
        shadowOf(activity).clickMenuItem(R.id.leave_game);
        // The negative button in the save dialog leaves the game without storing it.
        click(activity, "activegame_save_game", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameChatReachesTheOpponent() throws Exception {
        Peer boris = player("boris", "rook42");
        ActiveGameActivity activity = startGame(boris, "black");
        String id = boris.await("<opengame id=\"(\\d+)\"");
        shadowOf(activity).clickMenuItem(R.id.game_chat);
        GameChatActivity chat = OnlineTestSupport.startNext(activity, GameChatActivity.class);
        Spinner mode = (Spinner) chat.findViewById(R.id.game_chat_message_mode);
        // The spinner's four modes are filled in asynchronously, so the test waits for them before
        // selecting one.
        OnlineTestSupport.waitFor(() -> mode.getAdapter().getCount() == 4);
        // tell opponent, then kibitz (to the players; a whisper goes to the observers, see ServerEventRelay.sendWhisper)
        mode.setSelection(0);
        ((EditText) chat.findViewById(R.id.game_message)).setText("hello");
        chat.findViewById(R.id.game_send_button).performClick();
        // A tell carries the sender's login in t1.
        assertEquals("anna", boris.await("<text kind=\"tell\" t1=\"(\\w+)\"[^>]*msg=\"hello\""));
        mode.setSelection(3);
        ((EditText) chat.findViewById(R.id.game_message)).setText("good luck");
        chat.findViewById(R.id.game_send_button).performClick();
        // A kibitz arrives as a game text that carries the game's id.
        assertEquals(id, boris.await("<gametext kind=\"kibitz\" [^>]*msg=\"good luck\" id=\"(\\d+)\""));
    }
}
