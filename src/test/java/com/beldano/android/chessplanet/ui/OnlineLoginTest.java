package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.BaseActivity;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog waitForDialog(BaseActivity activity, String tag) {
        OnlineTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void logsInAndReachesTheDashboardWithTheUsersName() {
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");
        String title = dashboard.getSupportActionBar().getTitle().toString();
        assertTrue(title, title.startsWith("anna ("));
        // the stored credentials fill the form next time
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("anna", text(again, R.id.login_edittext_login));
        assertEquals("queen7", text(again, R.id.login_edittext_password));
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorAndOffersTheReminder() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_login)).setText("anna");
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText("wrong");
        login.findViewById(R.id.login_button_login).performClick();

        AlertDialog error = waitForDialog(login, "login_login_error");
        assertEquals(login.getString(R.string.connect_login_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog confirm = waitForDialog(login, "login_send_confirm");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OnlineTestSupport.waitFor(() -> login.getString(R.string.connect_login_password_success)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
