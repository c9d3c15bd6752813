package com.beldano.android.chessplanet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.beldano.android.chessplanet.ui.HTMLDashboardActivity;
import com.beldano.android.chessplanet.ui.LoginActivity;
import com.beldano.stub.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Shared harness for online tests: the stand-in server on a free port, the app's server setting
 * pointed at it, the host's part (binding Connector), and a login through LoginActivity.
 */
public final class OnlineTestSupport {
    private OnlineTestSupport() {
    }

    /** Starts the stand-in server, points the app at it and lets CoreConnection bind Connector. */
    public static GameServer startServer() throws Exception {
        GameServer server = new GameServer().start(0);
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        AppSettings.getPreferences(app).edit().putString("server_host", "127.0.0.1")
                .putInt("server_port", server.getPort()).commit();
        provideConnector();
        return server;
    }

    /** The host's part: a Connector for CoreConnection to bind; a fresh one once the last was let go. */
    public static void provideConnector() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        if (shadowOf(app).getBoundServiceConnections().isEmpty())
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Connector.class),
                    Robolectric.setupService(Connector.class).onBind(new Intent(app, Connector.class)));
    }

    /** Opens LoginActivity, fills in login and password, clicks Login; returns the started dashboard. */
    public static HTMLDashboardActivity logIn(String login, String password) {
        provideConnector();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_edittext_login)).setText(login);
        ((EditText) activity.findViewById(R.id.login_edittext_password)).setText(password);
        activity.findViewById(R.id.login_button_login).performClick();
        return startNext(activity, HTMLDashboardActivity.class);
    }

    /** Waits for the activity to start one of the given class and builds it from that intent. */
    public static <T extends Activity> T startNext(final Activity from, Class<T> type) {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Waits for the activity to show the dialog fragment with the tag. */
    public static DialogFragment waitForDialog(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
