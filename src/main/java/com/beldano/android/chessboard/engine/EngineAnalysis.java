package com.beldano.android.chessboard.engine;

import java.util.ArrayList;

/**
 * Analysis results consist of an evaluation score, a principal variation and the best move.
 * Separate multi-PV lines are not supported.
 */
public class EngineAnalysis {
	private String bestMove;
	private Score score = new Score();
	private ArrayList<String> pv = new ArrayList<>();
	private AnalysisRequest request;

	public EngineAnalysis(AnalysisRequest request) {
		this.request = request;
	}

	public String getBestMove() {
		return bestMove;
	}

	public void setBestMove(String bestMove) {
		this.bestMove = bestMove;
	}

	public void addPvMoves(String[] moves) {
		for (String move : moves) {
			addMove(move);
		}
	}

	public Score getScore() {
		return score;
	}

	public void addMove(String move) {
		pv.add(move);
	}

	/**
	 * Returns the internal list, so changes made by the caller show in this result.
	 */
	public ArrayList<String> getPv() {
		return pv;
	}

	/**
	 * Returns up to the first four moves of the principal variation.
	 */
	public ArrayList<String> getShortPv() {
		// Returns a new list, so callers may change it; a 6-move PV gives its first 4.
		if (pv.size() > 0)
			return new ArrayList<String>(pv.subList(0, Math.min(pv.size(), 4)));
		else
			return new ArrayList<String>();
	}

	public AnalysisRequest getRequest() {
		return request;
	}
}
