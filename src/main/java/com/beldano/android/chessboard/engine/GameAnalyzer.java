/*
 * Annotates a game by walking its main line backwards, one engine result per position. loadGame
 * jumps to the last position and posts its FEN; the caller analyses each posted FEN and passes
 * results to onEngineResult, which grades the eval swing where the played move differs from the
 * best move, steps back one move and posts the next FEN until position 0 is done. Updates go out
 * as codes 16 FEN, 17 annotated move, 18 progress and 19 finished.
 */
package com.beldano.android.chessboard.engine;

import android.os.Bundle;
import android.os.Message;

import com.beldano.android.ui.DeferredHandler;
import com.beldano.gamer.Game;

import java.util.ArrayList;

public class GameAnalyzer {
	private final ThresholdTable thresholds;
	private final DeferredHandler handler;
	private int analysisTotal;
	private int currentCounter;
	private int lastEval;
	private Game game;
	private boolean started;

	public class AnnotatedMove {
		private final int evalBefore;
		private final String annotation;
		private final EngineAnalysis result;
		private final boolean mistake;

		public AnnotatedMove(int evalBefore, String annotation, EngineAnalysis result, boolean mistake) {
			this.evalBefore = evalBefore;
			this.annotation = annotation;
			this.result = result;
			this.mistake = mistake;
		}

		public int getEvalBefore() {
			return evalBefore;
		}

		public String getAnnotation() {
			return annotation;
		}

		public EngineAnalysis getResult() {
			return result;
		}

		public boolean isMistake() {
			return mistake;
		}
	}

	private static class Threshold {
		private final int upperEval;
		private final int dubiousLimit;
		private final int significantLimit;
		private final int mistakeLimit;
		private final int blunderLimit;

		public Threshold(int upperEval, int dubiousLimit, int significantLimit, int mistakeLimit, int blunderLimit) {
			this.upperEval = upperEval;
			this.dubiousLimit = dubiousLimit;
			this.significantLimit = significantLimit;
			this.mistakeLimit = mistakeLimit;
			this.blunderLimit = blunderLimit;
		}

		public int getUpperEval() {
			return upperEval;
		}

		/**
		 * Checks the largest limit first; e.g. in the 70 row a delta of 200 is "?" (at least 150,
		 * under 350), and anything under the dubious limit gives an empty string, which suppresses
		 * the move.
		 */
		public String annotationFor(int delta) {
			if (delta >= blunderLimit) {
				return "??";
			} else if (delta >= mistakeLimit) {
				return "?";
			} else if (delta >= dubiousLimit) {
				return "?!";
			}
			return "";
		}

		public boolean isSignificant(int delta) {
			return delta >= significantLimit;
		}
	}

	private static class ThresholdTable {
		private final ArrayList<Threshold> thresholds;

		public ThresholdTable() {
			thresholds = new ArrayList<>();
			thresholds.add(new Threshold(70,  40,  90,  150, 350));
			thresholds.add(new Threshold(200, 70,  120, 250, 500));
			thresholds.add(new Threshold(400, 100, 200, 300, 600));
			thresholds.add(new Threshold(600, 200, 280, 400, 700));
			thresholds.add(new Threshold(950, 300, 400, 500, 1000));
			// Rows must stay in ascending upperEval order, since findThreshold takes the first row
			// whose bound covers the eval; mate scores (up to 30000) land in the last row.
			thresholds.add(new Threshold(32768, 400, 500, 700, 5000));
		}

		/**
		 * E.g. 150 passes over the 70 row and stops at 200; values above every bound fall back to
		 * the last row.
		 */
		private Threshold findThreshold(int evalBefore) {
			for (Threshold t : thresholds) {
				if (evalBefore <= t.getUpperEval()) {
					return t;
				}
			}
			return thresholds.get(thresholds.size() - 1);
		}

		public String annotate(int evalBefore, int delta) {
			return findThreshold(evalBefore).annotationFor(delta);
		}

		public boolean isSignificant(int evalBefore, int delta) {
			return findThreshold(evalBefore).isSignificant(delta);
		}
	}


	public GameAnalyzer(DeferredHandler handler) {
		this.handler = handler;
		thresholds = new ThresholdTable();
		game = new Game();
		started = false;
	}

	private void sendMove(AnnotatedMove move) {
		Message.obtain(handler, 17, move).sendToTarget();
	}

	private void sendFen() {
		Message.obtain(handler, 16, game.getFen()).sendToTarget();
	}

	private void sendProgress() {
		// arg1 is positions done and arg2 the total: with a 40-move line, counter 39 reports 1 of
		// 40.
		Message.obtain(handler, 18,
				analysisTotal - currentCounter, analysisTotal).sendToTarget();
	}

	private void sendFinished() {
		Message.obtain(handler, 19).sendToTarget();
	}

	public void stop() {
		started = false;
		sendFinished();
	}

	public void saveState(Bundle outState) {
		outState.putString("an_game", game.formPgn());
		outState.putInt("an_st_total", analysisTotal);
		outState.putInt("an_cur_counter", currentCounter);
		outState.putInt("an_last_eval", lastEval);
		outState.putBoolean("an_started", started);
	}

	public void onEngineResult(EngineAnalysis result) {
		// Skip analysis results for any position other than the current one
		if (!game.getFen().equals(result.getRequest().getFen())) {
			return;
		}

		int evalNow = result.getScore().getValue();

		// The first result, for the final position, has no later eval to compare with and only
		// seeds lastEval.
		if (currentCounter < analysisTotal) {
			String playedMove = game.getLnMove(game.getLnDone()).toLongAlgebraic();
			if (!result.getBestMove().equals(playedMove)) {
				// Both values are from their side to move's view, so they are summed: 100 and 150
				// give delta 250, which is "?" in the 200 row; mate scores keep their sign.
				int delta = Math.abs(lastEval + evalNow);
				String annotation = thresholds.annotate(Math.abs(evalNow), delta);
				if (!annotation.isEmpty()) {
					sendMove(new AnnotatedMove(lastEval, annotation, result,
							thresholds.isSignificant(Math.abs(evalNow), delta)));
				}
			}
		}

		// This position's eval becomes the later value for the move before it.
		lastEval = evalNow;
		currentCounter--;
		sendProgress();

		// After position 0 is scored the counter reaches -1 and the walk ends with a finished
		// message.
		if (currentCounter < 0) {
			stop();
		} else {
			game.lnGoTo(currentCounter);
			sendFen();
		}
	}

	public boolean loadGame(Game otherGame) {
		// Only the header and current line are copied, so side variations in the source game are
		// not analysed.
		String pgn = otherGame.formPgnHeader() + otherGame.formPgnCurrentLine(false);

		try {
			game.loadPgn(pgn);
		} catch (Game.NativeGamerException e) {
			throw new RuntimeException("Failed to load PGN: " + pgn);
		}

		// An empty line returns false without setting started or posting anything; a PGN that
		// fails to load is rethrown as a RuntimeException.
		currentCounter = game.getCurrentLineSize();
		if (currentCounter == 0) {
			return false;
		}

		analysisTotal = currentCounter;
		lastEval = 0;
		started = true;
		game.lnGoTo(currentCounter);
		sendProgress();
		sendFen();
		return true;
	}

	/**
	 * Keys must match saveState; only the FEN is re-posted, not progress.
	 */
	public void restoreState(Bundle inState) {
		game.loadPgn(inState.getString("an_game"));
		analysisTotal = inState.getInt("an_st_total", 0);
		currentCounter = inState.getInt("an_cur_counter", 0);
		lastEval = inState.getInt("an_last_eval", 0);
		started = inState.getBoolean("an_started", false);

		game.lnGoTo(currentCounter);
		sendFen();
	}

	public boolean isStarted() {
		return started;
	}

	public int getAnalysisTotal() {
		return analysisTotal;
	}
}
