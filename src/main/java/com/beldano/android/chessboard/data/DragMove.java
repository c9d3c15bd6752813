/*
 * Holds one drag gesture as three final references set in the constructor: the starting sprite,
 * the target sprite and a point. The Point object itself stays mutable, and PositionEditor
 * rewrites its row in place.
 */
package com.beldano.android.chessboard.data;

import android.graphics.Point;

import com.beldano.android.chessboard.PieceSprite;

/**
 * contains information about a drag move
 */
public class DragMove {
	private final PieceSprite from;
	private final PieceSprite to;
	private final Point point;
			
	public DragMove(PieceSprite from, PieceSprite to, Point point) {
		this.from = from;
		this.to = to;
		this.point = point;
	}
	
	public PieceSprite getFrom() {
		return from;
	}
	
	public PieceSprite getTo() {
		return to;
	}
	
	public Point getPoint() {
		return point;
	}
}
