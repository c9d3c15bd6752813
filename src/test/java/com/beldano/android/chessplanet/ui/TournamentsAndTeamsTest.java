/*
 * Exercises the tournament and team screens against a game server started for each test. Each web
 * page is driven through its JavaScript bridge with callBridge, and its HTML is read with page.
 * Screens are opened with open, or with next when a page has just started one. Every controller
 * goes into screens so tearDown can pause, stop and destroy them. Where a second user must act, a
 * Peer logs in on its own connection, sends raw XML messages, and waits with await; the test reads
 * await's result as the regex group captured.
 */
package com.beldano.android.chessplanet.ui;

import static com.beldano.android.chessplanet.OnlineTestSupport.callBridge;
import static com.beldano.android.chessplanet.OnlineTestSupport.page;
import static com.beldano.android.chessplanet.OnlineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.OnlineTestSupport.Peer;
import com.beldano.android.chessplanet.R;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Tournaments and teams against the stand-in server; a raw socket plays the second client. */
@RunWith(RobolectricTestRunner.class)
public class TournamentsAndTeamsTest {
    private GameServer server;
    /**
     * Newest first, because open inserts at index 0; tearDown walks the list in that order, so a
     * screen is taken down before the one that started it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set only by tests that need a second client; it stays null otherwise, which tearDown checks
     * before closing it.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // the screens' clients are static: pausing detaches them, as leaving a screen does
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        // The peer's connection is closed before the server stops.
        if (peer != null)
            peer.close();
        server.stop();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Recorded before the screen is returned, so tearDown still destroys it if a later step of
        // the test fails.
        screens.add(0, screen);
        return screen.get();
    }

    /** Opens the screen the given one has just started. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits until from has started an activity, then takes that intent off the queue and
        // builds the screen from it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    /** The view of the dialog shown under that tag, once it is there. */
    private static View dialog(FragmentActivity activity, String tag) {
        // Dialogs are shown as fragments under a tag; the view is read only after the fragment
        // exists, because looking it up earlier would return null.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void type(View dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private void joinWith(TournamentsActivity list, String password) throws Exception {
        // Makes the same bridge call as the page's join link for tournament 2; the page answers
        // with a password dialog tagged tournaments_password.
        callBridge(list, "Tournaments", "joinTournament", "2");
        View dialog = dialog(list, "tournaments_password");
        type(dialog, R.id.tourn_password, password);
        dialog.findViewById(R.id.tourn_pass_ok).performClick();
    }

    @Test
    public void aPasswordJoinAddsTheUserToThePlayersAndAWrongPasswordIsRefused() throws Exception {
        OnlineTestSupport.logIn("anna", "queen7");
        TournamentsActivity list = open(TournamentsActivity.class, null);
        waitFor(() -> page(list).contains("Club Open"));

        // A wrong password must come back as the server's refusal toast and leave the join link in
        // place.
        joinWith(list, "guess");
        waitFor(() -> "Wrong tournament password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page(list).contains("joinTournament('2')"));

        // The right password must turn the join link into a leave link for the same tournament.
        joinWith(list, "club2026");
        waitFor(() -> page(list).contains("leaveTournament('2')"));
        // Opens the table of tournament 2, which must list the player registered before and now
        // the user who joined.
        callBridge(list, "Tournaments", "requestTournamentTable", "2");
        TournTableActivity table = next(list, TournTableActivity.class);
        waitFor(() -> page(table).contains(">elena<"));
        assertTrue(page(table).contains(">anna<"));
    }

    @Test
    public void theTablePageShowsPlayersResultsAndScoresInTheTournamentsFormat() throws Exception {
        OnlineTestSupport.logIn("anna", "queen7");
        // an hour east of UTC on summer time all year: Winter Blitz at 18:00 Moscow time is at 16:00 here
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(0, "summer", Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 86400000, 3600000));
        TournamentsActivity list = open(TournamentsActivity.class, null);
        // Restoring the default zone in finally keeps the changed zone from leaking into later
        // tests even if the wait fails; the rows are only read afterwards, so the time must
        // already be converted once the list has loaded.
        try {
            waitFor(() -> page(list).contains("Winter Blitz"));
        } finally {
            TimeZone.setDefault(zone);
        }
        String rows = page(list);
        // Worked example: an 18:00 start at UTC+3 is 15:00 UTC, and 16:00 in the UTC+1 default set
        // above.
        assertTrue(rows, rows.contains("3 players | 16:00 local time"));
        // her finished tournament, straight after the running one, opens a section of its own
        assertTrue(rows, rows.matches("(?s).*My running tournaments.*Winter Blitz.*My finished tournaments.*Autumn Rapid.*"));
        // Opens the table of tournament 1 with the same bridge call as the page's table link.
        callBridge(list, "Tournaments", "requestTournamentTable", "1");
        TournTableActivity table = next(list, TournTableActivity.class);
        waitFor(() -> page(table).contains("dmitri"));
        // The pattern reads across each row. The leader's row has an empty cell in its own column,
        // a bold = for a draw and a bold + for a win, then score 1.5 (0.5 + 1) and place 1. The
        // next row holds score 0.5 and place 2. The last row has a bold - and 0.0, in place 3.
        String html = page(table);
        // a round robin: a crosstable of results, then score and place, the leader first
        assertTrue(html, html.matches("(?s).*>anna</td><td></td><td[^>]*><b>=</b></td><td[^>]*><b>\\+</b></td><td><b>1.5</b></td><td><b>1</b>.*"
                + ">dmitri</td>.*<b>0.5</b></td><td><b>2</b>.*>boris</td><td[^>]*><b>-</b>.*<b>0.0</b></td><td><b>3</b>.*"));
    }

    @Test
    public void aTeamCreatedHereIsJoinedByAnotherClientOnceItAcceptsTheOffer() throws Exception {
        OnlineTestSupport.logIn("dmitri", "bishop9");
        TeamListActivity teams = open(TeamListActivity.class, null);
        waitFor(() -> page(teams).contains("Riga Rooks"));

        // Custom action 1 on this page opens the create-team dialog tagged teamlist_custom_create.
        callBridge(teams, "Navigate", "customActionClick", "1");
        View create = dialog(teams, "teamlist_custom_create");
        type(create, R.id.new_team_name, "Moscow Mates");
        // The team message is entered as RTF markup; the team page checked below must show it as
        // plain text, without the control words and braces.
        type(create, R.id.team_create_message, "{\\rtf1 Blitz team of {\\b Moscow}}");
        create.findViewById(R.id.create_team).performClick();
        // String.valueOf turns a missing toast into the text null, so the check keeps waiting
        // instead of failing on a null.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Moscow Mates"));

        // The list is refreshed to pick up the new team, where the user must now appear with the
        // captain description.
        callBridge(teams, "Navigate", "refresh");
        waitFor(() -> page(teams).contains(teams.getString(R.string.team_captain_descr)));
        callBridge(teams, "Teams", "launchActivity", "teamView");
        TeamViewActivity view = next(teams, TeamViewActivity.class);
        waitFor(() -> page(view).contains("Blitz team of Moscow"));

        // A second client logs in; its owninfo message is awaited as the sign that the login
        // finished before it is offered a place.
        peer = new Peer("carl", "knight1");
        peer.await("<owninfo");
        // Custom action 3 opens the offer dialog; sending the offer must make the server tell the
        // peer through a team_demand_added message carrying the offer's id.
        callBridge(view, "Navigate", "customActionClick", "3");
        View offer = dialog(view, "teamview_offer");
        type(offer, R.id.username, "carl");
        offer.findViewById(R.id.team_offer_join).performClick();
        // The peer accepts by sending that id back in team_demand_accept; every raw message the
        // peer sends ends with a null character.
        peer.send("<team_demand_accept id=\"" + peer.await("<team_demand_added id=\"(\\d+)\"") + "\"/>\0");
        // The server's announcement to the peer confirms the join before the page is refreshed and
        // checked.
        peer.await("carl joins Moscow Mates");

        callBridge(view, "Navigate", "refresh");
        waitFor(() -> page(view).contains(">carl<"));
    }

    @Test
    public void aTeamChallengeAddedHereShowsInTheOtherTeamsList() throws Exception {
        OnlineTestSupport.logIn("anna", "queen7");
        TeamListActivity teams = open(TeamListActivity.class, null);
        waitFor(() -> page(teams).contains("challengeTeam('2')"));
        callBridge(teams, "Teams", "launchActivity", "teamChallenges");
        TeamChallengesActivity challenges = next(teams, TeamChallengesActivity.class);
        // Waits for the accept link of the existing challenge, so the page has loaded before a new
        // challenge is added.
        waitFor(() -> page(challenges).contains("acceptChallenge('11')"));

        // Custom action 0 opens the add-challenge dialog, filled in for the named team with 2
        // cycles and 4 boards.
        callBridge(challenges, "Navigate", "customActionClick", "0");
        View add = dialog(challenges, "teamchallenges_custom");
        type(add, R.id.tc_accepter_name, "Riga Rooks");
        type(add, R.id.tc_cycles_count, "2");
        type(add, R.id.tc_board_count, "4");
        add.findViewById(R.id.tc_ok).performClick();
        // A cancel link on the page shows that the challenge was stored as one the user can
        // withdraw.
        waitFor(() -> page(challenges).contains("cancelChallenge("));

        // The other team's side, logged in separately, asks for the seek list and must find a seek
        // from team 1 to team 2 with the 4 boards entered above.
        peer = new Peer("boris", "rook42");
        peer.await("<owninfo");
        peer.send("<team_get_seek_list/>\0");
        peer.await("<team_show_seeks_list.*<team_seek [^>]*caller_team_id=\"1\" accepter_team_id=\"2\"[^>]*board_count=\"4\"");
    }

    @Test
    public void aPlayerWithoutATeamSeesTheOpenChallenges() throws Exception {
        OnlineTestSupport.logIn("dmitri", "bishop9");
        TeamListActivity teams = open(TeamListActivity.class, null);
        waitFor(() -> page(teams).contains("Riga Rooks"));
        callBridge(teams, "Teams", "launchActivity", "teamChallenges");
        TeamChallengesActivity challenges = next(teams, TeamChallengesActivity.class);
        // The page is checked only for the image it uses to mark public challenges.
        waitFor(() -> page(challenges).contains("challenge_public.png"));
    }

    @Test
    public void theChallengedCaptainsDeclineRemovesThePersonalChallengeForBothTeams() throws Exception {
        // The other captain creates a personal challenge from team 2 to team 1 over the raw
        // connection; the server's reply carries the id of the new seek, which the rest of the
        // test follows.
        peer = new Peer("boris", "rook42");
        peer.await("<owninfo");
        peer.send("<team_seek_add><team_seek seek_type=\"chall\" team_type=\"blitz\" caller_team_id=\"2\" accepter_team_id=\"1\""
                + " team_rated=\"true\" tour_type=\"round\" cycles=\"1\" board_count=\"2\" start_time=\"23.12.2026 07:00\""
                + " expires=\"22.12.2026 11:00\" time=\"5\" inc=\"3\"/></team_seek_add>\0");
        String id = peer.await("<team_seek_added id=\"(\\d+)\"");

        OnlineTestSupport.logIn("anna", "queen7");
        TeamListActivity teams = open(TeamListActivity.class, null);
        waitFor(() -> page(teams).contains("challengeTeam('2')"));
        callBridge(teams, "Teams", "launchActivity", "teamChallenges");
        TeamChallengesActivity challenges = next(teams, TeamChallengesActivity.class);
        // The decline link for that id shows the challenge reached the challenged side.
        waitFor(() -> page(challenges).contains("declineChallenge('" + id + "')"));

        // Declining through the bridge must make the server tell the peer that this same seek was
        // removed.
        callBridge(challenges, "TeamChallenges", "declineChallenge", id);
        assertEquals(id, peer.await("<team_seek_removed id=\"(\\d+)\""));
        // The text Challenge(' matches accept, decline and cancel links alike, so this waits until
        // no link for this id remains.
        waitFor(() -> !page(challenges).contains("Challenge('" + id + "')"));
        // A fresh seek list from the server confirms the removal on the server side as well, not
        // only on the two clients.
        peer.send("<team_get_seek_list/>\0");
        assertFalse(peer.await("<team_show_seeks_list.*").contains("id=\"" + id + "\""));
    }

    @Test
    public void aMemberLeavesTheTeamFromItsPage() throws Exception {
        OnlineTestSupport.logIn("carl", "knight1");
        TeamListActivity teams = open(TeamListActivity.class, null);
        waitFor(() -> page(teams).contains("Riga Rooks"));
        callBridge(teams, "Teams", "launchActivity", "teamView");
        TeamViewActivity view = next(teams, TeamViewActivity.class);
        // The leave link takes an empty id, so the page is expected to offer leaving the member's
        // own team without naming it.
        waitFor(() -> page(view).contains("leaveTeam('')"));

        callBridge(view, "Teams", "leaveTeam", "");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("You have left Kazan Knights"));
        // After the refresh, the remaining member must still be listed and the one who left must
        // be gone; both are checked together so a half-loaded page cannot pass.
        callBridge(view, "Navigate", "refresh");
        waitFor(() -> page(view).contains(">anna<") && !page(view).contains(">carl<"));
    }
}
