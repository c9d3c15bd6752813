/*
 * Shows a recorded game for browsing, with optional automatic playback of the current line.
 * Playback is a loop: playNextMove asks the panel to animate the next move; when the panel reports
 * onMoveDone, scheduleNextFrame advances the game and after a short delay posts message 2;
 * onMessage then runs startMoveAnimation, which draws a "pre_move" hint for the following move and
 * after a long delay posts message 3, which calls playNextMove again. The loop ends at the end of
 * the line or when manual navigation, a drag or the menu calls stopAnimation. The import,
 * modified, animating and pending flags are saved in the bundle and restored when the layout is
 * ready.
 */
package com.beldano.android.chessboard.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.drawing.MoveDrawable;
import com.beldano.android.chessboard.drawing.OverlayFactory;
import com.beldano.android.chessboard.gesture.GestureType;
import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.MoveHints;
import com.beldano.android.chessboard.data.SquareMarks;
import com.beldano.android.chessboard.settings.BoardUtils;
import com.beldano.android.resources.R;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.util.ClipboardUtils;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment, used for viewing game played.
 */
public class BrowseGameFragment extends GameClockFragment  {

    /**
     * Callback for running animation and analysis.
     */
    public interface BrowseGameCallback {

        /**
         * Called, when move animation starts.
         */
        void onAnimationStart();

        /**
         * Called, when automated animation is disabled.
         */
        void onAnimationStop();

        /**
         * Called, when analysis is needed.
         * @param args Initial arguments for analyser.
         */
        void onAnalyse(Bundle args);
    }

    /**
     * One timer serves the whole fragment; its tasks only post messages to the handler, and it is
     * cancelled in onDestroy, after which it accepts no new tasks.
     */
    private final Timer timer = new Timer();
    /**
     * Controls whether the import items appear in the notation context menu; here it changes only
     * when restored from saved state.
     */
    private boolean browseImport = true;
    private boolean modified = false;
    private boolean animating = false;
    /**
     * Set when a move is due but the panel cannot animate yet; resetBoard consumes it and retries.
     */
    private boolean animationPending = false;
    /**
     * Attached between onResume and onPause; messages 2 and 3 posted by the timer reach onMessage
     * through it.
     */
    private final DeferredHandler handler = new DeferredHandler();
    /**
     * Set only when the hosting context implements the interface, so every use checks for null.
     */
    private BrowseGameCallback callback;

    /**
     * Set board inversion state, depending on actual player color.
     */
    private void resetBoardOrientation() {
        // Saving and restoring the position lets the side to move at the start of the game decide
        // the orientation without changing the move being viewed; the board is inverted when black
        // moves first.
        game.pushPosition();
        game.goToStart();
        setInverted(game.getPlayer() == PlayerSide.black);
        game.popPosition();
    }

    /**
     * Animates the next move of the current line if animation is active, or stops the animation at the end of the line.
     */
    private void playNextMove() {
        if ((getContext() == null) || !animating) return;
        // Example: with 3 moves of the line done, lnPos is 4; a line of 4 moves animates the
        // fourth, a line of 3 stops playback.
        int lnPos = game.getLnDone() + 1; //Position after animation
        int lnSize = game.getCurrentLineSize();
        if (lnPos <= lnSize) {
            // If the panel is missing or not ready, the step is deferred rather than lost;
            // resetBoard calls this method again.
            if ((chessPanel == null) || !chessPanel.isReady()) {
                animationPending = true;
                return;
            }
            chessPanel.removeOverlay("pre_move");
            // The game is moved only long enough to read the move, then restored; the game itself
            // advances later in scheduleNextFrame, once the panel reports onMoveDone.
            game.pushPosition();
            game.lnGoTo(lnPos);
            Move move = game.getCurrentMove();
            chessPanel.tryMove(move.from, move.to, BoardSettings.getDefaultSize(), BoardSettings.getAnimationDuration(getContext()));
            game.popPosition();
        } else {
            stopAnimation();
        }
    }

    /**
     * Goes to the next move and schedules the next move hint if animation is running.
     */
    private void scheduleNextFrame() {
        if ((getContext() == null) || !animating) return;
        // Calls the base navigation directly because this class's goToNextMove override would call
        // stopAnimation and end playback.
        super.goToNextMove();
        timer.schedule(new TimerTask() {
            public void run() {
                // The timer task only posts message 2; onMessage turns it into startMoveAnimation.
                handler.sendEmptyMessage(2);
            }
        }, BoardSettings.getShortAnimationDuration(getContext()));
    }

    /**
     * Shows the next move as a hint and schedules its animation.
     */
    private void startMoveAnimation() {
        if ((getContext() == null) || !animating) return;
        int lnPos = game.getLnDone() + 1;
        int lnSize = game.getCurrentLineSize();
        if (lnPos <= lnSize) {
            game.pushPosition(); //Save current position
            game.lnGoTo(lnPos); //Get move, that is to be animated
            Move move = game.getCurrentMove();
            // The overlay is cast to MoveDrawable, so the factory must return that type for this
            // id or a ClassCastException follows.
            MoveDrawable drawable = (MoveDrawable) OverlayFactory.createOverlay(100);
            drawable.setFrom(move.from);
            drawable.setTo(move.to);
            // The "pre_move" key must match the removeOverlay calls in playNextMove and
            // stopAnimation that clear this hint.
            chessPanel.setPieceOverlay("pre_move", drawable);
            game.popPosition();
            timer.schedule(new TimerTask() {
                public void run() {
                    handler.sendEmptyMessage(3);
                }
            }, BoardSettings.getLongAnimationDuration(getContext()));
        } else {
            stopAnimation();
        }
    }

    @Override
    protected int getLayoutId() {
        // The base layout is used for the big board, the browse layout otherwise; a change of the
        // setting reloads the layout.
        return BoardSettings.isBigBoard(getContext()) ? super.getLayoutId() : R.layout.fragment_browse;
    }

    @Override
    protected void onLayoutReady(View layout, Bundle savedInstanceState) {
        super.onLayoutReady(layout, savedInstanceState);
        setClockVisibility(false);
        if (savedInstanceState != null) {
            // A restored instance keeps its game state, while a fresh one starts a new game in
            // examine mode.
            restoreState2(savedInstanceState);
        } else {
            resetGame(PlayerSide.examine);
        }
    }

    /**
     * Restores state, containing animation data.
     * @param savedInstanceState Bundle, containing data, saved in onSaveInstanceState.
     */
    private void restoreState2(final Bundle savedInstanceState) {
        browseImport = savedInstanceState.getBoolean("browse_import");
        modified = savedInstanceState.getBoolean("browse_modified");
        animationPending = savedInstanceState.getBoolean("browse_animation_pending");
        // animating is still false on a new instance, so startAnimation passes its guard and
        // restarts playback; the pending flag is restored first so a not-ready panel defers
        // correctly.
        if (savedInstanceState.getBoolean("browse_animating")) {
            startAnimation();
        }
    }

    @Override
    protected void configureBoardOptions(SquareMarks options, Bundle args) {
        super.configureBoardOptions(options, args);
        if (BoardSettings.isBigBoard(getContext())) {
            // Adds the gesture square that onGesture handles by toggling the board size.
            options.addSquare(GestureType.SCALE_IN);
        } else {
            options.addSquare(GestureType.SCALE_OUT);
        }
    }

    protected void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Loads specified PGN from string.
     * @param pgn Game PGN.
     * @param imported Value for the modified flag.
     */
    public void loadGame(String pgn, boolean imported) {
        // loadPgn2 clears the modified flag, so setModified must come after it; a clipboard import
        // passes true and the game counts as modified.
        loadPgn2(pgn);
        setModified(imported);
    }

    @Override
    protected void loadPgn2(String pgn) {
        super.loadPgn2(pgn);
        resetBoardOrientation();
        setModified(false);
    }

    @Override
    protected void onPreferenceChanged(String key) {
        super.onPreferenceChanged(key);
        if ((getContext() != null) && key.equals(getString(R.string.pref_board_big_key))) {
            reloadLayout(); //Reload layout since big board setting will change
        }
    }

    @Override
    public void onGesture(GestureType type) {
        if (getContext() == null) return;
        switch (type) {
            case SCALE_IN:
            case SCALE_OUT:
                // Flips the stored size setting, then reloads so getLayoutId picks the matching
                // layout.
                BoardSettings.setBigBoard(getContext(), !BoardSettings.isBigBoard(getContext()));
                reloadLayout();
                break;
            default:
                super.onGesture(type);
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof BrowseGameCallback) callback = (BrowseGameCallback) ctx;
    }

    /**
     * @return Flag, showing if the game has been modified.
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Starts move animation.
     */
    public void startAnimation() {
        if (!animating) {
            animating = true;
            // The callback hears of the start before the first move is attempted, even if that
            // move is deferred or ends playback at once.
            if (callback != null) callback.onAnimationStart();
            playNextMove();
        }
    }

    /**
     * Stops move animation.
     */
    public void stopAnimation() {
        if (animating) {
            animating = false;
            chessPanel.removeOverlay("pre_move");
            if (callback != null) callback.onAnimationStop();
        }
    }

    /**
     * @return Flag, showing if the board is animating.
     */
    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onMove(Move result) {
        // Moves made on the board mark the game as modified before the base class applies them.
        setModified(true);
        super.onMove(result);
    }

    @Override
    protected void beforeNavigate() {
        stopAnimation();
        super.beforeNavigate();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browse_game, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The FEN is loaded into a throwaway game, so the current game is untouched; analysis
        // shows only with a callback and a position that loads with both kings.
        boolean valid = ((new Game()).loadFenWithKings(game.getFen()) >= 0); //FEN is valid and has both kings
        menu.findItem(R.id.menu_analyse_with_engine).setVisible((callback != null) && valid);
        int title = isAnimating() ? R.string.game_animate_stop : R.string.game_animate_play;
        menu.findItem(R.id.menu_animate).setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_analyse_with_engine) {
            if (callback != null) callback.onAnalyse(buildAnalysisArgs());
        } else if (item.getItemId() == R.id.menu_animate) {
            if (isAnimating()) {
                stopAnimation();
            } else {
                startAnimation();
            }
        }
        // The base class still sees every item, and its result is returned even for items handled
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (view.getId() == R.id.nota) {
            MenuItem item = menu.findItem(R.id.nota_popup_import_pgn);
            if (item != null) item.setVisible(browseImport);
            item = menu.findItem(R.id.nota_popup_import_fen);
            if (item != null) item.setVisible(browseImport);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nota_popup_import_pgn) {
            String pgn = ClipboardUtils.getPrimaryText(getContext());
            if (pgn == null) {
                Toast.makeText(getContext(), R.string.game_import_no_plain_text, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    (new Game()).loadPgn(pgn);
                    loadGame(pgn, true);
                } catch (Game.NativeGamerException e) {
                    Toast.makeText(getContext(), String.format(getString(R.string.game_import_pgn_fail), e.toString()), Toast.LENGTH_LONG).show();
                }
            }
        } else if (item.getItemId() == R.id.nota_popup_import_fen) {
            String fen = ClipboardUtils.getPrimaryText(getContext());
            if (fen == null) {
                Toast.makeText(getContext(), R.string.game_import_no_plain_text, Toast.LENGTH_SHORT).show();
            } else if (game.loadFen(fen) < 0) {
                Toast.makeText(getContext(), R.string.game_import_fen_fail, Toast.LENGTH_SHORT).show();
            } else {
                playerColor = PlayerSide.examine;
                refreshNotation();
                refreshBoard();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    protected Bundle buildAnalysisArgs() {
        // The analyser gets the current line as PGN together with the board orientation.
        return BoardUtils.createAnalysisBundle(copyCurrentLine().formPgn(), isBoardInverted());
    }

    @Override
    public void onMoveDone(byte from, byte to) {
        chessPanel.pauseDrawing();
        super.onMoveDone(from, to);
        // Runs after the base handling; it does nothing unless playback is active, so manual moves
        // do not advance the game.
        scheduleNextFrame();
        chessPanel.resumeDrawing();
    }

    @Override
    public MoveHints getSquareInfo(DragMove move) {
        // Starting a drag on the board stops playback before hints are computed.
        stopAnimation();
        return super.getSquareInfo(move);
    }

    @Override
    public void goToNextMove() {
        // Each manual navigation stops playback first, which is why the playback loop calls the
        // base navigation instead.
        stopAnimation();
        super.goToNextMove();
    }

    @Override
    public void goToLastMove() {
        stopAnimation();
        super.goToLastMove();
    }

    @Override
    public void goToFirstMove() {
        stopAnimation();
        super.goToFirstMove();
    }

    @Override
    public void goToPrevMove() {
        stopAnimation();
        super.goToPrevMove();
    }

    @Override
    public void resetBoard() {
        super.resetBoard();
        // The flag is cleared before retrying, so a still-unready panel sets it again instead of
        // looping here.
        if (animationPending) {
            animationPending = false;
            playNextMove();
        }
    }

    @Override
    protected String getHandlerSuffix() {
        return "browse_game";
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.attach(this);
    }

    @Override
    public void onPause() {
        // Detached before the base pause so no timer message reaches the fragment while it is
        // paused.
        handler.detach();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer drops any scheduled step, so no message is posted after
        // destruction.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            // Message 2 shows the hint for the next move; message 3 animates it; other codes
            // belong to the base class.
            case 2:
                startMoveAnimation();
                break;
            case 3:
                playNextMove();
                break;
            default:
                super.onMessage(message); //Base class code
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("browse_import", browseImport);
        savedInstanceState.putBoolean("browse_modified", modified);
        // A saved true value restarts playback through restoreState2 when the layout is rebuilt.
        savedInstanceState.putBoolean("browse_animating", animating);
        savedInstanceState.putBoolean("browse_animation_pending", animationPending);
    }

}
