/*
 * Collects login, password, confirmation and email, and validates them when the register button or
 * the email field's IME action fires, marking each failure on its TextInputLayout. A valid form
 * becomes a GameSnapshot with the login as key, the password as value and the email as note. The
 * snapshot is saved through AppSettings and returned as the "logon_data" extra with RESULT_OK
 * before the activity finishes. The same stored snapshot prefills the form in onCreate, so the
 * entries from an earlier attempt reappear.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.c.model.GameSnapshot;

import java.util.regex.Pattern;

/**
 * Registration activity that allows users to fill out the registration form.
 */
public class RegisterActivity extends RestartingActivity {

    private TextInputLayout loginLayout, passwordLayout, passwordConfirmLayout, emailLayout;
    private EditText loginEdit, passwordEdit, passwordConfirmEdit, emailEdit;
    private Pattern emailPattern = Pattern.compile("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    /**
     * hasError and firstErrorView hold per-attempt state. attemptRegister resets them, and only
     * showError sets them.
     */
    private boolean hasError = false;
    private View firstErrorView = null;

    private void attemptRegister() {
        // Earlier errors are cleared first, so only this attempt's failures are shown.
        clearError(loginLayout);
        clearError(passwordLayout);
        clearError(passwordConfirmLayout);
        clearError(emailLayout);

        String login = loginEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String passwordConfirm = passwordConfirmEdit.getText().toString();
        String email = emailEdit.getText().toString();

        hasError = false;
        firstErrorView = null;

        if (TextUtils.isEmpty(email)) {
            showError(emailLayout, getString(R.string.field_error_required));
        } else if (!isEmailValid(email)) {
            showError(emailLayout, getString(R.string.field_error_invalid_email));
        }

        // The mismatch check is independent of the emptiness check, so an empty password with a
        // non-empty confirmation flags both fields.
        if (!password.equals(passwordConfirm)) {
            showError(passwordConfirmLayout, getString(R.string.field_error_invalid_password_confirm));
        }

        if (TextUtils.isEmpty(password)) {
            showError(passwordLayout, getString(R.string.field_error_required));
        } else if (!isPasswordLongEnough(password)) {
            // The 6 in the message matches the minimum length enforced by isPasswordLongEnough.
            showError(passwordLayout, getString(R.string.field_error_password_too_short, 6));
        }

        // Any non-empty login passes, including one made only of spaces.
        if (!isFilled(login)) {
            showError(loginLayout, getString(R.string.field_error_required));
        }

        if (hasError) {
            // showError overwrites firstErrorView each time, so focus goes to the last failure in
            // check order. Login wins if it failed, then password, then confirmation, then email.
            firstErrorView.requestFocus();
        } else {
            Intent data = new Intent();
            // We keep credentials as a serializable object GameSnapshot
            GameSnapshot gameSnapshot = new GameSnapshot(login, password, email, -1);
            data.putExtra("logon_data", gameSnapshot);

            // Saved before finishing, so the next opening of this form is prefilled with these
            // values.
            AppSettings.setRegisterCredentials(this, gameSnapshot);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private void clearError(TextInputLayout layout) {
        layout.setError(null);
        layout.setErrorEnabled(false);
    }

    private void showError(TextInputLayout layout, String message) {
        layout.setError(message);
        layout.requestFocus();
        firstErrorView = layout;
        hasError = true;
    }

    private boolean isFilled(String input) {
        return (input.length() > 0);
    }

    private boolean isPasswordLongEnough(String input) {
        return (input.length() >= 6);
    }

    private boolean isEmailValid(String input) {
        return emailPattern.matcher(input).matches();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        getSupportActionBar().setTitle(R.string.title_register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loginLayout = (TextInputLayout) findViewById(R.id.register_activity_login_layout);
        passwordLayout = (TextInputLayout) findViewById(R.id.register_activity_password_layout);
        passwordConfirmLayout = (TextInputLayout) findViewById(R.id.register_activity_password_confirm_layout);
        emailLayout = (TextInputLayout) findViewById(R.id.register_activity_email_layout);

        loginEdit = (EditText) findViewById(R.id.register_activity_login);
        passwordEdit = (EditText) findViewById(R.id.register_activity_password);
        passwordConfirmEdit = (EditText) findViewById(R.id.register_activity_password_confirm);
        emailEdit = (EditText) findViewById(R.id.register_activity_email);

        emailEdit.setImeActionLabel(getString(R.string.button_register), R.id.ime_register);
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == R.id.ime_register) {
                    attemptRegister();
                    return true;
                } else {
                    return false;
                }
            }
        });

        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        GameSnapshot gameSnapshot = AppSettings.getRegisterCredentials(this);
        loginEdit.setText(gameSnapshot.key);
        passwordEdit.setText(gameSnapshot.value);
        // The confirmation gets the stored password too, so a restored form passes the match
        // check.
        passwordConfirmEdit.setText(gameSnapshot.value);
        emailEdit.setText(gameSnapshot.note);
    }

}
