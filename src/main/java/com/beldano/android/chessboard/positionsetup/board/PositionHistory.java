package com.beldano.android.chessboard.positionsetup.board;

import android.os.Bundle;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Can keep some number of board positions in memory and navigate through them
 */
public class PositionHistory extends Board implements Serializable {

    private LinkedList<String> history = new LinkedList<String>();
    private int index;
    private HistoryListener listener;

    public PositionHistory(HistoryListener historyListener) {
        index = -1;
        this.listener = historyListener;
    }

    /**
     * Saves current position to history
     */
    public void record() {

        // add new position to the board history
        refreshSelection();
        String fen = toFen();
        // Only a position that differs from the current entry is stored. Repeated taps that change
        // nothing add no entry and do not notify the listener.
        if (history.isEmpty() || index == -1 || !fen.equals(history.get(index))) {

            // clear history from the end up to the current position
            while (index + 1 < history.size())
                history.removeLast();

            // add current position to the end
            history.add(fen);

            // maintain max value of allowed moves in history
            while (history.size() > 100) {
                // The cap is 100 entries. The oldest entries are dropped first, and index is then
                // set to the newest entry.
                history.removeFirst();
            }

            index = history.size() - 1;
            listener.onPositionChanged(fen);
        }
    }

    public void saveState(Bundle b) {
        // The keys "History" and "Position" must match the ones read in restoreState.
        b.putSerializable("History", history);
        b.putInt("Position", index);
    }

    /**
     * Move back in history
     */
    public void back() {
        // back() stops at the first entry and does not notify the listener; NavigateControl does
        // that.
        if (index > 0) {
            --index;
            setFen(history.get(index));
        }
    }

    public void restoreState(Bundle b) {
        if (b != null) {
            index = b.getInt("Position");
            // Restored entries are appended to whatever history already holds.
            history.addAll((List<String>)b.getSerializable("History"));

            // Update the view with restored FEN string
            if (index >= 0 && index <= history.size()) {
                setFen(history.get(index));
            }
        }
    }

    /**
     * Move forward in history
     */
    public void forward() {
        // forward() stops at the newest entry and does not notify the listener.
        if (index < (history.size() - 1)) {
            ++index;
            setFen(history.get(index));
        }
    }

    /**
     * Notifies HistoryListener act on position change
     */
    public void notifyListener() {
        listener.onPositionChanged(toFen());
    }

    /**
     * Interface to be implemented by objects that need to be notified on position change
     */
    public interface HistoryListener {
        public void onPositionChanged(String fen);
    }
}
