/*
 * Plays and analyses positions on the engine screen. open builds EngineActivity and gives its
 * ChessPanel a 400x400 surface by hand so that taps map to squares. tap and menu drive the board
 * and the options menu and then drain the main looper. waitFor polls the fragment's Game until the
 * engine's background work shows. Tests cover the engine's reply to a move, taking a move back
 * while the engine searches, switching sides, analysis of a set-up position and of a whole game,
 * mate display, and choosing a UCI engine. Every test must call open first, because tearDown uses
 * the fields that open sets.
 */
package com.beldano.android.chessplanet.ui;

import static com.beldano.android.chessplanet.OnlineTestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessboard.settings.BoardUtils;
import com.beldano.android.chessplanet.R;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Play and analysis on the engine screen, with the built-in engine (its stand-in hands the search
 * to Debian's stockfish) and with stockfish chosen as a UCI engine.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest {
	/**
	 * Set by open and released by tearDown.
	 */
	private ActivityController<EngineActivity> controller;
	private EngineActivity activity;
	private PlanetEngineFragment fragment;
	private ChessPanel panel;

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(EngineActivity.class, intent).setup();
		activity = controller.get();
		fragment = (PlanetEngineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_engine_game);
		panel = (ChessPanel) activity.findViewById(R.id.board_panel);
		// Robolectric creates no real surface, so the panel's surface callbacks are called by
		// hand. The 400x400 size gives 50-pixel squares, which tap relies on.
		panel.surfaceCreated(panel.getHolder());
		panel.surfaceChanged(panel.getHolder(), 0, 400, 400);
	}

	@After
	public void tearDown() {
		// The surface is destroyed before the activity, which mirrors the order on a device.
		panel.surfaceDestroyed(panel.getHolder());
		controller.pause().stop().destroy();
	}

	private Game game() {
		return fragment.getGame();
	}

	private void tap(String square) {
		long t = SystemClock.uptimeMillis();
		// Finds the pixel centre of a square. For "e2", x = 4*50+25 = 225 and y = ('8'-'2')*50+25
		// = 325. On an inverted board both coordinates are mirrored, giving 175 and 75.
		int x = (square.charAt(0) - 'a') * 50 + 25, y = ('8' - square.charAt(1)) * 50 + 25;
		if (fragment.isBoardInverted()) {
			x = 400 - x;
			y = 400 - y;
		}
		// A down and an up at the same point 50 ms apart make one tap.
		panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		panel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Drains the work the panel posted, so the move has reached the game before the method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * White's first move; the engine's reply is in the game (which refuses an illegal move) once
	 * White is to move again.
	 */
	private void playAndWaitForTheReply(String from, String to) throws Exception {
		tap(from);
		tap(to);
		// Two moves done with White to move again means the engine has replied with a move that
		// the game accepted.
		waitFor(() -> game().getLnDone() == 2 && game().getPlayer() == PlayerSide.white);
	}

	@Test
	public void theBuiltInEngineRepliesWithALegalMove() throws Exception {
		open(new Intent());
		playAndWaitForTheReply("e2", "e4");
		assertEquals("e2e4", game().getLnMove(0).toLongAlgebraic());
		// leaving a played game offers to save it
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// A game with moves in it offers the save dialog when the user leaves the screen.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("browsegame_save") != null);
	}

	@Test
	public void takeBackRemovesTheMoveAndTheReplyAndALateReplyIsDropped() throws Exception {
		open(new Intent());
		playAndWaitForTheReply("e2", "e4");
		menu(R.id.menu_take_back);
		assertTrue(game().isEmpty());
		// taken back while the engine still thinks: its reply finds its position gone
		tap("d2");
		tap("d4");
		menu(R.id.menu_take_back);
		// Reaches the engine's private worker through reflection; pending becoming null means the
		// late search result has been handled.
		Object worker = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "engine"), "worker");
		waitFor(() -> ReflectionHelpers.getField(worker, "pending") == null);
		// Runs the handling that was posted, so the assertions see its effect: the game stays
		// empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game().isEmpty());
		assertEquals(PlayerSide.white, game().getPlayer());
	}

	@Test
	public void afterSwitchingSidesTheEngineMovesForWhite() throws Exception {
		open(new Intent());
		// Switching sides inverts the board, and the engine, now playing White, moves first.
		menu(R.id.menu_engine_switch_sides);
		assertTrue(fragment.isBoardInverted());
		waitFor(() -> game().getLnDone() == 1 && game().getPlayer() == PlayerSide.black);
		assertEquals(PlayerSide.black, fragment.getPlayerColor());
	}

	@Test
	public void analysisOfASetUpPositionReportsABestMoveAndAScore() throws Exception {
		open(new Intent());
		menu(R.id.menu_engine_setup_position);
		DialogFragment setup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("position_setup");
		// Changes only the side to move on the starting position, which the FEN check confirms
		// with "b".
		setup.getView().findViewById(R.id.tool_player_change).performClick();
		setup.getView().findViewById(R.id.positionsetup_dialog_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b KQkq - 0 1", game().getFen());
		menu(R.id.menu_engine_mode);
		TextView state = (TextView) activity.findViewById(R.id.engine_state);
		// Expects a score with one decimal place, two spaces, then Black's first move written as
		// "1... ".
		waitFor(() -> state.getText().toString().matches("[+-]?\\d+\\.\\d  1\\.\\.\\. \\S+.*"));
	}

	@Test
	public void aMateForBlackIsShownFromWhitesSide() throws Exception {
		Game position = new Game();
		position.loadFen("r5k1/5ppp/8/8/8/8/5PPP/6K1 b - - 0 1");
		open(new Intent().putExtras(BoardUtils.createInvertedGameBundle(position.formPgn(), 0, false, false)));
		TextView state = (TextView) activity.findViewById(R.id.engine_state);
		// "#-1" is a mate for Black, shown with a negative sign on this inverted board.
		waitFor(() -> state.getText().toString().startsWith("#-1  1... Ra1#"));
	}

	@Test
	public void wholeGameAnalysisMarksTheMoveThatLetsAMateSlip() throws Exception {
		// White mates with Re8 but plays Rd1, and Black mates: both sides' mate scores count
		Game played = new Game();
		// Re8 would mate here, but White plays Rd1 and Black mates with Qxg2.
		played.loadFen("6k1/1q3ppp/8/8/8/7p/5PP1/4R1K1 w - - 0 1");
		played.addMove(new Move("e1d1"));
		played.addMove(new Move("b7g2"));
		open(new Intent().putExtras(BoardUtils.createAnalysisBundle(played.formPgn(), false)));
		// Whole-game analysis runs in the background, so the test waits until the annotation data
		// for move index 1 and type 2 contains "??".
		waitFor(() -> game().getAntDataType(1, (byte) 2).contains("??"));
		// the mate missed goes in as a variation
		assertTrue(game().formPgn().contains("( 1. Re8#"));
	}

	@Test
	public void stockfishChosenAsAUciEngineAnswers() throws Exception {
		open(new Intent());
		TextView black = (TextView) activity.findViewById(R.id.clock_black).findViewById(R.id.clock_player_name);
		// from the installed engines, then back to the built-in one
		menu(R.id.menu_engine_uci_install);
		// The list of installed engines is the most recent dialog shown.
		ListView engines = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		while (!engines.getAdapter().getItem(i).toString().equals("stockfish")) i++;
		engines.performItemClick(engines.getAdapter().getView(i, null, engines), i, i);
		// The engine plays Black, so its name appears on Black's clock.
		waitFor(() -> black.getText().toString().startsWith("Stockfish"));
		menu(R.id.menu_engine_uci_delete);
		// Deleting the UCI engine brings back the built-in engine's name.
		waitFor(() -> black.getText().toString().equals(activity.getString(R.string.engine_engine_name)));
		// a file picked in the file chooser: copied, made executable, started
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// The symlink makes the system engine binary appear in the chooser as "uci-engine".
		Files.createSymbolicLink(new File(storage, "uci-engine").toPath(), new File("/usr/games/stockfish").toPath());
		menu(R.id.menu_engine_uci_manual);
		AlertDialog chooser = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("choose_engine_manual")).getDialog();
		ListView files = (ListView) chooser.findViewById(R.id.file_chooser_folders);
		i = 0;
		while (!files.getAdapter().getItem(i).toString().equals("uci-engine")) i++;
		files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
		// Confirming copies the picked file, makes it executable and starts it.
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> black.getText().toString().startsWith("Stockfish"));
		// sides switched there and back: the engine's search for White is still running when
		// it is asked for Black's reply, and that reply must be the one played
		menu(R.id.menu_engine_switch_sides);
		// Switching twice leaves a search for White running when Black's reply is asked for; the
		// wait in playAndWaitForTheReply only passes if that reply is the move played.
		menu(R.id.menu_engine_switch_sides);
		playAndWaitForTheReply("e2", "e4");
	}
}
