/*
 * Inflates a PositionEditor into a ViewStub inside a bare activity. It then drives the editor with
 * tool-view clicks and simulated board taps, checking after each step the FEN the editor reports
 * through its callback. At the end, Game.loadFenWithKings accepts the position with both kings and
 * refuses the emptied board.
 */
package com.beldano.android.chessboard.positionsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.PieceOnSquare;
import com.beldano.android.resources.R;
import com.beldano.gamer.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The position setup editor driven by its tool views and by taps as the board reports them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PositionEditorTest {
	static {
		// Loads the native library once, before any test in the class runs.
		System.loadLibrary("Gamer");
	}

	/**
	 * The last FEN the editor handed to its callback, set by the lambda passed to its constructor.
	 */
	private String fen;
	private View tools;
	private PositionEditor editor;

	private void click(int toolId) {
		tools.findViewById(toolId).performClick();
	}

	/** A tap on a square: the board asks about the square touched, then about the release. */
	private void tap(String square) {
		// Board coordinates with row 0 as the eighth rank. For example, d1 gives (3, 7): 'd' - 'a'
		// = 3 and '8' - '1' = 7.
		Point screen = new Point(square.charAt(0) - 'a', '8' - square.charAt(1));
		// The board's order for a tap: the square touched first, then the release. Each call gets
		// its own Point copy.
		editor.getSquareInfo(new DragMove(null, null, new Point(screen)));
		editor.getMoveInfo(new PieceOnSquare(null, new Point(screen)));
	}

	@Test
	public void buildsTheFenFromItsControlsAndAPositionWithoutKingsIsRefused() {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
		AppCompatActivity activity = controller.setup().get();
		FrameLayout parent = new FrameLayout(activity);
		ViewStub stub = new ViewStub(activity);
		parent.addView(stub);
		// The tools are read as the parent's first child, where the inflated layout replaces the
		// stub.
		editor = new PositionEditor(stub, null, R.layout.widget_positionsetup, activity, f -> fen = f);
		tools = parent.getChildAt(0);

		click(R.id.tool_wq);
		tap("d1");
		// The editor starts from the two kings on e1 and e8, so one white queen on d1 yields 3QK3.
		assertEquals("4k3/8/8/8/8/8/8/3QK3 w - -", fen);
		click(R.id.tool_delete);
		tap("d1");
		assertEquals("4k3/8/8/8/8/8/8/4K3 w - -", fen);
		click(R.id.tool_wr);
		tap("h1");
		click(R.id.tool_set_roque_white_short);
		// The short-castling right K appears once the rook stands on h1 and the tool is clicked.
		assertEquals("4k3/8/8/8/8/8/8/4K2R w K -", fen);
		click(R.id.tool_player_change);
		assertEquals("4k3/8/8/8/8/8/8/4K2R b K -", fen);
		assertTrue(new Game().loadFenWithKings(fen) >= 0);
		click(R.id.tool_clean);
		// Cleaning removes every piece and castling right but keeps black to move.
		assertEquals("8/8/8/8/8/8/8/8 b - -", fen);
		assertTrue(new Game().loadFenWithKings(fen) < 0);
	}
}
