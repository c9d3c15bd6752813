package com.beldano.android.chessboard.engine;

import java.util.Locale;

/**
 * Engine score -- usually represents centipawns or mate distance.
 * 
 */
public class Score {
	private int value;
	private boolean mate = false;
	
	/**
	 * Returns score value; mate scores are mapped close to +-30000.
	 */
	public int getValue() {		
		if (mate) {
			// Mate distance d maps to 30000 - |d| with the sign of d: mate in 3 gives 29997, mated
			// in 3 gives -29997, and mate 0 (the side to move is mated) gives -30000.
			return value > 0 ? 30000 - value : -30000 - value;
		} else {
			return value;
		}
	}
	
	/**
	 * Returns score value for a given side.
	 */
	public int getValueFor(boolean white) {
		if (mate) {
			int res = getValue();
			return white ? res : -res;
		} else {
			return white ? getValue() : -getValue();		
		}
	}
	
	public void setScore(int value) {
		// Values beyond +-29900 are read as encoded mates: 29997 becomes mate distance 3, -29997
		// becomes -3.
		if (Math.abs(value) > 29900) { 
			setMate(value > 0 ? 30000 - value : -30000 - value);
		} else {
			this.value = value;
			mate = false;
		}
	}
	
	public String format(boolean white) {
		if (mate) {
			return "#" + String.valueOf(white ? value : -value);
		} else {
			double v = (double)value / 100;
			return String.format(Locale.US, "%+.1f", white ? v : -v);
		}		
	}
	
	public void setMate(int dist) {
		value = dist;
		mate = true;
	}
}
