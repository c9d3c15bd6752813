/*
 * Checks logging in, registering and logging out against a game server that is started before each
 * test and stopped after it. Tests log in through OnlineTestSupport or the login screen's buttons.
 * They then wait for the dialog or the next started activity that the asynchronous connection
 * produces. The dashboard page is driven through its Dashboard JavaScript interface by reflection,
 * and each launch is checked by the class or action of the intent it starts. The registration test
 * hands the form's result back to the login screen, as the system would, to continue the flow.
 */
package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.BaseActivity;
import com.beldano.stub.server.GameServer;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds, including one that a test restarted.
        server.stop();
    }

    /**
     * Reads a text view's current text, used to check the login form's fields.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the dialog fragment with the given tag and returns its dialog as an AlertDialog.
     */
    private static AlertDialog waitForDialog(BaseActivity activity, String tag) {
        return (AlertDialog) OnlineTestSupport.waitForDialog(activity, tag).getDialog();
    }

    @Test
    public void logsInAndReachesTheDashboardWithTheUsersName() {
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");
        String title = dashboard.getSupportActionBar().getTitle().toString();
        // The title starts with the user's login, followed by the rating in brackets and the ping.
        assertTrue(title, title.startsWith("anna (1990), ping "));
        // the toasts and the close-down take this app's own broadcasts only
        Set<String> ownOnly = new HashSet<>();
        // Collects the actions of every receiver registered with the RECEIVER_NOT_EXPORTED flag.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if ((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0) w.intentFilter.actionsIterator().forEachRemaining(ownOnly::add);
        assertTrue(ownOnly.toString(), ownOnly.containsAll(Arrays.asList("action_broadcast", "cast_core_stopped")));
        // the stored credentials fill the form next time
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh login screen is filled with the login and password stored by the successful
        // login.
        assertEquals("anna", text(again, R.id.login_edittext_login));
        assertEquals("queen7", text(again, R.id.login_edittext_password));
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorAndOffersTheReminder() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_login)).setText("anna");
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText("wrong");
        login.findViewById(R.id.login_button_login).performClick();

        // A wrong password shows the login error dialog, and no screen is started.
        AlertDialog error = waitForDialog(login, "login_login_error");
        assertEquals(login.getString(R.string.connect_login_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The neutral button offers to send a password reminder. A second dialog confirms it, and
        // success shows as a toast.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog confirm = waitForDialog(login, "login_send_confirm");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OnlineTestSupport.waitFor(() -> login.getString(R.string.connect_login_password_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // then the right password logs in
        ((EditText) login.findViewById(R.id.login_edittext_login)).setText("anna");
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText("queen7");
        login.findViewById(R.id.login_button_login).performClick();
        OnlineTestSupport.startNext(login, HTMLDashboardActivity.class);
    }

    private static void callPage(HTMLDashboardActivity dashboard, String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) dashboard.findViewById(R.id.dashboard_body)).getJavascriptInterface("Dashboard");
        // Looks up the method with either no parameters or one String parameter, the only two
        // shapes used here.
        Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // setAccessible lets the call go through even if the bridge class is not public.
        m.setAccessible(true);
        // The cast passes the strings as the method's own arguments, one per parameter.
        m.invoke(bridge, (Object[]) args);
    }

    private static String nextStarted(Activity activity) {
        OnlineTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their short class name and other intents give their action, such
        // as the help screen's ACTION_VIEW.
        return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
    }

    @Test
    public void dashboardShowsTheGridAndRatingsAndOpensEachScreen() throws Exception {
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");
        WebView page = dashboard.findViewById(R.id.dashboard_body);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        for (String icon : new String[] {"challenge_room", "tournaments", "my_games", "friends", "teams",
                "online_players", "database", "all_games", "profile", "help"}) {
            // Each dashboard tile must point at a PNG under icons in the assets.
            Matcher m = Pattern.compile("src=\"file:///android_asset/(icons/\\w+/" + icon + ".png)\"").matcher(html);
            assertTrue(icon, m.find());
            // Opening the asset throws if the file the page names does not exist.
            dashboard.getAssets().open(m.group(1)).close();
        }
        // The page must show the rating label and wire up a refresh call.
        assertTrue(html.contains(dashboard.getString(R.string.player_rating)) && html.contains("window.Dashboard.refresh()"));

        // Pairs each launchActivity key with the screen or action it must start.
        String[][] screens = {{"challenge", ".ui.ChallengesActivity"}, {"tournaments", ".ui.TournamentsActivity"},
                {"games", ".ui.GamesActivity"}, {"friends", ".ui.FriendsActivity"}, {"teams", ".ui.TeamListActivity"},
                {"players", ".ui.OnlinePlayersActivity"}, {"database", ".ui.GamesDataBaseActivity"},
                {"active_games", ".ui.CurrentGamesActivity"}, {"edit_profile", ".ui.ProfileActivity"},
                {"help", Intent.ACTION_VIEW}};
        for (String[] screen : screens) {
            callPage(dashboard, "launchActivity", screen[0]);
            assertEquals(screen[0], screen[1], nextStarted(dashboard));
        }
        callPage(dashboard, "launchChat");
        assertEquals(".ui.ChatActivity", nextStarted(dashboard));

        // Refresh asks for the own profile again and rebuilds the page; the loading dialog goes
        page.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        callPage(dashboard, "refresh");
        OnlineTestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("fullBlitz"));
        // By the time the new page is loaded, the loading dialog has been removed.
        assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("dashboard_loading"));
    }

    @Test
    public void guestLogsInAndIsKeptFromMembersScreens() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_guest).performClick();
        HTMLDashboardActivity dashboard = OnlineTestSupport.startNext(login, HTMLDashboardActivity.class);
        String title = dashboard.getSupportActionBar().getTitle().toString();
        assertTrue(title, title.startsWith("guest"));

        callPage(dashboard, "launchActivity", "friends");
        // A guest asking for a members' screen gets the dashboard_guest dialog instead of the
        // screen.
        waitForDialog(dashboard, "dashboard_guest");
        assertNull(shadowOf(dashboard).peekNextStartedActivity());
    }

    private static RegisterActivity openRegisterForm(LoginActivity login) {
        login.findViewById(R.id.login_button_register).performClick();
        // peek leaves the register intent queued, so that submit can take it and pair it with the
        // form's result.
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).peekNextStartedActivity()).setup().get();
    }

    private static void submit(LoginActivity login, RegisterActivity form) {
        form.findViewById(R.id.register_button).performClick();
        // A form that passes its checks finishes at once.
        assertTrue(form.isFinishing());
        // Returns the form's result intent to the login screen as RESULT_OK for the intent that
        // started the form.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    @Test
    public void registersANewAccountThenLogsInWithIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity form = openRegisterForm(login);
        ((EditText) form.findViewById(R.id.register_activity_login)).setText("boris");
        ((EditText) form.findViewById(R.id.register_activity_password)).setText("abc");
        ((EditText) form.findViewById(R.id.register_activity_password_confirm)).setText("abc");
        ((EditText) form.findViewById(R.id.register_activity_email)).setText("zoe@example.org");
        form.findViewById(R.id.register_button).performClick();
        // A three-letter password fails the form's own check, so the form stays open and shows the
        // length error for a minimum of 6.
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.field_error_password_too_short, 6),
                ((TextInputLayout) form.findViewById(R.id.register_activity_password_layout)).getError().toString());

        // a taken login: the server's refusal is shown, and the next try goes through
        ((EditText) form.findViewById(R.id.register_activity_password)).setText("secret9");
        ((EditText) form.findViewById(R.id.register_activity_password_confirm)).setText("secret9");
        // The login is already known to the server, so the server's refusal comes back to the
        // login screen.
        submit(login, form);
        AlertDialog refusal = waitForDialog(login, "login_login_error");
        assertEquals(login.getString(R.string.connect_login_already_exists),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.dismiss();

        // The second try with a login not yet taken opens the dashboard as the new user.
        form = openRegisterForm(login);
        ((EditText) form.findViewById(R.id.register_activity_login)).setText("zoe");
        submit(login, form);
        HTMLDashboardActivity dashboard = OnlineTestSupport.startNext(login, HTMLDashboardActivity.class);
        assertTrue(dashboard.getSupportActionBar().getTitle().toString().startsWith("zoe ("));

        // Force close returns to the login screen.
        shadowOf(dashboard).clickMenuItem(R.id.force_close);
        assertEquals(".ui.LoginActivity", nextStarted(dashboard));
        // The password chosen at registration logs the new account in again.
        dashboard = OnlineTestSupport.logIn("zoe", "secret9");
        assertTrue(dashboard.getSupportActionBar().getTitle().toString().startsWith("zoe ("));
    }

    @Test
    public void registerFormChecksRequiredFieldsConfirmationAndEmail() {
        // Started without an intent, the form is checked on its own, with no login screen behind
        // it.
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.register_activity_password)).setText("secret9");
        ((EditText) form.findViewById(R.id.register_activity_password_confirm)).setText("secret8");
        ((EditText) form.findViewById(R.id.register_activity_email)).setText("zoe@example");
        form.findViewById(R.id.register_button).performClick();
        assertFalse(form.isFinishing());
        // Each field layout paired with the error it must show: a missing login, a mismatched
        // confirmation, and an email with no dot after the at sign.
        int[][] errors = {{R.id.register_activity_login_layout, R.string.field_error_required},
                {R.id.register_activity_password_confirm_layout, R.string.field_error_invalid_password_confirm},
                {R.id.register_activity_email_layout, R.string.field_error_invalid_email}};
        for (int[] e : errors)
            assertEquals(form.getString(e[1]), ((TextInputLayout) form.findViewById(e[0])).getError().toString());
        // The password secret9 passes the length check, so its layout shows no error.
        assertNull(((TextInputLayout) form.findViewById(R.id.register_activity_password_layout)).getError());
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("boris", "rook42");
        // Logging out through the menu finishes the dashboard.
        shadowOf(dashboard).clickMenuItem(R.id.logout);
        OnlineTestSupport.waitFor(dashboard::isFinishing);

        HTMLDashboardActivity again = OnlineTestSupport.logIn("boris", "rook42");
        // The first back press only shows a toast; the second logs out and finishes the screen.
        again.onBackPressed();
        assertEquals(again.getString(R.string.common_back_logout), ShadowToast.getTextOfLatestToast());
        again.onBackPressed();
        OnlineTestSupport.waitFor(again::isFinishing);
    }

    @Test
    public void aDroppedConnectionLogsInAgain() throws Exception {
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");
        // The port is kept so that the new server listens where the app reconnects.
        int port = server.getPort();
        server.stop();
        server = null;
        // the closed port may take a moment to come free
        for (int tries = 0; server == null; tries++) {
            try {
                server = new GameServer().start(port);
            } catch (BindException e) {
                if (tries == 100)
                    throw e;
                Thread.sleep(20);
            }
        }
        // Losing the connection finishes the dashboard, and a new dashboard starts once the app
        // has logged in again.
        OnlineTestSupport.waitFor(dashboard::isFinishing);
        HTMLDashboardActivity again = OnlineTestSupport.startNext(dashboard, HTMLDashboardActivity.class);
        assertTrue(again.getSupportActionBar().getTitle().toString().startsWith("anna ("));
    }
}
