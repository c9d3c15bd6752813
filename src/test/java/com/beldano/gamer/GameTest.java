/*
 * Drives the Game model, backed by the native library Gamer, through FEN loading and output, moves
 * given in long algebraic form, PGN round trips with a variation, a comment and an annotation, and
 * navigation between main line and variations. play applies moves one at a time, so an illegal
 * move throws Game.NativeGamerException part way through.
 */
package com.beldano.gamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class GameTest {
	static {
		// Loaded once when the class initialises; without the library the class cannot load and no
		// test runs.
		System.loadLibrary("Gamer");
	}

	private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	private static void play(Game game, String moves) {
		for (String move : moves.split(" "))
			game.addMove(new Move(move));
	}

	@Test
	public void shortGameWithCastlingEnPassantPromotionAndMate() {
		Game game = new Game();
		assertEquals(0, game.loadFen("7k/P7/8/8/5p2/8/4P3/4K2R w K - 0 1"));
		assertTrue(game.canMakeMove(Cells.CellCodec.parseCell("e1"), Cells.CellCodec.parseCell("g1")));
		// e1g1 with white's K right is castling, written O-O in the PGN below; after e2e4 black's
		// f4 pawn may take en passant on e3.
		play(game, "e1g1 h8g8 e2e4");
		assertTrue(game.canMakeMove(Cells.CellCodec.parseCell("f4"), Cells.CellCodec.parseCell("e3")));
		play(game, "f4e3");
		assertTrue(game.isPromotion(Cells.CellCodec.parseCell("a7"), Cells.CellCodec.parseCell("a8")));
		play(game, "a7a8q g8h7 f1f7 h7g6 a8g8 g6h5 f7h7");
		// Halfmove clock 6: the pawn moves fxe3 and a8=Q reset it, then Kh7, Rf7, Kg6, Qg8, Kh5
		// and Rh7 count 1 to 6; black moves after white's sixth move.
		assertEquals("6Q1/7R/8/7k/8/4p3/8/6K1 b - - 6 6", game.getFen());
		assertEquals("1. O-O Kg8 2. e4 fxe3 3. a8=Q+ Kh7 4. Rf7+ Kg6 5. Qg8+ Kh5 6. Rh7# *", game.formPgnMoves());
		assertTrue(game.isPlayerMate());
		assertFalse(game.isStalemate());
		// One element, for the game's only capture, fxe3.
		assertEquals("[1]", Arrays.toString(game.getCapturedPieces()));
		assertEquals("f7h7", game.getCurrentMove().toLongAlgebraic());
	}

	@Test
	public void fenInAndOut() {
		Game game = new Game();
		assertEquals(START, game.getFen());
		assertTrue(game.isInitialPosition());
		assertEquals(0, game.loadFen("4k3/8/8/8/8/8/8/R3K2R b KQ -"));
		// A FEN without move counters is accepted and completed with 0 1 on output.
		assertEquals("4k3/8/8/8/8/8/8/R3K2R b KQ - 0 1", game.getFen());
		assertEquals(PlayerSide.black, game.getPlayer());
		game.clear();
		play(game, "e2e4");
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", game.getFen());
	}

	@Test
	public void badFenRejected() {
		Game game = new Game();
		assertTrue(game.loadFen("rnbqkbnr/pppppppp/8/8 w - -") < 0);
		assertTrue(game.loadFenWithKings("8/8/8/8/8/8/8/8 w - -") < 0);
		// Both failed loads return a negative code and leave the start position in place.
		assertEquals(START, game.getFen());
	}

	@Test
	public void illegalMoveRejected() {
		Game game = new Game();
		try {
			play(game, "e2e5");
			fail();
		} catch (Game.NativeGamerException e) {
			assertEquals(START, game.getFen());
			assertTrue(game.isEmpty());
		}
	}

	@Test
	public void pgnWithVariationCommentAndAnnotation() {
		String pgn = "[Event \"Club\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"A\"]\n[Black \"B\"]\n"
				+ "[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 $5 {best} ( 2. f4 exf4 ) 2... Nc6 1-0\n";
		Game game = new Game();
		game.loadPgn(pgn);
		assertEquals(pgn, game.formPgn());
		assertEquals("B", game.getValueFromHeader("Black"));
		assertEquals(4, game.getMainLineSize());
		// Position 3 is the third ply, Nf3; type 2 gives its $5 as [!?] and type 0 its comment.
		game.goToPosition(3);
		assertEquals("[!?]", game.getAntDataType(game.getCounter(), (byte) 2).toString());
		assertEquals("[best]", game.getAntDataType(game.getCounter(), (byte) 0).toString());
	}

	@Test
	public void flashMainLine() {
		Game game = new Game();
		// addMovesInMainLine appends after the last main-line move even from the start position,
		// so b8c6 follows g1f3.
		game.addMovesInMainLine("e2e4 e7e5 g1f3");
		game.goToStart();
		game.addMovesInMainLine("b8c6");
		assertEquals("e2e4 e7e5 g1f3 b8c6", game.formFlashMainLine());
		assertEquals(4, game.getLnDone());
		assertEquals(game.getIdOfLastMoveInMainLine(), game.getIdOfCurrentMove());
	}

	@Test
	public void navigationKeepsPosition() {
		Game game = new Game();
		play(game, "e2e4 e7e5 g1f3");
		game.goToStart();
		assertEquals(START, game.getFen());
		// lnGoTo(1) lands after the first ply, where c7c5 is legal, whereas getLnMoveString(2)
		// below gives the third ply.
		game.lnGoTo(1);
		play(game, "c7c5");
		assertTrue(game.isNewMoveAdded());
		assertFalse(game.isMainLine());
		assertEquals(2, game.getCurrentLineSize());
		int variation = game.getCounter();
		game.lnGoTo(1);
		play(game, "e7e5");
		// Playing e7e5 there follows the existing main-line move instead of adding one.
		assertFalse(game.isNewMoveAdded());
		game.goToEnd();
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", game.getFen());
		assertEquals("g1f3", game.getLnMoveString(2));
		game.goToPosition(variation);
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 2", game.getFen());
	}
}
