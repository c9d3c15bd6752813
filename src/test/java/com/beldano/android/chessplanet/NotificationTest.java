package com.beldano.android.chessplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldano.android.chessplanet.ui.ActiveGameActivity;
import com.beldano.net.XmlMessages;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Notifications raised by what the server sends while no screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private GameServer server;
    private Socket opponent;

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (opponent != null)
            opponent.close();
        server.stop();
    }

    /** Another player, as a bare protocol client of the stand-in server. */
    private void sendAs(String login, String password, String request) throws Exception {
        opponent = new Socket("127.0.0.1", server.getPort());
        OutputStream out = opponent.getOutputStream();
        out.write((XmlMessages.login(login, password) + request + '\0').getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void aChallengeWhileTheChatIsClosedIsNotifiedAndAcceptingItOpensTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnlineTestSupport.logIn("anna", "queen7");
        sendAs("boris", "rook42", "<challenge kind=\"chall\" login=\"anna\" time=\"5\" inc=\"3\" rated=\"false\" color=\"auto\"/>");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        OnlineTestSupport.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification challenge = posted.get(0);
        String title = shadowOf(challenge).getContentTitle().toString();
        assertTrue(title, title.contains("boris"));
        // the chosen challenge ringtone
        assertEquals(AppSettings.getChallengeRingtone(app), String.valueOf(challenge.sound));

        // tapping the notification accepts: the relay sends the accept and the server opens the game
        challenge.contentIntent.send();
        OnlineTestSupport.waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            while (next != null && !ActiveGameActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(app).getNextStartedActivity();
                next = shadowOf(app).peekNextStartedActivity();
            }
            return next != null;
        });
        Robolectric.buildActivity(ActiveGameActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }
}
