package com.beldano.android.chessplanet.ui;

import static com.beldano.android.chessplanet.OnlineTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.R;
import com.beldano.net.XmlMessages;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tournaments and teams against the stand-in server; a raw socket plays the second client. */
@RunWith(RobolectricTestRunner.class)
public class TournamentsAndTeamsTest {
    private GameServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Socket peer;
    private final StringBuilder peerRead = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // the screens' clients are static: pausing detaches them, as leaving a screen does
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        if (peer != null)
            peer.close();
        server.stop();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** Opens the screen the given one has just started. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webview_body);
    }

    private static String page(Activity activity) {
        return shadowOf(web(activity)).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** Calls a page's bridge method as the page's script does. */
    private static void js(Activity activity, String bridge, String method, String... args) throws Exception {
        Object target = shadowOf(web(activity)).getJavascriptInterface(bridge);
        Method m = target.getClass().getDeclaredMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        m.setAccessible(true);
        m.invoke(target, (Object[]) args);
    }

    /** The view of the dialog shown under that tag, once it is there. */
    private static View dialog(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void type(View dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private void joinWith(TournamentsActivity list, String password) throws Exception {
        js(list, "Tournaments", "joinTournament", "2");
        View dialog = dialog(list, "tournaments_password");
        type(dialog, R.id.tourn_password, password);
        dialog.findViewById(R.id.tourn_pass_ok).performClick();
    }

    /** The second client logs in over a plain socket. */
    private void peer(String login, String password) throws Exception {
        peer = new Socket("127.0.0.1", server.getPort());
        send(XmlMessages.login(login, password));
    }

    private void send(String frame) throws Exception {
        peer.getOutputStream().write(frame.getBytes("windows-1251"));
    }

    /** Reads what the server sends the second client until the pattern turns up; returns its match. */
    private Matcher await(String regex) {
        Matcher m = Pattern.compile(regex).matcher(peerRead);
        waitFor(() -> {
            for (InputStream in = peer.getInputStream(); in.available() > 0; )
                peerRead.append((char) in.read());
            return m.reset(peerRead).find();
        });
        return m;
    }

    @Test
    public void aPasswordJoinAddsTheUserToThePlayersAndAWrongPasswordIsRefused() throws Exception {
        OnlineTestSupport.logIn("anna", "queen7");
        TournamentsActivity list = open(TournamentsActivity.class, null);
        waitFor(() -> page(list).contains("Club Open"));

        joinWith(list, "guess");
        waitFor(() -> "Wrong tournament password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page(list).contains("joinTournament('2')"));

        joinWith(list, "club2026");
        waitFor(() -> page(list).contains("leaveTournament('2')"));
        js(list, "Tournaments", "requestTournamentTable", "2");
        TournTableActivity table = next(list, TournTableActivity.class);
        waitFor(() -> page(table).contains(">elena<"));
        assertTrue(page(table).contains(">anna<"));
    }

    @Test
    public void theTablePageShowsPlayersResultsAndScoresInTheTournamentsFormat() throws Exception {
        OnlineTestSupport.logIn("anna", "queen7");
        TournamentsActivity list = open(TournamentsActivity.class, null);
        waitFor(() -> page(list).contains("Winter Blitz"));
        js(list, "Tournaments", "requestTournamentTable", "1");
        TournTableActivity table = next(list, TournTableActivity.class);
        waitFor(() -> page(table).contains("dmitri"));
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

        js(teams, "Navigate", "customActionClick", "1");
        View create = dialog(teams, "teamlist_custom_create");
        type(create, R.id.new_team_name, "Moscow Mates");
        type(create, R.id.team_create_message, "{\\rtf1 Blitz team of {\\b Moscow}}");
        create.findViewById(R.id.create_team).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Moscow Mates"));

        js(teams, "Navigate", "refresh");
        waitFor(() -> page(teams).contains(teams.getString(R.string.team_captain_descr)));
        js(teams, "Teams", "launchActivity", "teamView");
        TeamViewActivity view = next(teams, TeamViewActivity.class);
        waitFor(() -> page(view).contains("Blitz team of Moscow"));

        peer("carl", "knight1");
        await("<owninfo");
        js(view, "Navigate", "customActionClick", "3");
        View offer = dialog(view, "teamview_offer");
        type(offer, R.id.username, "carl");
        offer.findViewById(R.id.team_offer_join).performClick();
        send("<team_demand_accept id=\"" + await("<team_demand_added id=\"(\\d+)\"").group(1) + "\"/>\0");
        await("carl joins Moscow Mates");

        js(view, "Navigate", "refresh");
        waitFor(() -> page(view).contains(">carl<"));
    }

    @Test
    public void aTeamChallengeAddedHereShowsInTheOtherTeamsList() throws Exception {
        OnlineTestSupport.logIn("anna", "queen7");
        TeamListActivity teams = open(TeamListActivity.class, null);
        waitFor(() -> page(teams).contains("challengeTeam('2')"));
        js(teams, "Teams", "launchActivity", "teamChallenges");
        TeamChallengesActivity challenges = next(teams, TeamChallengesActivity.class);
        waitFor(() -> page(challenges).contains("acceptChallenge('11')"));

        js(challenges, "Navigate", "customActionClick", "0");
        View add = dialog(challenges, "teamchallenges_custom");
        type(add, R.id.tc_accepter_name, "Riga Rooks");
        type(add, R.id.tc_cycles_count, "2");
        type(add, R.id.tc_board_count, "4");
        add.findViewById(R.id.tc_ok).performClick();
        waitFor(() -> page(challenges).contains("cancelChallenge("));

        peer("boris", "rook42");
        await("<owninfo");
        send("<team_get_seek_list/>\0");
        await("<team_show_seeks_list.*<team_seek [^>]*caller_team_id=\"1\" accepter_team_id=\"2\"[^>]*board_count=\"4\"");
    }

    @Test
    public void aMemberLeavesTheTeamFromItsPage() throws Exception {
        OnlineTestSupport.logIn("carl", "knight1");
        TeamListActivity teams = open(TeamListActivity.class, null);
        waitFor(() -> page(teams).contains("Riga Rooks"));
        js(teams, "Teams", "launchActivity", "teamView");
        TeamViewActivity view = next(teams, TeamViewActivity.class);
        waitFor(() -> page(view).contains("leaveTeam('')"));

        js(view, "Teams", "leaveTeam", "");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("You have left Kazan Knights"));
        js(view, "Navigate", "refresh");
        waitFor(() -> page(view).contains(">anna<") && !page(view).contains(">carl<"));
    }
}
