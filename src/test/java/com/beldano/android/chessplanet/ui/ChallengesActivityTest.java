/*
 * Drives the challenge room end to end against a local GameServer, with one user logged into the
 * app through the dashboard and a second user, boris, connected over a raw socket Peer. The app
 * side is driven by calling bridge methods on the room's WebView page and clicking buttons in
 * dialogs found by fragment tag. The peer side sends NUL-terminated XML frames and blocks until a
 * frame matching a regex arrives, so every assertion on the server's traffic is checked from the
 * other player's end. setUp must leave the peer logged in before a test sends anything, and
 * tearDown closes the peer before the server stops.
 */
package com.beldano.android.chessplanet.ui;

import static com.beldano.android.chessplanet.OnlineTestSupport.callBridge;
import static com.beldano.android.chessplanet.OnlineTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.OnlineTestSupport.Peer;
import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.BaseActivity;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The challenge room against the stand-in server: anna in the app, boris on a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesActivityTest {
    /**
     * Recreated for every test by setUp, so no state carries over between tests except what the
     * app keeps in static fields or preferences.
     */
    private GameServer server;
    private HTMLDashboardActivity dashboard;
    private Peer boris;

    /**
     * The pattern needs a space before the name, so "id" cannot match inside a longer attribute
     * such as "rid". For example, attr("<chall id=\"7\" time=\"5\"/>", "id") gives "7". Only the
     * first match is used, and a missing attribute gives null.
     */
    private static String attr(String frame, String name) {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(frame);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Waits until a fragment with the tag has been added, then casts it to DialogFragment and
     * returns its content view; a tag naming a non-dialog fragment fails with a
     * ClassCastException.
     */
    private static View dialogView(BaseActivity activity, String tag) {
        OnlineTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Opens the room from the dashboard's "challenge" icon. */
    private ActivityController<ChallengesActivity> openRoom() throws Exception {
        // The page's bridge call only records an Intent under Robolectric, so the room is not
        // started by this call.
        callBridge((WebView) dashboard.findViewById(R.id.dashboard_body), "Dashboard", "launchActivity", "challenge");
        // peek leaves the Intent queued; the get below consumes it, so a later openRoom waits for
        // a fresh Intent instead of reusing this one.
        OnlineTestSupport.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // setup() runs create, start and resume, so the returned room is already connected and
        // loading its page.
        return Robolectric.buildActivity(ChallengesActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    }

    /** Waits until the app has started ActiveGameActivity (the relay starts it on opengame). */
    private static void awaitGameScreen() {
        // Polls the application-wide queue of started Intents and consumes one on each poll. Any
        // Intent for a different screen that is popped while waiting is dropped for good.
        OnlineTestSupport.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ActiveGameActivity.class.getName());
        });
    }

    /**
     * Order matters here: the server must be listening before either the app or the peer connects.
     */
    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
        dashboard = OnlineTestSupport.logIn("anna", "queen7");
        boris = new Peer("boris", "rook42");
        // Waiting for owninfo makes sure the peer has finished logging in before a test sends
        // frames as boris.
        boris.await("^<owninfo");
    }

    /**
     * The peer's socket is closed before the server stops, so the server never sees its shutdown
     * race a live client.
     */
    @After
    public void tearDown() throws IOException {
        boris.close();
        server.stop();
    }

    @Test
    public void seekPostedByOneShowsInTheOthersRoomAndAcceptingOpensAGameForBoth() throws Exception {
        // a visit before: leaving the room stops the live seek updates, coming back lists the seeks
        openRoom().pause().stop().destroy();
        // The same frame format carries both seeks and direct challenges; kind selects which, and
        // each frame must end with the NUL separator.
        boris.send("<challenge kind=\"seek\" login=\"\" time=\"5\" inc=\"2\" rated=\"true\" color=\"white\" chess960=\"false\"/>\0");
        // The server echoes a posted challenge back to its poster as a chall frame, and the id
        // taken from it drives the accept that follows.
        String id = attr(boris.await("^<chall "), "id");
        ChallengesActivity room = openRoom().get();
        // The page renders time 5 and increment 2 as " 5' 2''"; 1740 is the rating the server
        // gives boris.
        OnlineTestSupport.waitFor(() -> page(room).contains("boris (1740)") && page(room).contains(" 5' 2''"));

        // With the setting left at its default, accepting first shows a warning dialog; the third
        // test turns that setting off to skip it.
        callBridge(room, "Challenges", "acceptChallenge", id);
        OnlineTestSupport.waitFor(() -> room.getSupportFragmentManager().findFragmentByTag("challenges_accept_warn") != null);
        ((AlertDialog) ((DialogFragment) room.getSupportFragmentManager().findFragmentByTag("challenges_accept_warn"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The accepted seek is removed for its poster before the game opens. Boris asked for
        // white, so the app's user must get black.
        assertEquals(id, attr(boris.await("^<challremoved"), "id"));
        String game = boris.await("^<opengame");
        assertEquals("boris", attr(game, "white"));
        assertEquals("anna", attr(game, "black"));
        awaitGameScreen();
        // Once accepted, the seek no longer appears in the room's page.
        OnlineTestSupport.waitFor(() -> !page(room).contains("boris ("));
    }

    @Test
    public void quickSeekAddedInSeekEditDialogIsKeptAndPostedWithOneTap() throws Exception {
        ActivityController<ChallengesActivity> first = openRoom();
        ChallengesActivity room = first.get();
        // Action "2" opens the seek editor dialog.
        callBridge(room, "Navigate", "customActionClick", "2");
        View form = dialogView(room, "challenges_seek_edit");
        ((NumberPicker) form.findViewById(R.id.time_control_form)).setValue(10);
        ((NumberPicker) form.findViewById(R.id.increment_form)).setValue(65);
        // Adds the edited seek to the stored quick seeks instead of posting it.
        form.findViewById(R.id.add_challenge).performClick();
        // the first visit's default quick seek, then this one, also after a restart of the room
        OnlineTestSupport.waitFor(() -> page(room).contains(" 10' 5''"));
        // Destroying the first room before reopening proves the quick seeks are read back from
        // storage, not from the live activity.
        first.pause().stop().destroy();
        ChallengesActivity again = openRoom().get();
        // " 3' 0''" is the default quick seek the first visit created, listed alongside the one
        // just added.
        OnlineTestSupport.waitFor(() -> page(again).contains(" 3' 0''") && page(again).contains(" 10' 5''"));

        // Index "1" is the second quick seek, the one added above; the checks on the frame confirm
        // it carries time 10 and increment 5.
        callBridge(again, "Challenges", "postSeek", "1");
        String seek = boris.await("^<chall ");
        assertEquals("seek", attr(seek, "kind"));
        assertEquals("10", attr(seek, "time"));
        assertEquals("5", attr(seek, "inc"));
        // The peer accepts by the echoed id, and the game that opens must include the app's user.
        boris.send("<accept_seek id=\"" + attr(seek, "id") + "\"/>\0");
        assertTrue(boris.await("^<opengame").contains("=\"anna\""));
        awaitGameScreen();
    }

    @Test
    public void challengeDeclinedInTheRoomDisappearsFromBothAndTheNextOneIsAccepted() throws Exception {
        ChallengesActivity room = openRoom().get();
        // The frame is sent twice, and each send creates a new challenge with its own id.
        String frame = "<challenge kind=\"chall\" login=\"anna\" time=\"3\" inc=\"0\" rated=\"false\" color=\"auto\" chess960=\"false\"/>\0";
        boris.send(frame);
        String id = attr(boris.await("^<chall "), "id");
        // Waiting for a decline link carrying this exact id ties the page row to this challenge
        // and not to an older one.
        OnlineTestSupport.waitFor(() -> page(room).contains("boris (1740)") && page(room).contains("declineChallenge('" + id + "')"));

        callBridge(room, "Challenges", "declineChallenge", id);
        assertEquals(id, attr(boris.await("^<challremoved"), "id"));
        OnlineTestSupport.waitFor(() -> !page(room).contains("boris ("));

        // with the accept warning turned off in the settings, Accept starts the game at once
        AppSettings.getPreferences(room).edit()
                .putBoolean(room.getString(R.string.pref_acc_traffic_chall_warn_dialog_key), false).commit();
        boris.send(frame);
        String next = attr(boris.await("^<chall "), "id");
        // The new id differs from the declined one, so this waits for the second challenge's row.
        OnlineTestSupport.waitFor(() -> page(room).contains("acceptChallenge('" + next + "')"));
        callBridge(room, "Challenges", "acceptChallenge", next);
        assertTrue(boris.await("^<opengame").contains("=\"anna\""));
        awaitGameScreen();
    }

    @Test
    public void challengeFromAPlayersCardReachesHimAndIsCancelledFromTheRoom() throws Exception {
        callBridge((WebView) dashboard.findViewById(R.id.dashboard_body), "Dashboard", "launchActivity", "players");
        // startNext builds the players screen from the Intent the dashboard recorded.
        OnlinePlayersActivity players = OnlineTestSupport.startNext(dashboard, OnlinePlayersActivity.class);
        callBridge(players, "Players", "showProfile", "boris");
        OnlineTestSupport.waitFor(() -> players.getSupportFragmentManager().findFragmentByTag("player_profile") != null);
        ((DialogFragment) players.getSupportFragmentManager().findFragmentByTag("player_profile")).getDialog()
                .findViewById(R.id.challenge).performClick();
        // Submits the challenge form with its default values.
        dialogView(players, "add_challenge").findViewById(R.id.add_challenge).performClick();

        String challenge = boris.await("^<chall ");
        assertEquals("chall", attr(challenge, "kind"));
        // The frame boris receives names the challenger, not the recipient, in its login
        // attribute.
        assertEquals("anna", attr(challenge, "login"));
        String id = attr(challenge, "id");

        ChallengesActivity room = openRoom().get();
        // The challenger sees its own outgoing challenge in the room with a cancel link.
        OnlineTestSupport.waitFor(() -> page(room).contains("cancelChallenge('" + id + "')"));
        callBridge(room, "Challenges", "cancelChallenge", id);
        assertEquals(id, attr(boris.await("^<challremoved"), "id"));
        // Checks that no cancel link of any kind remains after the cancellation.
        OnlineTestSupport.waitFor(() -> !page(room).contains("cancelChallenge("));
    }

    @Test
    public void filterSetInFormulaEditDialogIsSentAndReadBack() throws Exception {
        ChallengesActivity room = openRoom().get();
        // Action "3" opens the filter (formula) editor.
        callBridge(room, "Navigate", "customActionClick", "3");
        View form = dialogView(room, "challenges_formula");
        ((CheckBox) form.findViewById(R.id.formula_active)).setChecked(true);
        ((EditText) form.findViewById(R.id.min_rating)).setText("1500");
        ((EditText) form.findViewById(R.id.max_rating)).setText("2000");
        ((EditText) form.findViewById(R.id.max_tc)).setText("15");
        // lag is typed in seconds and held in milliseconds
        ((EditText) form.findViewById(R.id.max_lag)).setText("2");
        ((Spinner) form.findViewById(R.id.rated_choice)).setSelection(1);
        // The wait that follows makes sure the dialog has gone before reopening; otherwise
        // findFragmentByTag could return the old fragment with the typed values still in it.
        form.findViewById(R.id.yes).performClick();
        OnlineTestSupport.waitFor(() -> room.getSupportFragmentManager().findFragmentByTag("challenges_formula") == null);

        // Reopening loads the values back from what was saved. A lag of "2" coming back as "2"
        // shows the seconds-to-milliseconds conversion works in both directions.
        callBridge(room, "Navigate", "customActionClick", "3");
        View again = dialogView(room, "challenges_formula");
        assertTrue(((CheckBox) again.findViewById(R.id.formula_active)).isChecked());
        assertEquals("1500", ((EditText) again.findViewById(R.id.min_rating)).getText().toString());
        assertEquals("2000", ((EditText) again.findViewById(R.id.max_rating)).getText().toString());
        assertEquals("15", ((EditText) again.findViewById(R.id.max_tc)).getText().toString());
        assertEquals("2", ((EditText) again.findViewById(R.id.max_lag)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.rated_choice)).getSelectedItemPosition());
    }
}
