package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.ApplicationEx;
import com.beldano.android.chessplanet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsWithTheSavedLoginFilledIn() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        AppSettings.setLoginPassword(app, "alice", "secret7");

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("alice", ((EditText) activity.findViewById(R.id.login_edittext_login)).getText().toString());
        assertEquals("secret7", ((EditText) activity.findViewById(R.id.login_edittext_password)).getText().toString());
        for (int id : new int[] {R.id.login_button_login, R.id.login_button_guest, R.id.login_button_register,
                R.id.login_button_engine, R.id.login_button_local})
            assertTrue(activity.findViewById(id).getVisibility() == View.VISIBLE);
    }
}
