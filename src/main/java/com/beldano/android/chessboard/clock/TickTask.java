/*
 * Timer task that, on each run, calls the listener's first-clock or second-clock tick callback,
 * chosen once at construction.
 */
package com.beldano.android.chessboard.clock;

import java.util.TimerTask;

public class TickTask extends TimerTask {
	boolean firstClock;
	ClockListener listener;

	public TickTask(ClockListener listener, boolean isFirst) {
		firstClock = isFirst;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (firstClock) {
			listener.onFirstTick();
		}
		else {
			listener.onSecondTick();
		}
	}
}
