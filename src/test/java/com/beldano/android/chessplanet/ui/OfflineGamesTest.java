/*
 * Runs the offline screens reached from the login screen under Robolectric, driving each one
 * through clicks, menu items and the web pages' JavaScript bridge. Helpers start the activity
 * named by an intent, drain the main looper after each action, and click buttons on the latest
 * AlertDialog. Other helpers read back what the screens show: the notation HTML, the games list
 * HTML and the board. The games store is shared across the steps of a test, because a game saved
 * from a local or imported game is then looked for in the list or loaded from storage. Each step
 * therefore depends on the one before it.
 */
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
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.EditText;

import com.beldano.android.chessboard.ChessBoard;
import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessboard.NotationView;
import com.beldano.android.chessboard.ui.BrowseGameFragment;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.score.GameRecord;
import com.beldano.android.score.GameStorage;
import com.beldano.android.util.ClipboardUtils;
import com.beldano.net.GameResult;

import java.util.Date;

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
    /**
     * A four-move game that ends in mate with a 1-0 result, used by the import and FEN tests;
     * stepping back one ply from its end gives the position before Qxf7#.
     */
    private static final String PGN = "[White \"Kim\"]\n[Black \"Lee\"]\n[Result \"1-0\"]\n\n1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6 4. Qxf7# 1-0\n";

    /**
     * Runs the tasks posted to the main looper, so that dialogs, toasts and started activities
     * exist before the next step looks for them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Throws ClassCastException if the latest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickDialog(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /**
     * The intent must name an explicit component. Its class is loaded by name, and the activity is
     * taken through setup (created, started and resumed) before the looper is drained.
     */
    private static <T extends Activity> T start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) ReflectionHelpers.loadClass(OfflineGamesTest.class.getClassLoader(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void play(LocalGameFragment game, String... moves) {
        for (String m : moves) {
            // Each move is four characters: the file and rank of the origin, then of the target.
            // The file gives x counted from a, and the rank gives y counted down from rank 8, so
            // f2f3 becomes (5, 6) to (5, 5).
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
        // Saving the notation view's state into a fresh bundle yields its rendered move list under
        // moves_html without drawing anything.
        Bundle state = new Bundle();
        ((NotationView) browse.findViewById(R.id.nota)).saveState(state, true);
        return state.getString("moves_html");
    }

    private static String listHtml(Activity db) {
        // The list page is the last HTML loaded into the web view, so it reflects the latest
        // reload.
        return shadowOf((WebView) db.findViewById(R.id.webview_body)).getLastLoadDataWithBaseURL().data;
    }

    private static void callBridge(Activity db, String method, String id) {
        // Calls the method that the page's JavaScript would reach on its GamesDb interface with a
        // single String argument, then drains the looper for whatever the call starts.
        Object bridge = shadowOf((WebView) db.findViewById(R.id.webview_body)).getJavascriptInterface("GamesDb");
        ReflectionHelpers.callInstanceMethod(bridge, method, ClassParameter.from(String.class, id));
        idle();
    }

    @Test
    public void localGameToMateIsSavedFirstInTheDatabaseAndBrowsable() {
        // An older stored draw; when the game is listed, the %s in its name is filled with the
        // result, giving Old 1/2-1/2 Game below.
        GameStorage.getInstance(RuntimeEnvironment.getApplication()).addGame("Old %s Game", new Date(),
                GameResult.DRAW, true, false, false, "1. d4 d5 *");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_local).performClick();
        Activity local = start(shadowOf(login).getNextStartedActivity());
        ((EditText) latestDialog().findViewById(R.id.local_game_dialog_edittext_white_name)).setText("Ann");
        ((EditText) latestDialog().findViewById(R.id.local_game_dialog_edittext_black_name)).setText("Bob");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Fool's mate, ending with black's queen on h4, so the header result is 0-1.
        play(localGame(local), "f2f3", "e7e5", "g2g4", "d8h4");
        assertEquals("0-1", localGame(local).getGame().getValueFromHeader("Result"));

        // Leaving the screen asks whether to save; the positive button saves the game and closes
        // the screen.
        local.onBackPressed();
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(local.isFinishing());
        assertEquals(getString(R.string.game_saved_message), ShadowToast.getTextOfLatestToast());

        shadowOf(login).clickMenuItem(R.id.database);
        Activity db = start(shadowOf(login).getNextStartedActivity());
        String html = listHtml(db);
        int saved = html.indexOf("Ann 0-1 Bob");
        // The new game must be found (indexOf gives -1 if it is not) and must appear before the
        // older one, which shows the newest game is listed first.
        assertTrue(saved > 0 && saved < html.indexOf("Old 1/2-1/2 Game"));
        // The id is the text between openGame(' and the next '); the ten characters of openGame('
        // are skipped.
        String id = html.substring(html.indexOf("openGame('") + 10, html.indexOf("')", html.indexOf("openGame('")));

        callBridge(db, "openGame", id);
        Activity browse = start(shadowOf(db).getNextStartedActivity());
        assertTrue(movesShown(browse).contains("h4#"));
    }

    @Test
    public void anUnsavedLocalGameIsOfferedAtLoginAndResumed() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_local).performClick();
        ActivityController<LocalGameActivity> cancelled = Robolectric.buildActivity(LocalGameActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        idle();
        // Cancelling the setup dialog closes the screen without any game.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.get().isFinishing());
        // The controller is taken through pause, stop and destroy so that the last-game check
        // below comes after the whole lifecycle.
        cancelled.pause().stop().destroy();
        // a game never set up is not offered later
        assertEquals("", AppSettings.getLastGame(login));

        login.findViewById(R.id.login_button_local).performClick();
        ActivityController<LocalGameActivity> local = Robolectric.buildActivity(LocalGameActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        play(localGame(local.get()), "e2e4", "c7c5");
        // Destroying a screen with a game in progress leaves that game to be offered at the next
        // login, in the dialog tagged login_last_game.
        local.pause().stop().destroy();

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        DialogFragment offer = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("login_last_game");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Activity resumed = start(shadowOf(again).getNextStartedActivity());
        // The resumed game still starts with the two plies played before.
        assertTrue(localGame(resumed).getGame().formPgnMoves().startsWith("1. e4 c5"));
    }

    @Test
    public void importedPgnIsBrowsedAndSavedAndBadPgnFails() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.import_pgn);
        Activity importer = start(shadowOf(login).getNextStartedActivity());
        ((EditText) importer.findViewById(R.id.importpgn_text)).setText(PGN);
        importer.findViewById(R.id.importpgn_button).performClick();
        // The importer starts the browse screen for a result, so that intent is kept in order to
        // return the result to it later.
        Intent request = shadowOf(importer).getNextStartedActivityForResult().intent;
        Activity browse = start(request);
        assertTrue(movesShown(browse).contains("f7#"));
        browse.onBackPressed();
        idle();
        // Saving from the browse screen stores the game and finishes the screen with result code
        // 1003.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(browse.isFinishing());
        assertEquals(1003, shadowOf(browse).getResultCode());
        SparseArray<GameRecord> newest = new SparseArray<>();
        // The newest stored game is at key 0, and its name keeps the %s template between the
        // players' names.
        GameStorage.getInstance(RuntimeEnvironment.getApplication()).loadGames(newest, 0, 0);
        assertEquals("Kim %s Lee", newest.get(0).getGameName());
        assertTrue(newest.get(0).getPgn().contains("Qxf7#"));
        // Handing result 1003 back to the importer makes it finish as well.
        shadowOf(importer).receiveResult(request, 1003, null);
        assertTrue(importer.isFinishing());

        // A copy of the import intent with an illegal king move in place of the PGN. The browse
        // screen sets result code 1002 at once and shows a dialog whose neutral button closes it.
        Intent bad = new Intent(request).putExtra(Intent.EXTRA_TEXT, "1. e4 e5 2. Ke3 *");
        Activity failed = start(bad);
        assertEquals(1002, shadowOf(failed).getResultCode());
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void deletingAStoredGameRemovesItFromTheList() {
        GameStorage storage = GameStorage.getInstance(RuntimeEnvironment.getApplication());
        // Returns the stored game's id, which the page's deleteGame call takes as a string.
        long keep = storage.addGame("Keep %s Me", new Date(), GameResult.WHITEWINS, true, true, false, "1. e4 1-0");
        long drop = storage.addGame("Drop %s Me", new Date(), GameResult.BLACKWINS, true, true, false, "1. d4 0-1");
        Activity db = start(new Intent(RuntimeEnvironment.getApplication(), GamesDataBaseActivity.class));
        assertTrue(listHtml(db).contains("Drop 0-1 Me"));
        callBridge(db, "deleteGame", String.valueOf(drop));
        // Deleting needs a confirmation, and the list is reloaded after it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(listHtml(db).contains("Drop 0-1 Me"));
        assertTrue(listHtml(db).contains("Keep 1-0 Me"));
    }

    @Test
    public void copiedFenIsPastedBackAsTheSamePosition() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseGameActivity.class)
                .setAction("beldano.intent.importpgn").putExtra(Intent.EXTRA_TEXT, PGN);
        // The action, together with EXTRA_TEXT, makes the browse screen load the PGN.
        BrowseGameFragment source = browser(start(intent));
        source.goToPrevMove();
        String fen = source.getGame().getFen();
        // Exporting copies the FEN of the shown position to the clipboard.
        source.onContextItemSelected(new RoboMenuItem(R.id.nota_popup_export_fen));
        assertEquals(fen, ClipboardUtils.getPrimaryText(RuntimeEnvironment.getApplication()));
        // shared, a FEN goes out as plain text, not as a PGN game
        source.onContextItemSelected(new RoboMenuItem(R.id.nota_popup_share_fen));
        // The share is wrapped in a chooser, so the actual share intent is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(source.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(fen, share.getStringExtra(Intent.EXTRA_TEXT));

        // An empty browse screen to paste the FEN into.
        Activity blank = start(new Intent(RuntimeEnvironment.getApplication(), BrowseGameActivity.class));
        BrowseGameFragment target = browser(blank);
        ChessPanel panel = (ChessPanel) blank.findViewById(R.id.board_panel);
        // The panel's surface callbacks are called by hand so that its drawing thread holds a
        // board to inspect. The finally block destroys the surface even when an assertion fails.
        panel.surfaceCreated(panel.getHolder());
        panel.surfaceChanged(panel.getHolder(), 0, 400, 400);
        try {
            // Importing reads the FEN from the clipboard filled above.
            target.onContextItemSelected(new RoboMenuItem(R.id.nota_popup_import_fen));
            idle();
            assertEquals(fen, target.getGame().getFen());
            // The board is read by reflection from the panel's chessThread field.
            ChessBoard board = ReflectionHelpers.getField(ReflectionHelpers.getField(panel, "chessThread"), "board");
            // the white queen stands on h5 (row 3, column 7), Black's f7 pawn is still there
            assertEquals(5, board.findPieceAt(3, 7).getType());
        } finally {
            panel.surfaceDestroyed(panel.getHolder());
        }
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
