/*
 * Mutable per-move editor options handed back to the board. A new instance allows castling, en
 * passant and editing, and has no selected square until setSelected is called.
 */
package com.beldano.android.chessboard.data;

import android.graphics.Point;

public class EditorFlags {
	private boolean allowCastling = true;
	private boolean allowPassant = true;
	private boolean allowEdit = true;
	/**
	 * Null means no square is selected.
	 */
	private Point	selected = null;

	public void setSelected(Point p) {
		selected = p;
	}

	public void setAllowCastling(boolean state) {
		allowCastling = state;
	}

	public boolean getAllowCastling() {
		return allowCastling;
	}

	public void setAllowPassant(boolean state) {
		allowPassant = state;
	}

	public boolean getAllowPassant() {
		return allowPassant;
	}

	public void setAllowEdit(boolean state) {
		allowEdit = state;
	}

	public boolean getAllowEdit() {
		return allowEdit;
	}

	public Point getSelected() {
		return selected;
	}
}
