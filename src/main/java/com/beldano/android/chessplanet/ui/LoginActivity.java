/*
 * Login screen offering account login, guest logon, registration, the engine and local game
 * screens, and Google Play Games sign-in. Button clicks start the shared CoreAccess session
 * controller, which reports back through the LoginListener callbacks here: it maps error codes to
 * messages and opens the dashboard when the user's own info has loaded. Buttons inside dialogs
 * post a message (what 254, with an action code in arg1) to the static loginHandler, and
 * onResultReceived runs the action: reconnect, password reminder, resume or drop the last game,
 * and Games sign-in or sign-out. The handler is attached only between onResume and onPause. At
 * startup the screen offers to resume a local game that is still stored in the settings.
 */
package com.beldano.android.chessplanet.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.core.CoreAccess;
import com.beldano.android.chessplanet.games.GamesClient;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.base.BaseDialogFragment;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.c.model.GameSnapshot;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.Games;

/**
 * Login activity
 */
public class LoginActivity extends RestartingActivity implements GamesClient.ConnectionCallbacks,
        CoreAccess.LoginListener {
    /**
     * Static and shared; onResume attaches it with command -3 and onPause sends -3 through it.
     */
    protected static CoreClient coreClient = new CoreClient();
    protected static DeferredHandler loginHandler = new DeferredHandler();
    /**
     * The session taken from the application in onCreate; this activity registers itself as its
     * view, so the login callbacks arrive here.
     */
    private CoreAccess loginController;
    /**
     * Set after a registration error so that the next onLogonError is dropped once and only the
     * registration message is shown.
     */
    private boolean loginFailed = false;
    private EditText loginField = null;
    private EditText passwordField = null;
    private View progressView = null;
    private ViewGroup containerView = null;
    private SignInButton signInButton = null;
    private GamesClient googleSignIn;

    /**
     * Recursive, so one call enables or disables a whole layout; showProgress uses it to lock the
     * form while a request runs.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) view;
            for (int i = 0; i < v.getChildCount(); i++)
                setViewEnabled(v.getChildAt(i), enabled);
        }
    }

    /**
     * Sets the button for the current state. When connected it shows the sign-out label and posts
     * action 14; otherwise it shows the sign-in label and posts action 13. It is enabled again
     * each time it is called.
     */
    private void updateSignInButton(boolean connected) {
        String signInButtonText;

        signInButton.setEnabled(true);
        signInButton.setColorScheme(AppSettings.isNightMode(this) ? SignInButton.COLOR_DARK : SignInButton.COLOR_LIGHT);
        signInButtonText = connected ? getString(R.string.login_google_plus_sign_out) : getString(R.string.login_google_plus_sign_in);
        // Captured as final so the click listener posts the action for the state at the time of
        // this call.
        final int action = connected ? 14 : 13;

        // set the label on the button's text view
        for (int i = 0; i < signInButton.getChildCount(); ++i) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(signInButtonText);
                break;
            }
        }

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled after a click so it cannot post twice; the next updateSignInButton
                // call, on success, failure or sign-out, enables it again.
                v.setEnabled(false);
                Message.obtain(loginHandler, 254, action, 0).sendToTarget();
            }
        });
    }

    private String getVersionText() {
        return getString(R.string.login_version) + " " + AppHelper.getAppVersion(getContext());
    }

    private String getSavedLogin() {
        return AppSettings.getLogin(getContext());
    }

    private String getSavedPassword() {
        return AppSettings.getPassword(getContext());
    }

    /**
     * May be null; onLogonError checks for this before offering the password reminder.
     */
    private String getLoginName() {
        // login of the saved logon credentials
        return AppSettings.getLogonCredentials(this).key;

    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        DialogFragment dialog = null;

        // Error dialog driven by args: the Reconnect button is shown unless login_error_reconnect
        // is false and posts action 10; the forgotten-password button is shown only when
        // login_error_password is true and posts message 255 with the "login_send_confirm" tag.
        if ("login_login_error".equals(tag)) {
            dialog = new AlertDialogFragment()
                    .setTitle(getString(R.string.message_error))
                    .setMessage(args.getString("login_error_message"))
                    .setNegativeButton(getString(R.string.button_ok), null);

            if (args.getBoolean("login_error_reconnect", true))
                ((AlertDialogFragment) dialog).setPositiveButton(getString(R.string.connect_reconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message.obtain(loginHandler, 254, 10, 0).sendToTarget();
                        dialog.dismiss();
                    }
                });

            if (args.getBoolean("login_error_password", false))
                ((AlertDialogFragment) dialog).setNeutralButton(getString(R.string.connect_login_password_forgotten), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message.obtain(loginHandler, 255, "login_send_confirm").sendToTarget();
                    }
                });
            dialog.setCancelable(true);
        } else if ("login_send_confirm".equals(tag)) {
            // Confirmation that names the saved login; Send posts action 11, which calls loginAs
            // with that same login name.
            dialog = new AlertDialogFragment()
                    .setMessage(getString(R.string.connect_login_password_confirm, getLoginName()))
                    .setPositiveButton(getString(R.string.button_send), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Message.obtain(loginHandler, 254, 11, 0).sendToTarget();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_cancel), null);
        } else if ("login_welcome".equals(tag)) {
            // The 2 matches the bit that onCreate tests in the show-tutorial setting.
            dialog = WelcomeDialog.newInstance(2, getString(R.string.welcome_tutorial_login));
        } else if ("login_last_game".equals(tag)) {
            // Resume prompt: Yes posts action 12 with drop_last_game false. No and a cancel both
            // post drop_last_game true, so dismissing the prompt also discards the game.
            dialog = new AlertDialogFragment()
                    .setTitle(getString(R.string.message_warning))
                    .setMessage(getString(R.string.common_last_game))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("drop_last_game", false);
                            Message.obtain(loginHandler, 254, 12, 0, bundle).sendToTarget();
                            dialog.dismiss();
                        }
                    })
                    .setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("drop_last_game", true);
                            Message.obtain(loginHandler, 254, 12, 0, bundle).sendToTarget();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("drop_last_game", true);
                            Message.obtain(loginHandler, 254, 12, 0, bundle).sendToTarget();
                            dialog.dismiss();
                        }
                    });
            dialog.setCancelable(true);
        } else if ("login_net_options".equals(tag)) {
            dialog = new BaseDialogFragment();
        }
        // Returns null for any tag not listed here; no base implementation is asked.
        return dialog;
    }

    @Override
    public void onOwnInfoLoaded() {
        hideProgress();
        // The dashboard gets the session's logon data and own info, both read after loading has
        // finished.
        startActivity(AppHelper.createDashboardIntent(this, loginController.getLogonData(), loginController.getOwnInfo()));
    }

    /**
     * Maps codes 1 to 4 to messages; any other code hides the progress and shows nothing.
     */
    @Override
    public void onProgress(int error) {
        hideProgress();
        int err;
        switch (error) {
            case 1:
                err = R.string.connect_login_internal;
                break;
            case 2:
                err = R.string.connect_login_already_exists;
                break;
            case 3:
                err = R.string.connect_login_invalid_login;
                break;
            case 4:
                err = R.string.connect_login_ip_forbidden;
                break;
            default:
                err = 0;
                break;
        }
        if (err != 0) {
            // Set so that the onLogonError that may follow this failure is dropped and only this
            // message is shown; the login and password fields are also emptied.
            loginFailed = true;
            loginField.getText().clear();
            passwordField.getText().clear();
            Bundle args = new Bundle();
            args.putString("login_error_message", getString(err));
            // Reconnect is offered only for code 1 (internal error); for example, code 2 shows the
            // already-exists message with only an OK button.
            args.putBoolean("login_error_reconnect", error == 1);
            args.putBoolean("login_error_password", false);
            showDialogByTag("login_login_error", args);
        }
    }

    @Override
    public void onLogonError(int error) {
        // codes from 256 up are connection errors
        int err = 0;
        // Returns before hideProgress; onProgress has already hidden it in the case this guards.
        if (loginFailed) {
            loginFailed = false;
            return;
        }
        hideProgress();
        // Codes 256 to 259 are connection failures; any code not listed leaves err at 0, so the
        // progress is hidden but no dialog is shown.
        switch (error) {
            case 1:
            case 2:
                err = R.string.connect_login_error;
                break;
            case 3:
                err = R.string.connect_login_internal;
                break;
            case 4:
                err = R.string.connect_login_already_logged;
                break;
            case 7:
                err = R.string.connect_login_ip_forbidden;
                break;
            case 8:
                err = R.string.connect_login_too_often;
                break;
            case 256:
                err = R.string.connect_err_timeout;
                break;
            case 257:
                err = R.string.connect_err_socket;
                break;
            case 258:
                err = R.string.connect_err_network;
                break;
            case 259:
                err = R.string.connect_err_io;
                break;
        }
        if (err != 0) {
            Bundle args = new Bundle();
            args.putString("login_error_message", getString(err));
            // The password reminder needs a credential error (code 1 or 2) and a saved login name.
            // Reconnect is offered for every code except 8; for example, code 8 shows the
            // too-often message with OK only.
            args.putBoolean("login_error_password", (error == 2 || error == 1) && getLoginName() != null);
            args.putBoolean("login_error_reconnect", error != 8);
            showDialogByTag("login_login_error", args);
        }
    }

    @Override
    public void onSignInSucceeded() {
        // Turns on auto sign-in for the next start and unlocks an achievement through the Games
        // API.
        AppSettings.setPlusAutoSignIn(getContext(), true);
        Games.Achievements.unlock(googleSignIn.getApiClient(), getString(R.string.achievement_droider));
        updateSignInButton(true);
    }

    @Override
    public void onSignInFailed() {
        updateSignInButton(false);
    }

    @Override
    public void onRefresh() {
        Toast.makeText(getContext(), R.string.connect_login_password_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSignUpStarted() {
        AppSettings.setRegisterCredentials(this, new GameSnapshot());
    }

    @Override
    protected void onResultReceived(int requestCode, Bundle data) {
        switch (requestCode) {
            case 10:
                showProgress();
                loginController.autoLogon();
                break;
            case 11:
                loginController.loginAs(getLoginName());
                break;
            case 12:
                // The flag comes from the bundle built by the last-game dialog: true discards the
                // stored game and false opens it in the local game screen.
                if (data.getBoolean("drop_last_game"))
                    clearLastGame();
                else
                    resumeLastGame();
                break;
            case 13:
                // Marks the sign-in as user-requested before starting it; the result comes back
                // through onActivityResult and then onSignInSucceeded or onSignInFailed.
                googleSignIn.setSignInRequested(true);
                googleSignIn.signIn((Activity) this);
                break;
            case 14:
                // Signs out, turns off auto sign-in and resets the button to sign-in without
                // waiting for a callback.
                googleSignIn.signOut();
                AppSettings.setPlusAutoSignIn(getContext(), false);
                updateSignInButton(false);
                break;
        }
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        setViewEnabled(containerView, false);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        setViewEnabled(containerView, true);
    }

    /**
     * remove a game that is dangling at startup
     */
    protected void clearLastGame() {
        AppSettings.setLastGame(getContext(), "");
    }

    /**
     * resume a game that is dangling at startup
     */
    protected void resumeLastGame() {
        Intent resume = new Intent(getContext(), LocalGameActivity.class);
        // The launchgamebody extra is set so the local game screen opens the stored game.
        resume.putExtra("launchgamebody", true);
        startActivity(resume);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 1 is the registration screen. On RESULT_OK, the credentials it returns are
            // used to log in at once, and loginFailed is cleared so the login error is not
            // dropped.
            case 1:
                if (resultCode == RESULT_OK) {
                    // registered successfully
                    loginFailed = false;
                    GameSnapshot logonCredentials = (GameSnapshot) data.getExtras().getSerializable("logon_data");
                    loginController.login(logonCredentials);
                    showProgress();
                }
                break;
        }

        // google plus
        googleSignIn.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // controller
        loginController = getChessApplication().getSession();
        // Must run before any button can be pressed, because the listener callbacks depend on it.
        loginController.setView(this);

        // login
        loginField = (EditText) findViewById(R.id.login_edittext_login);
        // Fills in the saved login and password so the user can log in with one tap.
        loginField.setText(getSavedLogin());
        passwordField = (EditText) findViewById(R.id.login_edittext_password);
        passwordField.setText(getSavedPassword());

        progressView = findViewById(R.id.login_progress);
        containerView = (ViewGroup) findViewById(R.id.login_container);
        signInButton = (SignInButton) findViewById(R.id.login_button_signin);

        findViewById(R.id.login_button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // Sends the typed text as it is; errors come back through onProgress or
                // onLogonError.
                loginController.loginWith(loginField.getText().toString(), passwordField.getText().toString());
            }
        });

        findViewById(R.id.login_button_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // Guest logon uses the session's own start path and needs no field input.
                loginController.startLogon();
            }
        });

        findViewById(R.id.login_button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 matches the case in onActivityResult that logs in with the new
                // account.
                startActivityForResult(new Intent(getContext(), RegisterActivity.class), 1);
            }
        });

        // game engine
        findViewById(R.id.login_button_engine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, EngineActivity.class));
            }
        });

        // local game
        findViewById(R.id.login_button_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, LocalGameActivity.class));
            }
        });

        // The extra image is shown only on the device type the application checks for.
        if (getChessApplication().isMagicbookDevice())
            findViewById(R.id.login_image_gmini).setVisibility(View.VISIBLE);

        // version text
        TextView version = (TextView) findViewById(R.id.login_textview_version);
        version.setText(getVersionText());

        // google plus
        updateSignInButton(AppSettings.isPlusAutoSignIn(getContext()));

        googleSignIn = new GamesClient(this, 1);
        googleSignIn.setConnectionCallbacks((GamesClient.ConnectionCallbacks) this);

        // A non-empty stored game means a local game was left unsaved, so the resume prompt is
        // shown.
        if (!AppSettings.getLastGame(getContext()).equals(""))
            showDialogByTagNoArgs("login_last_game");

        // show welcome tutorial if needed
        if ((AppSettings.getShowTutorial(getContext()) & 2) != 0)
            showDialogByTagNoArgs("login_welcome");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared menu is inflated first, then this screen's items.
        getMenuInflater().inflate(R.menu.common, menu);

        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true unless neither AppHelper nor the base class handles the item.
        boolean bRC = true;

        switch (item.getItemId()) {
            case R.id.database:
                // The games database is started as a child of this screen through AppHelper.
                AppHelper.startChildActivity(this, LoginActivity.class, GamesDataBaseActivity.class);
                break;
            case R.id.import_pgn:
                startActivity(new Intent(this, ImportPgnActivity.class));
                break;
            default:
                if (!AppHelper.handleMenuItem(this, item.getItemId())) {
                    if (!super.onOptionsItemSelected(item))
                        bRC = false;
                }
                break;
        }
        return bRC;
    }

    @Override
    public void onPause() {
        // Sends -3 and detaches the handler before the base pause runs; onResume does the reverse
        // after the base resume.
        coreClient.sendCommandTo(getContext(), -3);
        loginHandler.detach();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        coreClient.attachAndSend(-3, this);
        loginHandler.attach(this);
    }
}
