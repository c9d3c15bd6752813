package com.beldano.android.chessboard.engine;

/**
 * One search request consists of a FEN position, a search depth and a move time.
 */
public class AnalysisRequest {
	private final int moveTime;
	private final int depth;
	private final String fen;

	/**
	 * equals is not overridden, so results are matched to requests by instance, not by content.
	 */
	public AnalysisRequest(int moveTime, int depth, String fen) {
		this.moveTime = moveTime;
		this.depth = depth;
		this.fen = fen;
	}

	public int getMoveTime() {
		return moveTime;
	}

	public int getDepth() {
		return depth;
	}

	public String getFen() {
		return fen;
	}
}
