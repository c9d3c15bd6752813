/*
 * Tracks active and visible flags plus a set of gesture types marked on the board. The set ignores
 * duplicates, so adding a type twice and then removing it once clears it.
 */
package com.beldano.android.chessboard.data;

import com.beldano.android.chessboard.gesture.GestureType;

import java.util.HashSet;

public class SquareMarks {
	private boolean active = false;
	private boolean visible = false;
	private HashSet<GestureType> squares = new HashSet<GestureType>();
	
	public SquareMarks() {
	}
	/**
	 * The flags are copied and the new set gets its own entries, so later adds or removes on
	 * either object do not affect the other.
	 */
	public SquareMarks(SquareMarks copy) {
		active = copy.active;
		visible = copy.visible;
		squares.clear();
		squares.addAll(copy.squares);
	}

	public void setActive(boolean state) {
		active = state;
	}
	
	public boolean getActive() {
		return active;
	}
	
	public boolean containsSquare(GestureType type) {
		return squares.contains(type);
	}
	
	public void addSquare(GestureType type) {
		squares.add(type);
	}

	public void setVisible(boolean state) {
		visible = state;
	}
	
	public boolean getVisible() {
		return visible;
	}
	
	public void removeSquare(GestureType type) {
		squares.remove(type);
	}
}
