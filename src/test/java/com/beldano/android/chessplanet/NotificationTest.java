/*
 * Starts a local GameServer before each test and logs anna in through the app's own screens. boris
 * connects on a plain socket and sends challenge frames, which the app raises as notifications.
 * The test fires the notification's delete intent and checks that boris receives the decline. It
 * then fires the content intent and waits until ActiveGameActivity is started.
 */
package com.beldano.android.chessplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldano.android.chessplanet.OnlineTestSupport.Peer;
import com.beldano.android.chessplanet.ui.ActiveGameActivity;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications raised by what the server sends while no screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private GameServer server;
    /**
     * Stays null if the test fails before connecting, which tearDown checks.
     */
    private Peer boris;

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (boris != null)
            boris.close();
        server.stop();
    }

    /** Waits for the one challenge notification the manager shows. */
    private static Notification challengeNotification(NotificationManager manager) {
        // waitFor keeps idling the main looper, so the app can process the incoming frame until
        // its notification is posted.
        OnlineTestSupport.waitFor(() -> manager.getActiveNotifications().length == 1);
        return manager.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void challengesWhileTheChatIsClosedAreNotifiedSwipingOneDeclinesItAndTappingOneOpensTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnlineTestSupport.logIn("anna", "queen7");
        boris = new Peer("boris", "rook42");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // swiping a challenge away declines it
        boris.send("<challenge kind=\"chall\" login=\"anna\" time=\"10\" inc=\"0\" color=\"auto\"/>\0");
        // deleteIntent is what the system sends when a notification is swiped away; the test sends
        // it directly.
        challengeNotification(manager).deleteIntent.send();
        // Blocks until a frame from the server contains the decline text, dropping earlier frames.
        boris.await("anna declines your challenge");
        assertEquals(0, manager.getActiveNotifications().length);

        // Each frame ends in NUL, as the peer protocol expects.
        boris.send("<challenge kind=\"chall\" login=\"anna\" time=\"5\" inc=\"3\" rated=\"false\" color=\"auto\"/>\0");
        Notification challenge = challengeNotification(manager);
        String title = shadowOf(challenge).getContentTitle().toString();
        assertTrue(title, title.contains("boris"));
        // the chosen challenge ringtone
        assertEquals(AppSettings.getChallengeRingtone(app), String.valueOf(challenge.sound));

        // tapping the notification accepts: the relay sends the accept and the server opens the game
        challenge.contentIntent.send();
        // Other started activities are discarded until one for ActiveGameActivity is at the head
        // of the queue.
        OnlineTestSupport.waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            while (next != null && !ActiveGameActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(app).getNextStartedActivity();
                next = shadowOf(app).peekNextStartedActivity();
            }
            return next != null;
        });
        // Builds the game screen from the started intent and runs it through setup, so its
        // creation path runs without errors.
        Robolectric.buildActivity(ActiveGameActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }
}
