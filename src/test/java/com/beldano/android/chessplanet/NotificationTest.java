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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Notifications raised by what the server sends while no screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private GameServer server;
    private Socket opponent;
    private final StringBuffer received = new StringBuffer();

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
    private void connectAs(String login, String password) throws Exception {
        opponent = new Socket("127.0.0.1", server.getPort());
        send(XmlMessages.login(login, password));
        new Thread(() -> {
            try (InputStream in = opponent.getInputStream()) {
                for (int b = in.read(); b != -1; b = in.read())
                    received.append((char) b);
            } catch (Exception e) {
                // closed
            }
        }).start();
    }

    private void send(String frames) throws Exception {
        OutputStream out = opponent.getOutputStream();
        out.write(frames.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits for the one challenge notification the manager shows. */
    private static Notification challengeNotification(NotificationManager manager) {
        OnlineTestSupport.waitFor(() -> manager.getActiveNotifications().length == 1);
        return manager.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void challengesWhileTheChatIsClosedAreNotifiedSwipingOneDeclinesItAndTappingOneOpensTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnlineTestSupport.logIn("anna", "queen7");
        connectAs("boris", "rook42");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // swiping a challenge away declines it
        send("<challenge kind=\"chall\" login=\"anna\" time=\"10\" inc=\"0\" color=\"auto\"/>\0");
        challengeNotification(manager).deleteIntent.send();
        OnlineTestSupport.waitFor(() -> received.indexOf("anna declines your challenge") >= 0);
        assertEquals(0, manager.getActiveNotifications().length);

        send("<challenge kind=\"chall\" login=\"anna\" time=\"5\" inc=\"3\" rated=\"false\" color=\"auto\"/>\0");
        Notification challenge = challengeNotification(manager);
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
