/*
 * Adds a two-sided game clock, lag bars and player labels to the chess board fragment. The
 * ChessClock reports remaining time through the ClockListener callbacks. Those callbacks are
 * posted as messages to clockHandler, which formats the time, sets the labels and reports
 * time-outs. Moves, resets, take-backs and game ends call updateClocks or stopClock so that the
 * side to move runs its clock, and gameStopped blocks restarts once a game is over. Views are
 * looked up in onLayoutReady, which must run before any method that touches them, and state saved
 * by onSaveInstanceState is read back there.
 */
package com.beldano.android.chessboard.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldano.android.chessboard.clock.ChessClock;
import com.beldano.android.chessboard.clock.ClockListener;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.ui.widget.ColoredProgressView;
import com.beldano.android.chessboard.R;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;

import java.util.Locale;

public class GameClockFragment extends ChessBoardFragment implements ClockListener {
    private final static String HANDLER_SUFFIX = "game_fragment";

    // Handler messages carrying the remaining time of the first (white) and second (black) clock
    private final static int MSG_WHITE_CLOCK = 20;
    private final static int MSG_BLACK_CLOCK = 21;

    /**
     * The fragment itself is the clock's listener, so the clock's time changes arrive in
     * onFirstMillisChanged and onSecondMillisChanged.
     */
    private final ChessClock clock = new ChessClock(this);

    private View clockLayout = null;

    private TextView whiteClockText = null;
    private TextView whitePlayerText = null;
    private ColoredProgressView whiteLagView = null;

    private TextView blackClockText = null;
    private TextView blackPlayerText = null;
    private ColoredProgressView blackLagView = null;

    /**
     * These flags mirror what the views show. The visibility setters compare against them and skip
     * the update when nothing changes, so they must stay in step with the real view state.
     */
    private boolean clockLayoutVisible = true;
    private boolean clockLayoutGone = true;
    private boolean clockVisible = true;
    private boolean lagVisible = true;
    private boolean gameStopped = false;

    @SuppressLint("HandlerLeak")
    private Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHITE_CLOCK: {
                    if (clockVisible) {
                        // obj is the Long boxed by onFirstMillisChanged, so a message built
                        // elsewhere with another payload would fail this cast.
                        long time = ((Long)msg.obj).longValue();
                        // The black text is null, so only the white clock label changes. The true
                        // flag is forwarded to clock.hasLowTime, which picks the format.
                        setClockTexts(null, formatTime(time, true));
                        // Time-out fires only while the increment is off. onCreate turns it on
                        // through setClockCountingUp(true), so by default no time-out is reported.
                        if (time <= 0 && !clock.isUseIncrement()) {
                            onTimeOut(true);
                            clock.stopClock();
                        }
                    }
                    break;
                }
                case MSG_BLACK_CLOCK: {
                    if (clockVisible) {
                        long time = ((Long)msg.obj).longValue();
                        // Only the black label changes here; the false flag asks the clock whether
                        // the second clock is low on time.
                        setClockTexts(formatTime(time, false), null);
                        if (time <= 0 && !clock.isUseIncrement()) {
                            onTimeOut(false);
                            clock.stopClock();
                        }
                    }
                    break;
                }
            }
        }
    };

    // Formats millis to time string
    private String formatTime(long millis, boolean firstClock) {
        // Negative remaining time is shown as zero. Example: 3,725,400 ms gives 1 hour, 62 % 60 =
        // 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05". In low-time format 65,432 ms gives
        // "1:05.4". In that format minutes wrap at 60 and hours are dropped.
        long mills = Math.max(millis, 0);
        long mins = (mills / (1000 * 60)) % 60;
        long secs = (mills / 1000) % 60;
        String timeStr;

        if (clock.hasLowTime(firstClock)) {
            long tenths = (mills % 1000) / 100;
            timeStr = String.format(Locale.US, "%d:%02d.%d", mins, secs, tenths);
        } else {
            long hours = mills / (3600 * 1000);
            timeStr = String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
        }

        return timeStr;
    }

    /**
     * Missing keys fall back to the current values, except the times, which fall back to 0.
     * updateClocks runs last so the restored clockVisible and gameStopped decide whether a clock
     * restarts.
     */
    private void restoreState2(Bundle savedState) {
        clock.setFirstMillis(savedState.getLong("time_white", 0));
        clock.setSecondMillis(savedState.getLong("time_black", 0));
        whiteLagView.setProgress(savedState.getInt("lag_white", whiteLagView.getProgress()));
        blackLagView.setProgress(savedState.getInt("lag_black", blackLagView.getProgress()));
        gameStopped = savedState.getBoolean("game_stopped", gameStopped);
        loadHeaderNames();
        setClockLayoutVisibility(savedState.getBoolean("clock_layout_visible", clockLayoutVisible),
                savedState.getBoolean("clock_layout_gone", clockLayoutVisible));
        setClockVisibility(savedState.getBoolean("clock_visible", clockVisible));
        setLagVisibility (savedState.getBoolean("lag_visible", lagVisible));
        updateClocks();
    }

    /**
     * Starts the clock of the side to move, but only while clocks are shown and the game is not
     * stopped.
     */
    protected void updateClocks() {
        if (clockVisible && !gameStopped) {
            if (getGame().getPlayer() == PlayerSide.white) {
                clock.startFirstClock();
            } else {
                clock.startSecondClock();
            }
        }
    }

    /**
     * Restarts the clock only when the game has no end state; a finished position keeps the clock
     * stopped.
     */
    protected void onGameReset() {
        if (getGameEndState() == GameResult.NONE) {
            gameStopped = false;
            updateClocks();
        }
    }

    /**
     * gameStopped is set first so that later updateClocks calls, from moves or take-backs, won't
     * restart the clock.
     */
    protected void onGameEnded() {
        gameStopped = true;
        stopClock();
    }

    /**
     * Reads the four PGN header fields and only displays them. applyHeaderNames below writes them
     * back into the header as well.
     */
    protected void loadHeaderNames() {
        String blackName = game.getValueFromHeader("Black");
        String whiteName = game.getValueFromHeader("White");
        String blackElo = game.getValueFromHeader("BlackElo");
        String whiteElo = game.getValueFromHeader("WhiteElo");

        setPlayerNames(blackName, blackElo, whiteName, whiteElo);
    }

    protected void applyHeaderNames() {
        String blackName = game.getValueFromHeader("Black");
        String whiteName = game.getValueFromHeader("White");
        String blackElo = game.getValueFromHeader("BlackElo");
        String whiteElo = game.getValueFromHeader("WhiteElo");

        updateHeaders(blackName, blackElo, whiteName, whiteElo);
    }

    protected void stopClock() {
        clock.stopClock();
    }

    /**
     * Zeroes both clocks without stopping them; resetGame stops and restarts them around this
     * call.
     */
    protected void resetClocks() {
        clock.setFirstMillis( 0L);
        clock.setSecondMillis( 0L);
    }

    /**
     * The move is deleted first, so updateClocks starts the clock of the side that is to move
     * after the take-back.
     */
    public void takeBack() {
        deleteCurrentLineMove();
        updateClocks();
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        DialogFragment dlg;

        // This tag must match the one passed to showDialogByTag in onGameEnd.
        if ("gamme_game_result".equals(tag)) {
            String stopReason = args.getString("stop_reason");
            dlg = (new AlertDialogFragment())
                    .setMessage(stopReason)
                    .setPositiveButton(getString(R.string.button_ok), null);
        } else {
            dlg = super.createDialog(tag, args);
        }

        return dlg;
    }

    /**
     * The max of each bar is set before its progress.
     */
    protected void setLagValues(int blackLag, int blackMax, int whiteLag, int whiteMax) {
        blackLagView.setMax(blackMax);
        blackLagView.setProgress(blackLag);

        whiteLagView.setMax(whiteMax);
        whiteLagView.setProgress(whiteLag);
    }

    protected void setBlackTime(long timeMillis) {
        clock.setSecondMillis(timeMillis);
    }

    @Override
    protected void onLayoutReady(View groot, Bundle savedInstanceState) {
        // The flags are forced to true so that later setter calls compare against the default
        // shown state. For example, setLagVisibility(false) below actually hides the bars.
        super.onLayoutReady(groot, savedInstanceState);
        // set some initial values
        clockLayoutVisible = true;
        clockVisible = true;
        lagVisible = true;
        clockLayout = groot.findViewById(R.id.clock_both);
        View whiteClockLayout = groot.findViewById(R.id.clock_white);
        whiteClockText = (TextView)whiteClockLayout.findViewById(R.id.clock_value);
        whitePlayerText = (TextView)whiteClockLayout.findViewById(R.id.clock_player_name);
        whiteLagView = (ColoredProgressView)whiteClockLayout.findViewById(R.id.clock_player_lag);
        ImageView whitePlayerImg = (ImageView)whiteClockLayout.findViewById(R.id.clock_player_img);
        whitePlayerImg.setImageResource(R.drawable.player_white);

        View blackClockLayout = groot.findViewById(R.id.clock_black);
        blackClockText = (TextView)blackClockLayout.findViewById(R.id.clock_value);
        blackPlayerText = (TextView)blackClockLayout.findViewById(R.id.clock_player_name);
        blackLagView = (ColoredProgressView)blackClockLayout.findViewById(R.id.clock_player_lag);
        ImageView blackPlayerImg = (ImageView)blackClockLayout.findViewById(R.id.clock_player_img);
        blackPlayerImg.setImageResource(R.drawable.player_black);

        // With no saved state, a fresh layout hides the lag bars and starts in examine mode.
        if (savedInstanceState != null) {
            restoreState2(savedInstanceState);
        } else {
            setLagVisibility(false);
            setPlayerColor(PlayerSide.examine);
        }
    }

    protected void onGameEnd(GameResult endState) {
        onGameEnded();
        // The result string goes into the game only on the main line, so a finished variation
        // leaves the recorded result alone.
        if (game.isMainLine()) {
            setResult(endState.getResultString());
        }
        // Without a context the resources and dialog can't be reached, so the clock is stopped but
        // no dialog is shown.
        if (getContext() != null) {
            Bundle args = new Bundle();
            // The message is picked by enum ordinal, so game_end_causes must list its entries in
            // the order of GameResult: NONE, WHITE_WIN, BLACK_WIN, STALEMATE, DRAW_ON_MATERIAL.
            args.putString("stop_reason",
                getResources().getStringArray(R.array.game_end_causes)[endState.ordinal()]);
            showDialogByTag("gamme_game_result", args);
        }
    }

    @Override
    protected void onMove(Move move) {
        super.onMove(move);
        // The base class has already applied the move, so the end state reflects the new position.
        // Either the game ends or the other side's clock starts.
        GameResult result = getGameEndState();
        if (result != GameResult.NONE) {
            onGameEnd(result);
        } else {
            gameStopped = false;
            updateClocks();
        }
    }

    @Override
    public void resetGame(PlayerSide result) {
        // Clocks are zeroed and stopped, then updateClocks starts the side to move again, provided
        // clocks are visible.
        super.resetGame(result);
        gameStopped = false;
        resetClocks();
        stopClock();
        updateClocks();
    }
    /**
     * Updates clock texts
     */
    protected void setClockTexts(String blackText, String whiteText) {
        // A null argument leaves that label unchanged; the clock handler relies on this to update
        // one side at a time.
        if (blackText != null) {
            blackClockText.setText(blackText);
        }
        if (whiteText != null) {
            whiteClockText.setText(whiteText);
        }
    }

    protected void updateHeaders(String blackName, String blackElo, String whiteName,
                                 String whiteElo) {
        // Only non-null values are written into the header, so a null keeps an existing header
        // field.
        if (blackName != null)
            game.addFieldToHeader("Black", blackName);
        if (blackElo != null)
            game.addFieldToHeader("BlackElo", blackElo);
        if (whiteName != null)
            game.addFieldToHeader("White", whiteName);
        if (whiteElo != null)
            game.addFieldToHeader("WhiteElo", whiteElo);
        setPlayerNames(blackName, blackElo, whiteName, whiteElo);
    }



    protected void setClockLayoutVisibility(boolean visible, boolean goneWhenInvisible) {
        // goneWhenInvisible is stored only when the visibility actually changes. Example: (false,
        // true) hides the layout with GONE, and a repeated (false, false) is then ignored.
        if (clockLayoutVisible != visible) {
            clockLayoutVisible = visible;
            clockLayoutGone = goneWhenInvisible;
            clockLayout.setVisibility(visible ? View.VISIBLE
                    : (goneWhenInvisible ? View.GONE : View.INVISIBLE));
        }
    }

    protected void setWhiteTime(long timeMillis) {
        clock.setFirstMillis(timeMillis);
    }

    protected void loadPgn2(String pgn) {
        Bundle b = new Bundle();
        b.putString("game_pgn", pgn);
        // The game is rebuilt from a bundle that holds only the PGN. After that the view jumps to
        // the final position in examine mode and is marked stopped so no clock starts.
        restoreState(b);
        playerColor = PlayerSide.examine;
        game.goToEnd();
        refreshNotation();
        refreshBoard();
        gameStopped = true;
        loadHeaderNames();
    }

    /**
     * Updates players names and ELO
     */
    protected void setPlayerNames(String blackName, String blackElo, String whiteName, String whiteElo) {
        if (blackName != null) {
            if (blackElo != null && !blackElo.equals("") && !blackElo.equals("?") && !blackElo.equals("0")) {
                blackPlayerText.setText(blackName + " [" + blackElo + "]");
            } else {
                blackPlayerText.setText(blackName);
            }
        }
        if (whiteName != null) {
            if (whiteElo != null && !whiteElo.equals("") && !whiteElo.equals("?") && !whiteElo.equals("0")) {
                whitePlayerText.setText(whiteName + " [" + whiteElo + "]");
            } else {
                whitePlayerText.setText(whiteName);
            }
        }
        if ((blackName == null) && (whiteName == null)) {
            blackPlayerText.setVisibility(View.GONE);
            whitePlayerText.setVisibility(View.GONE);
        } else {
            blackPlayerText.setVisibility(View.VISIBLE);
            whitePlayerText.setVisibility(View.VISIBLE);
        }
    }

    protected void setBlackLag(int lagPercent) {
        blackLagView.setProgress(lagPercent);
    }

    @Override
    public void onFirstMillisChanged(long millis) {
        // The callback posts the value to clockHandler instead of touching views directly, so the
        // label update runs on the handler's thread.
        clockHandler.obtainMessage(MSG_WHITE_CLOCK, Long.valueOf(millis)).sendToTarget();
    }

    protected void setWhiteLag(int lagPercent) {
        whiteLagView.setProgress(lagPercent);
    }

    @Override
    public void onSecondMillisChanged(long millis) {
        clockHandler.obtainMessage(MSG_BLACK_CLOCK, Long.valueOf(millis)).sendToTarget();
    }

    /**
     * "Counting up" maps straight onto the clock's increment setting, which also controls whether
     * the handler reports time-outs.
     */
    protected void setClockCountingUp(boolean countingUp) {
        clock.setUseIncrement(countingUp);
    }

    protected void setClockVisibility(boolean visible) {
        // While clocks are hidden, the handler ignores time messages and updateClocks starts no
        // clock.
        if (clockVisible != visible) {
            if (!visible) {
                blackClockText.setVisibility(View.GONE);
                whiteClockText.setVisibility(View.GONE);
            } else {
                blackClockText.setVisibility(View.VISIBLE);
                whiteClockText.setVisibility(View.VISIBLE);
            }
            clockVisible = visible;
        }
    }

    protected void onTimeOut(boolean blackSide) {
        // may override
    }

    protected void setLagVisibility(boolean visible) {
        if (lagVisible != visible) {
            if (visible) {
                blackLagView.setVisibility(View.VISIBLE);
                whiteLagView.setVisibility(View.VISIBLE);
            } else {
                blackLagView.setVisibility(View.GONE);
                whiteLagView.setVisibility(View.GONE);
            }
            lagVisible = visible;
        }
    }


    @Override
    public void onFirstTick() {
        // nothing
    }

    @Override
    public void onSecondTick() {
        // nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setClockCountingUp(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.game, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onDestroyView() {
        // The clock is stopped before the views are released.
        clock.stopClock();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After a take-back the item is still passed on to the base class.
        if (item.getItemId() == R.id.menu_take_back) {
            takeBack();
        }
        return  super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in restoreState2.
        super.onSaveInstanceState(outState);
        outState.putLong("time_white", clock.getFirstMillis());
        outState.putLong("time_black", clock.getSecondMillis());
        outState.putInt("lag_white", whiteLagView.getProgress());
        outState.putInt("lag_black", blackLagView.getProgress());
        outState.putBoolean("clock_layout_visible", clockLayoutVisible);
        outState.putBoolean("clock_layout_gone", clockLayoutGone);
        outState.putBoolean("clock_visible", clockVisible);
        outState.putBoolean("lag_visible", lagVisible);
        outState.putBoolean("game_stopped", gameStopped);
    }

    @Override
    protected String getHandlerSuffix() {
        return HANDLER_SUFFIX;
    }
}
