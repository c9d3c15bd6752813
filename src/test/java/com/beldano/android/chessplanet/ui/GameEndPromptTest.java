/*
 * Drives one online game to a win and checks what follows it. A peer socket challenges the
 * logged-in user, and the test accepts through the challenge notification's tag. It then rebuilds
 * the game screen from the intent the dashboard started, alternates six plies between the app and
 * the peer, and has the peer resign. The end dialog, the rate prompt, the game notification and
 * the ad counter are then checked. The server is started in setUp, and it is closed in tearDown
 * together with the peer.
 */
package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.beldano.android.chessboard.NamespaceAwareSaxParserFactory;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.OnlineTestSupport.Peer;
import com.beldano.android.chessplanet.R;
import com.beldano.c.model.GameInfo;
import com.beldano.net.XmlMessages;
import com.beldano.protocol.command.Request;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What follows a won online game: the game-end notification, the rate prompt, the ad counter. */
@RunWith(RobolectricTestRunner.class)
public class GameEndPromptTest {
    static {
        // Set in a static initializer so that the JAXP lookup of SAXParserFactory finds this class
        // before any XML in the test is parsed.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSaxParserFactory.class.getName());
    }

    private GameServer server;
    /**
     * Assigned inside the test rather than in setUp, and closed in tearDown.
     */
    private Peer boris;

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        boris.close();
        server.stop();
    }

    @Test
    public void aWonGameAfterTheCountedLaunchesAndGamesShowsTheRatePromptAndTurnsTheAdCounter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ten launches and four games counted; the ad counter one game before its show turn
        app.getSharedPreferences("app_rater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 10).putLong("games_count", 4).commit();
        // The ad counter stands at 9 before the game, and the last assertion expects 0 once the
        // won game has been counted.
        AppSettings.setGamesPlayedAd(app, 9);
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");

        boris = new Peer("boris", "rook42");
        // A direct challenge to the user with the peer taking black; like every raw message in
        // these tests, it ends with a NUL character.
        boris.send("<challenge kind=\"chall\" login=\"anna\" time=\"5\" inc=\"0\" color=\"black\"/>\0");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The challenge arrives as the only active notification, so index 0 below is that
        // notification.
        OnlineTestSupport.waitFor(() -> manager.getActiveNotifications().length == 1);
        // the challenge notification is tagged with the challenge id
        CoreClient.sendRequest(app, Request.create(Request.RequestType.CHALLENGE_ACCEPT).setText(manager.getActiveNotifications()[0].getTag()));
        OnlineTestSupport.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // the system hands an activity a parcelled copy of its intent, not the relay's own game info
        Parcel parcel = Parcel.obtain();
        shadowOf(dashboard).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads the intent from its start rather than
        // from where writing stopped.
        parcel.setDataPosition(0);
        ActiveGameActivity game = Robolectric.buildActivity(ActiveGameActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        int gameId = ((GameInfo) game.getIntent().getSerializableExtra("game_server_data")).id;

        // past the first five plies, after which a game counts
        ActiveGameFragment board = (ActiveGameFragment) game.getSupportFragmentManager().findFragmentById(R.id.fragment_active_game);
        // Even indexes are the app's moves and odd ones are the peer's, so the app plays white.
        String[] moves = {"e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6"};
        for (int i = 0; i < moves.length; i++) {
            if (i % 2 == 0)
                CoreClient.sendRequest(app, Request.create(Request.RequestType.GAME_MOVE).setSequence(gameId).setText(moves[i]));
            else
                boris.send(XmlMessages.move(String.valueOf(gameId), moves[i]));
            // A final copy is needed for the lambda. Waiting until the main line reaches i + 1
            // plies keeps the next move from being sent before the last one has been applied.
            final int plies = i + 1;
            OnlineTestSupport.waitFor(() -> board.getGame().getMainLineSize() == plies);
        }
        // The peer resigns, which leaves the user as the winner.
        boris.send(XmlMessages.resign(String.valueOf(gameId)));
        OnlineTestSupport.waitFor(() -> game.getSupportFragmentManager().findFragmentByTag("login_rate_us") != null);
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("activegame_leave"));
        // The game-end notification is posted under the tag game, with the game id as its number.
        assertNotNull(shadowOf(manager).getNotification("game", gameId));
        assertEquals(0, AppSettings.getGamesPlayedAd(app));
    }
}
