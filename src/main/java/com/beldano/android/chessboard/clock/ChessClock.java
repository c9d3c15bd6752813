package com.beldano.android.chessboard.clock;

import java.util.Timer;

/**
 * Chess clock class. Uses a timer to update the time of the active clock while it is running and
 * forwards all clock events to an optional listener.
 */

public class ChessClock implements ClockListener {
	/**
	 * Remaining time of the first clock in milliseconds, never below 0.
	 */
	private long _sw1msec = 0; // first clock time
	private long _sw2msec = 0; // second clock time
	/**
	 * Only -1, 0 and 1 are used; any other value leaves both clocks inactive.
	 */
	private int activeSide = -1; // state of clock: -1 stopped, 0 first clock, 1 second clock
	private Timer clockTimer = null;
	private boolean _isDelayAfter = false; // when set, ticks add time instead of subtracting it
	private boolean _lowTime = false; // 10 seconds or less left - timer ticks faster
	private int tickInterval = 1000; // milliseconds
	private ClockListener parentListener = null;

	public ChessClock() {
		super();
	}

	public ChessClock(ClockListener listener) {
		super();
		parentListener = listener;
	}

	public long getFirstMillis() {
		return _sw1msec;
	}

	public boolean isUseIncrement() {
		return _isDelayAfter;
	}

	public void setFirstMillis(long value) {
		// A negative value is stored as 0, and the listener is told the stored value, not the
		// requested one.
		_sw1msec = Math.max(0, value);
		onFirstMillisChanged(_sw1msec);
	}

	public void setSecondMillis(long value) {
		_sw2msec = Math.max(0, value);
		onSecondMillisChanged(_sw2msec);
	}

	public void setUseIncrement(boolean value) {
		_isDelayAfter = value;
	}

	public void startFirstClock() {
		startClock(0);
	}

	public void startSecondClock() {
		startClock(1);
	}

	public void stopClock() {
		startClock(-1);
	}

	/**
	 * Checks whether the given clock has 10 seconds or less left. A stopped clock or a clock that
	 * counts up is never low on time.
	 *
	 * @param side clock to check: 0 first, 1 second, -1 none
	 * @return <code>true</code> if the timer should tick at the higher accuracy
	 */
	private boolean isLowOnTime(int side) {
		if (side == -1 || _isDelayAfter) {
			return false;
		}
		else if (side == 1) {
			return _sw2msec <= 10000L; // 10 seconds
		}
		else { // side == 0
			return _sw1msec <= 10000L;
		}
	}

	/**
	 * Switches current active clock and reschedules the timer. If time remaining is 10 seconds or
	 * less, the timer ticks every 100 ms instead of every second.
	 *
	 * @param newSide <code>0</code> to select first clock, <code>1</code> to select second clock,
	 *         <code>-1</code> to stop both clocks
	 */
	public synchronized void startClock(int newSide) {
		// Nothing is rescheduled when the side and the low-time state are both unchanged.
		if (activeSide != newSide || _lowTime != isLowOnTime(newSide)) {
			activeSide = newSide;
			_lowTime = isLowOnTime(newSide);
			tickInterval = _lowTime ? 100 : 1000;
			if (clockTimer != null) {
				// A cancelled java.util.Timer cannot schedule again, so a new one is created
				// below.
				clockTimer.cancel();
			}
			if (activeSide != -1) {
				clockTimer = new Timer();
				// The first tick comes after the remainder, so later ticks land on whole
				// intervals: 120400 ms at 1000 ms waits 400 ms.
				long startCorrection = (activeSide == 1 ? _sw2msec : _sw1msec)
						% tickInterval;
				// The task is bound to the side active now; a switch cancels it and schedules a
				// new one.
				clockTimer.scheduleAtFixedRate(new TickTask(this, isFirstActive()),
						startCorrection, tickInterval);
			}
			else {
				clockTimer = null;
			}
		}
	}

	/**
	 * Returns <code>true</code> if the specified clock has 10 seconds or less left. If the clock
	 * counts up, <code>false</code> is always returned
	 *
	 * @param first <code>true</code> to check first clock, <code>false</code> to check second one
	 * @return if the specified clock is at or below the 10 seconds threshold
	 */
	public boolean hasLowTime(boolean first) {
		return !_isDelayAfter && (first ? _sw1msec <= 10000L : _sw2msec <= 10000L);
	}

	public long getSecondMillis() {
		return _sw2msec;
	}

	@Override
	public void onFirstMillisChanged(long msec) {
		if (parentListener != null) {
			parentListener.onFirstMillisChanged(msec);
		}
	}

	public boolean isFirstActive() {
		return activeSide == 0;
	}

	@Override
	public void onSecondMillisChanged(long msec) {
		if (parentListener != null) {
			parentListener.onSecondMillisChanged(msec);
		}
	}

	public boolean isSecondActive() {
		return activeSide == 1;
	}

	/**
	 * Timer tick event. Time is adjusted so that on the first tick clock would show even amount of
	 * time (eg. on 120 seconds first tick should show 119 seconds instead of 119.4 seconds)
	 */
	@Override
	public void onFirstTick() {
		if (isFirstActive()) {
			// correction on the first tick
			long corr = _sw1msec % tickInterval;
			// Takes the remainder plus 1 ms, or a whole interval when already aligned: 119400
			// gives 118999, 120000 gives 119000.
			corr = corr == 0 ? tickInterval : (1 + corr);
			// In increment mode every tick adds 1000 ms, even at the 100 ms interval.
			setFirstMillis(isUseIncrement() ? (_sw1msec + 1000L) : _sw1msec - corr);
			// Crossing the 10-second threshold restarts the timer at the other interval.
			if (_lowTime != isLowOnTime(activeSide)) {
				startClock(activeSide);
			}
		}

		// The listener is notified even when the first clock is not active.
		if (parentListener != null) {
			parentListener.onFirstTick();
		}
	}

	@Override
	public void onSecondTick() {
		if (isSecondActive()) {
			// correction on the first tick
			long corr = _sw2msec % tickInterval;
			corr = corr == 0 ? tickInterval : (1 + corr);
			setSecondMillis(isUseIncrement() ? (_sw2msec + 1000L) : _sw2msec - corr);
			// Same threshold check as for the first clock.
			if (_lowTime != isLowOnTime(activeSide)) {
				startClock(activeSide);
			}
		}

		if (parentListener != null) {
			parentListener.onSecondTick();
		}
	}

}
