package com.beldano.android.chessplanet.ui;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Online games: the app plays or watches as anna; the other players are raw sockets on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    private GameServer server;
    private HTMLDashboardActivity dashboard;
    private int games;
    private final List<Socket> sockets = new ArrayList<>();

    /** A player on a plain socket: frames out as the protocol has them, frames in queued. */
    private final class Player {
        final Socket socket;
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

        Player(String login, String password) throws Exception {
            socket = new Socket("127.0.0.1", server.getPort());
            sockets.add(socket);
            new Thread(() -> {
                try (InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    for (int b = in.read(); b != -1; b = in.read()) {
                        if (b != 0) {
                            frame.write(b);
                        } else {
                            frames.add(frame.toString("UTF-8"));
                            frame.reset();
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }).start();
            send(XmlMessages.login(login, password));
        }

        void send(String frame) throws Exception {
            socket.getOutputStream().write(frame.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }

        /** The first group of the next frame that matches the pattern (the app runs meanwhile). */
        String await(String regex) {
            Pattern p = Pattern.compile(regex);
            String[] found = new String[1];
            OnlineTestSupport.waitFor(() -> {
                for (String f; (f = frames.poll()) != null; ) {
                    Matcher m = p.matcher(f);
                    if (m.find()) {
                        found[0] = m.group(1);
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        /** Seeks a game with that colour; returns the seek id. */
        String seek(String color) throws Exception {
            send("<challenge kind=\"seek\" time=\"5\" inc=\"0\" color=\"" + color + "\"/>\0");
            return await("<chall id=\"(\\d+)\"");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
        dashboard = OnlineTestSupport.logIn("anna", "queen7");
        // the games store exists before a game ends, as on a device after the first run (its two
        // helpers would otherwise both create it, from the socket thread and the main thread)
        games = GameStorage.getInstance(RuntimeEnvironment.getApplication()).countGames();
    }

    @After
    public void tearDown() throws Exception {
        for (Socket s : sockets)
            s.close();
        server.stop();
        // the app's logout on the lost connection runs here, not in the next test
        OnlineTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "cast_core_stopped".equals(i.getAction())));
    }

    /** The opponent seeks a game, the app accepts it: returns the game screen the program opens. */
    private ActiveGameActivity startGame(Player opponent, String opponentColor) throws Exception {
        String seek = opponent.seek(opponentColor);
        CoreClient.sendRequest(RuntimeEnvironment.getApplication(), Request.create(Request.RequestType.CHALLENGE_ACCEPT).setText(seek));
        return OnlineTestSupport.startNext(dashboard, ActiveGameActivity.class);
    }

    private static ActiveGameFragment fragment(ActiveGameActivity activity) {
        return (ActiveGameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_active_game);
    }

    /** Clicks the button of the dialog fragment shown under that tag. */
    private static void click(ActiveGameActivity activity, String tag, int button) {
        OnlineTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of the page's script bridge, as the page's script does. */
    private static void callBridge(WebView webView, String name, String method, String arg) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    private static void tap(ChessPanel panel, String square) {
        int x = (square.charAt(0) - 'a') * 50 + 25, y = ('8' - square.charAt(1)) * 50 + 25;
        long t = SystemClock.uptimeMillis();
        panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void movesReachTheOtherBoard() throws Exception {
        Player boris = new Player("boris", "rook42");
        ActiveGameFragment fragment = fragment(startGame(boris, "black"));
        String id = boris.await("<opengame id=\"(\\d+)\"");
        ChessPanel panel = (ChessPanel) fragment.getView().findViewById(com.beldano.android.resources.R.id.board_panel);
        panel.surfaceCreated(panel.getHolder());
        panel.surfaceChanged(panel.getHolder(), 0, 400, 400);
        tap(panel, "e2");
        tap(panel, "e4");
        assertEquals("e2e4", boris.await("<move [^>]*mv=\"(\\w+)\""));
        boris.send(XmlMessages.move(id, "e7e5"));
        OnlineTestSupport.waitFor(() -> fragment.getGame().getMainLineSize() == 2);
        assertEquals("e7e5", fragment.getGame().getCurrentMove().toLongAlgebraic());
        panel.surfaceDestroyed(panel.getHolder());
    }

    @Test
    public void acceptedDrawOfferEndsTheGameAsADraw() throws Exception {
        Player boris = new Player("boris", "rook42");
        ActiveGameActivity activity = startGame(boris, "black");
        String id = boris.await("<opengame id=\"(\\d+)\"");
        shadowOf(activity).clickMenuItem(R.id.draw);
        click(activity, "activegame_confirm_draw", DialogInterface.BUTTON_POSITIVE);
        boris.await("<draw (id)=");
        boris.send(XmlMessages.draw(id));
        OnlineTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("activegame_leave") != null);
        DialogFragment ended = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("activegame_leave");
        assertTrue(ended.getClass().getSimpleName().equals("GameEndedDialog"));
        TextView title = (TextView) ended.getDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Draw", title.getText().toString());
    }

    @Test
    public void resignedGameIsSavedToTheGamesStore() throws Exception {
        Player boris = new Player("boris", "rook42");
        startGame(boris, "white").finish();
        String id = boris.await("<opengame id=\"(\\d+)\"");
        // back to the game from the list of one's games
        callBridge((WebView) dashboard.findViewById(R.id.dashboard_body), "Dashboard", "launchActivity", "games");
        GamesActivity list = OnlineTestSupport.startNext(dashboard, GamesActivity.class);
        WebView page = (WebView) list.findViewById(R.id.webview_body);
        OnlineTestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("openGame('" + id));
        callBridge(page, "Games", "openGame", id);
        ActiveGameActivity activity = OnlineTestSupport.startNext(list, ActiveGameActivity.class);
        boris.send(XmlMessages.move(id, "e2e4"));
        OnlineTestSupport.waitFor(() -> fragment(activity).getGame().getMainLineSize() == 1);
        shadowOf(activity).clickMenuItem(R.id.resign);
        click(activity, "activegame_confirm_resign", DialogInterface.BUTTON_POSITIVE);
        assertEquals("blackresign", boris.await("<stopgame [^>]*event=\"(\\w+)\""));
        GameStorage storage = GameStorage.getInstance(RuntimeEnvironment.getApplication());
        OnlineTestSupport.waitFor(() -> storage.countGames() == games + 1);
        SparseArray<GameRecord> saved = new SparseArray<>();
        storage.loadGames(saved, 0, 0);
        assertEquals(GameResult.BLACKRESIGN, saved.get(0).getStopCause());
        assertTrue(storage.getGamePgn(saved.get(0).getId()).contains("1. e4"));
    }

    @Test
    public void observerSeesTheMovesOfAGameOpenedFromTheWatchList() throws Exception {
        Player carl = new Player("carl", "knight1");
        Player boris = new Player("boris", "rook42");
        String seek = carl.seek("white");
        boris.send("<acceptch id=\"" + seek + "\"/>\0");
        String id = carl.await("<opengame id=\"(\\d+)\"");
        callBridge((WebView) dashboard.findViewById(R.id.dashboard_body), "Dashboard", "launchActivity", "active_games");
        CurrentGamesActivity list = OnlineTestSupport.startNext(dashboard, CurrentGamesActivity.class);
        WebView page = (WebView) list.findViewById(R.id.webview_body);
        OnlineTestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("viewGame('" + id));
        callBridge(page, "Observer", "viewGame", id);
        ActiveGameActivity activity = OnlineTestSupport.startNext(list, ActiveGameActivity.class);
        carl.send(XmlMessages.move(id, "d2d4"));
        OnlineTestSupport.waitFor(() -> fragment(activity).getGame().getMainLineSize() == 1);
        assertEquals("d2d4", fragment(activity).getGame().getCurrentMove().toLongAlgebraic());
        // leaving it, without saving
        shadowOf(activity).clickMenuItem(R.id.leave_game);
        click(activity, "activegame_save_game", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameChatReachesTheOpponent() throws Exception {
        Player boris = new Player("boris", "rook42");
        ActiveGameActivity activity = startGame(boris, "black");
        String id = boris.await("<opengame id=\"(\\d+)\"");
        shadowOf(activity).clickMenuItem(R.id.game_chat);
        GameChatActivity chat = OnlineTestSupport.startNext(activity, GameChatActivity.class);
        Spinner mode = (Spinner) chat.findViewById(R.id.game_chat_message_mode);
        OnlineTestSupport.waitFor(() -> mode.getAdapter().getCount() == 4);
        // tell opponent, then kibitz (to the players; a whisper goes to the observers, see ServerEventRelay.sendWhisper)
        mode.setSelection(0);
        ((EditText) chat.findViewById(R.id.game_message)).setText("hello");
        chat.findViewById(R.id.game_send_button).performClick();
        assertEquals("anna", boris.await("<text kind=\"tell\" t1=\"(\\w+)\"[^>]*msg=\"hello\""));
        mode.setSelection(3);
        ((EditText) chat.findViewById(R.id.game_message)).setText("good luck");
        chat.findViewById(R.id.game_send_button).performClick();
        assertEquals(id, boris.await("<gametext kind=\"kibitz\" [^>]*msg=\"good luck\" id=\"(\\d+)\""));
    }
}
