/*
 * Callbacks a chess clock sends for each side's time changes and timer ticks.
 */
package com.beldano.android.chessboard.clock;

/**
 * Receives chess clock events
 */

public interface ClockListener {
	public void onFirstMillisChanged(long msec);

	public void onFirstTick();

	public void onSecondMillisChanged(long msec);

	public void onSecondTick();
}
