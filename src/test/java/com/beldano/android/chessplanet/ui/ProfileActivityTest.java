/*
 * Drives the profile screen through Robolectric against a game server started fresh for each test.
 * Each test logs in, opens the profile through the dashboard page's JavaScript bridge, edits the
 * form or changes the password, and waits for the confirming toast. It then logs in again to check
 * that the server kept the change. The controller kept in open is shared by openProfile and
 * tearDown. Opening a second profile destroys the first, so only the last one opened is still
 * alive when tearDown runs.
 */
package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.R;
import com.beldano.stub.server.GameServer;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Own profile against the stand-in server: edit and save, change the password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private GameServer server;
    /**
     * Controller of the profile screen opened last. It is null until openProfile first runs, and
     * tearDown relies on it being set, which holds because every test opens a profile.
     */
    private ActivityController<ProfileActivity> open;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so a profile edit or password change made by one test cannot
        // affect another.
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // leaves the screen as the user would, so the fragment's shared client lets go of it
        open.pause().stop().destroy();
        server.stop();
    }

    private static EditText field(ProfileActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Opens the profile from the dashboard and waits until the server's profile fills the form. */
    private ProfileActivity openProfile(HTMLDashboardActivity dashboard) throws Exception {
        // Fetches the Java object that the dashboard's WebView exposes to its page under the name
        // Dashboard, which is the same object the page's script calls.
        Object bridge = shadowOf((WebView) dashboard.findViewById(R.id.dashboard_body)).getJavascriptInterface("Dashboard");
        // The bridge is known here only as an Object, so its launchActivity method is found by
        // reflection; setAccessible lets the invocation go through whatever the bridge class's
        // access level is.
        Method launch = bridge.getClass().getMethod("launchActivity", String.class);
        launch.setAccessible(true);
        // Makes the same call the page makes for its edit-profile entry; the dashboard answers by
        // starting an activity, which the next line waits for.
        launch.invoke(bridge, "edit_profile");
        // Peeking leaves the started intent queued, so the build below can still take it with
        // getNextStartedActivity.
        OnlineTestSupport.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // A second profile in one test would otherwise leave the earlier controller running with
        // no reference left for tearDown to destroy it.
        if (open != null)
            open.pause().stop().destroy();
        // Builds the profile from the exact intent the dashboard started, so it sees the same
        // extras as a real launch; setup takes it through create, start and resume.
        open = Robolectric.buildActivity(ProfileActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        // A fragment tagged profile_loading is present while the profile is fetched; its removal
        // is taken as the sign that the form holds the server's values, so nothing is read or
        // edited before then.
        OnlineTestSupport.waitFor(() -> open.get().getSupportFragmentManager().findFragmentByTag("profile_loading") == null);
        return open.get();
    }

    @Test
    public void anEditedProfileIsWhatTheServerReturnsAfterTheNextLogin() throws Exception {
        ProfileActivity profile = openProfile(OnlineTestSupport.logIn("anna", "queen7"));
        field(profile, R.id.profile_fragment_edittext_mid_name).setText("Maria");
        field(profile, R.id.profile_fragment_edittext_public_email).setText("anna@example.org");
        field(profile, R.id.profile_fragment_edittext_about).setText("Plays the Caro-Kann");
        // Submits the three edited fields; the toast carrying the profile_info_set text is the
        // signal that the save finished.
        profile.findViewById(R.id.profile_fragment_button_submit).performClick();
        OnlineTestSupport.waitFor(() -> profile.getString(R.string.profile_info_set).equals(ShadowToast.getTextOfLatestToast()));

        // A new login and a new screen, so the values checked below are loaded from the server
        // again rather than left over in the old form.
        ProfileActivity again = openProfile(OnlineTestSupport.logIn("anna", "queen7"));
        assertEquals("Maria", field(again, R.id.profile_fragment_edittext_mid_name).getText().toString());
        assertEquals("anna@example.org", field(again, R.id.profile_fragment_edittext_public_email).getText().toString());
        assertEquals("Plays the Caro-Kann", field(again, R.id.profile_fragment_edittext_about).getText().toString());
    }

    @Test
    public void aChangedPasswordLetsTheUserLogInWithTheNewOne() throws Exception {
        ProfileActivity profile = openProfile(OnlineTestSupport.logIn("boris", "rook42"));
        profile.findViewById(R.id.profile_fragment_button_change_password).performClick();
        // The password dialog is a plain Dialog rather than a tagged fragment, so it is found
        // through ShadowDialog.
        OnlineTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_change_old)).setText("rook42");
        ((EditText) dialog.findViewById(R.id.password_change_new)).setText("bishop9");
        ((EditText) dialog.findViewById(R.id.password_change_confirm)).setText("bishop9");
        // The new password and its confirmation are set to the same value before submitting;
        // success is reported only as a toast.
        dialog.findViewById(R.id.password_change_change).performClick();
        OnlineTestSupport.waitFor(() -> profile.getString(R.string.dialog_profile_password_success).equals(ShadowToast.getTextOfLatestToast()));

        // The login with the new password is the check itself; the test relies on logIn failing if
        // the server refuses that password.
        OnlineTestSupport.logIn("boris", "bishop9");
    }
}
