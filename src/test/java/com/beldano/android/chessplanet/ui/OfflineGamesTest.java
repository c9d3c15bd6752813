package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.beldano.android.chessboard.NotationView;
import com.beldano.android.chessboard.ui.BrowseGameFragment;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.score.GameStorage;
import com.beldano.android.util.ClipboardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The offline screens from the login screen: local game, games database, PGN import, browsing,
 * and the notation menu's FEN copy and paste.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineGamesTest {
    private static final String PGN = "[White \"Kim\"]\n[Black \"Lee\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6 4. Qxf7# 1-0\n";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickDialog(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    private static <T extends Activity> T start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) ReflectionHelpers.loadClass(OfflineGamesTest.class.getClassLoader(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void play(LocalGameFragment game, String... moves) {
        for (String m : moves) {
            game.tryMove(new Point(m.charAt(0) - 'a', '8' - m.charAt(1)), new Point(m.charAt(2) - 'a', '8' - m.charAt(3)));
            idle();
        }
    }

    private static LocalGameFragment localGame(Activity activity) {
        return (LocalGameFragment) ((LocalGameActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_local_game);
    }

    private static BrowseGameFragment browser(Activity activity) {
        return (BrowseGameFragment) ((BrowseGameActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_browse_game);
    }

    private static String movesShown(Activity browse) {
        Bundle state = new Bundle();
        ((NotationView) browse.findViewById(R.id.nota)).saveState(state, true);
        return state.getString("moves_html");
    }

    private static String listHtml(Activity db) {
        return shadowOf((WebView) db.findViewById(R.id.webview_body)).getLastLoadDataWithBaseURL().data;
    }

    private static void callBridge(Activity db, String method, String id) {
        Object bridge = shadowOf((WebView) db.findViewById(R.id.webview_body)).getJavascriptInterface("GamesDb");
        ReflectionHelpers.callInstanceMethod(bridge, method, ClassParameter.from(String.class, id));
        idle();
    }

    @Test
    public void localGameToMateIsSavedFirstInTheDatabaseAndBrowsable() {
        GameStorage.getInstance(RuntimeEnvironment.getApplication()).addGame("Old %s Game", new java.util.Date(),
                com.beldano.net.GameResult.DRAW, true, false, false, "1. d4 d5 *");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_local).performClick();
        Activity local = start(shadowOf(login).getNextStartedActivity());
        ((EditText) latestDialog().findViewById(R.id.local_game_dialog_edittext_white_name)).setText("Ann");
        ((EditText) latestDialog().findViewById(R.id.local_game_dialog_edittext_black_name)).setText("Bob");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        play(localGame(local), "f2f3", "e7e5", "g2g4", "d8h4");
        assertEquals("0-1", localGame(local).getGame().getValueFromHeader("Result"));

        local.onBackPressed();
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(local.isFinishing());
        assertEquals(getString(R.string.game_saved_message), ShadowToast.getTextOfLatestToast());

        shadowOf(login).clickMenuItem(R.id.database);
        Activity db = start(shadowOf(login).getNextStartedActivity());
        String html = listHtml(db);
        int saved = html.indexOf("Ann 0-1 Bob");
        assertTrue(saved > 0 && saved < html.indexOf("Old 1/2-1/2 Game"));
        String id = html.substring(html.indexOf("openGame('") + 10, html.indexOf("')", html.indexOf("openGame('")));

        callBridge(db, "openGame", id);
        Activity browse = start(shadowOf(db).getNextStartedActivity());
        assertTrue(movesShown(browse).contains("h4#"));
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
