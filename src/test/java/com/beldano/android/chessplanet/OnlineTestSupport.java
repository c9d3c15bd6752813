package com.beldano.android.chessplanet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.beldano.android.chessplanet.ui.HTMLDashboardActivity;
import com.beldano.android.chessplanet.ui.LoginActivity;
import com.beldano.net.XmlMessages;
import com.beldano.stub.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared harness for online tests: the stand-in server on a free port, the app's server setting
 * pointed at it, the host's part (binding Connector), a login through LoginActivity, a second
 * client on a plain socket and the pages' script bridges.
 */
public final class OnlineTestSupport {
    private static int port;

    private OnlineTestSupport() {
    }

    /** Starts the stand-in server, points the app at it and lets CoreConnection bind Connector. */
    public static GameServer startServer() throws Exception {
        GameServer server = new GameServer().start(0);
        port = server.getPort();
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        AppSettings.getPreferences(app).edit().putString("server_host", "127.0.0.1")
                .putInt("server_port", port).commit();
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
        long end = System.currentTimeMillis() + 30000;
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

    /** Calls a method of a page's script bridge with String arguments, as the page's script does. */
    public static void callBridge(View webView, String bridge, String method, String... args) throws Exception {
        Object target = shadowOf((WebView) webView).getJavascriptInterface(bridge);
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(target, (Object[]) args);
    }

    /** The same on the activity's page (its webview_body). */
    public static void callBridge(Activity activity, String bridge, String method, String... args) throws Exception {
        callBridge(activity.findViewById(R.id.webview_body), bridge, method, args);
    }

    /** What a page last loaded; "" before the first. */
    public static String page(View webView) {
        WebView body = (WebView) webView;
        return shadowOf(body).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(body).getLastLoadDataWithBaseURL().data;
    }

    /** The same for the activity's page (its webview_body). */
    public static String page(Activity activity) {
        return page(activity.findViewById(R.id.webview_body));
    }

    /** Another player on a plain socket, logged in to the stand-in server: NUL-ended frames out, frames in queued. */
    public static final class Peer {
        private final Socket socket = new Socket("127.0.0.1", port);
        private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

        public Peer(String login, String password) throws IOException {
            Thread reader = new Thread(() -> {
                try (InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    for (int b = in.read(); b != -1; b = in.read()) {
                        if (b != 0) {
                            frame.write(b);
                        } else {
                            frames.add(frame.toString("UTF-8"));
                            frame.reset();
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(XmlMessages.login(login, password));
        }

        /** Sends the frames as given, each ending in NUL. */
        public void send(String frames) throws IOException {
            socket.getOutputStream().write(frames.getBytes("windows-1251"));
            socket.getOutputStream().flush();
        }

        /**
         * Waits (the app runs meanwhile) for the next frame the regex is found in, dropping those before;
         * returns the first group, or the whole frame if the regex has none.
         */
        public String await(String regex) {
            Matcher m = Pattern.compile(regex).matcher("");
            String[] found = new String[1];
            waitFor(() -> {
                for (String f; (f = frames.poll()) != null; ) {
                    if (m.reset(f).find()) {
                        found[0] = m.groupCount() > 0 ? m.group(1) : f;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
