/*
 * Immutable pairing of a piece sprite with a board point, both fixed at construction;
 * PositionEditor reads the point from getSquare and rewrites its row in place.
 */
package com.beldano.android.chessboard.data;

import android.graphics.Point;

import com.beldano.android.chessboard.PieceSprite;

public class PieceOnSquare {
	private final PieceSprite piece;
	private final Point square;
			
	public PieceOnSquare(PieceSprite piece, Point square) {
		this.piece = piece;
		this.square = square;
	}

	public PieceSprite getPiece() {
		return piece;
	}
	
	public Point getSquare() {
		return square;
	}
}
