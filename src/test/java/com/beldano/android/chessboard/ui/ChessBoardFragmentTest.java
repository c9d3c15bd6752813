/*
 * Adds a ChessBoardFragment to a bare activity and calls its ChessPanel's surface callbacks by
 * hand with a 400 by 400 surface. Each test starts from a fresh panel and ends with
 * surfaceDestroyed. The tests load positions and draw the board into a bitmap to check pixels and
 * sprites. They also play moves with synthetic taps and pick a promotion piece from the dialog the
 * fragment shows.
 */
package com.beldano.android.chessboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.ListView;

import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.ChessBoard;
import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessboard.NamespaceAwareSaxParserFactory;
import com.beldano.android.resources.R;
import com.beldano.gamer.PlayerSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The board fragment on a 400 x 400 board (squares of 50 pixels, no border): its surface
 * callbacks are made by hand, since a surface exists only on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChessBoardFragmentTest {
	static {
		System.loadLibrary("Gamer");
		// Set in the static block so that every SAXParserFactory.newInstance call, made before any
		// image is parsed, returns the namespace-aware factory.
		System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSaxParserFactory.class.getName());
	}

	private AppCompatActivity activity;
	private ChessBoardFragment fragment;
	private ChessPanel panel;

	@Before
	public void setUp() {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
		activity = controller.setup().get();
		fragment = new ChessBoardFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		panel = (ChessPanel) fragment.getView().findViewById(R.id.board_panel);
		// Created first, then sized. The 400 by 400 size gives the 50-pixel squares that x and y
		// assume.
		panel.surfaceCreated(panel.getHolder());
		panel.surfaceChanged(panel.getHolder(), 0, 400, 400);
	}

	@After
	public void tearDown() {
		panel.surfaceDestroyed(panel.getHolder());
	}

	/**
	 * Pixel centre of a square's file. For example, e4 gives 4 * 50 + 25 = 225.
	 */
	private static int x(String square) {
		return (square.charAt(0) - 'a') * 50 + 25;
	}

	/**
	 * Pixel centre of a square's rank, counting from the top. For example, e4 gives ('8' - '4') *
	 * 50 + 25 = 225.
	 */
	private static int y(String square) {
		return ('8' - square.charAt(1)) * 50 + 25;
	}

	/**
	 * A press and a release at the same point, 50 ms apart. Idling the main looper then runs what
	 * the panel posted in response.
	 */
	private void tap(String square) {
		long t = SystemClock.uptimeMillis();
		panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(square), y(square), 0));
		panel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x(square), y(square), 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadedPositionIsDrawnOnItsSquares() {
		fragment.loadPosition("4k3/8/8/8/3P4/8/8/4K2r w - - 0 1", "", PlayerSide.white);
		// The board lives in a private field of the panel's drawing thread, hence the reflection.
		ChessBoard board = ReflectionHelpers.getField(ReflectionHelpers.getField(panel, "chessThread"), "board");
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		board.drawWithPieces(new Canvas(bitmap));
		// placeholder pieces: white ones filled with #FAFAFA, black ones with #212121
		assertEquals(0xFFFAFAFA, bitmap.getPixel(x("e1"), y("e1")));
		assertEquals(0xFFFAFAFA, bitmap.getPixel(x("d4"), y("d4")));
		assertEquals(0xFF212121, bitmap.getPixel(x("h1"), y("h1")));
		assertEquals(0xFF212121, bitmap.getPixel(x("e8"), y("e8")));
		// e4 is empty, so the square's own colour shows through.
		assertEquals(0xFFEEEED2, bitmap.getPixel(x("e4"), y("e4")));
		// the sprites: row 0 is the eighth rank
		assertEquals(6, board.findPieceAt(7, 4).getType());
		assertEquals(1, board.findPieceAt(4, 3).getType());
		assertEquals(20, board.findPieceAt(7, 7).getType());
		assertEquals(22, board.findPieceAt(0, 4).getType());
		// Row 4, column 4 is e4, which holds no piece.
		assertNull(board.findPieceAt(4, 4));
	}

	@Test
	public void twoTapsMakeALegalMoveAndRefuseAnIllegalOne() {
		// With a null FEN, e2 to e5 is refused and leaves no move recorded, while e2 to e4 is
		// recorded.
		fragment.loadPosition(null, "", PlayerSide.white);
		tap("e2");
		tap("e5");
		assertTrue(fragment.getGame().isEmpty());
		tap("e2");
		tap("e4");
		assertEquals("e2e4", fragment.getGame().getCurrentMove().toLongAlgebraic());
	}

	@Test
	public void promotionAsksForThePiece() {
		// With auto-promotion off, the move waits for the choice in the dialog and is not yet in
		// the game.
		BoardSettings.setAutoPromote(activity, false);
		fragment.loadPosition("4k3/P7/8/8/8/8/8/4K3 w - - 0 1", "", PlayerSide.white);
		tap("a7");
		tap("a8");
		assertTrue(fragment.getGame().isEmpty());
		ListView pieces = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// rows: always a queen, queen, rook, bishop, knight
		pieces.performItemClick(pieces.getAdapter().getView(2, null, pieces), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a7a8r", fragment.getGame().getCurrentMove().toLongAlgebraic());
	}
}
