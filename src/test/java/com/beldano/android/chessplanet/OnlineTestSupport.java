package com.beldano.android.chessplanet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
        Intent intent = new Intent(app, Connector.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Connector.class),
                Robolectric.setupService(Connector.class).onBind(intent));
        return server;
    }

    /** Opens LoginActivity, fills in login and password, clicks Login; returns the started dashboard. */
    public static HTMLDashboardActivity logIn(String login, String password) {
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
