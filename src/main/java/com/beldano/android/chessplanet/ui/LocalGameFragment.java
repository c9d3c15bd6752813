/*
 * Runs a local chess game on a clock board and decides whether the game is still unsaved when the
 * user leaves. The gameSaved flag is set to true by a new game, a save, a discard or a cancelled
 * setup, and is cleared by every move. canLeave and onPause both read it. Dialog buttons post
 * messages to a static handler, and the results come back through onResultReceived, which saves or
 * discards the game and tells the hosting activity through GameCallback. onPause stores the PGN of
 * an unsaved game in AppSettings, and LoginActivity can later offer to resume it.
 */
package com.beldano.android.chessplanet.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.beldano.android.chessboard.ui.GameClockFragment;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.GameFormatter;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.game.LocalGameDialog;
import com.beldano.android.score.GameStorage;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerSide;
import com.beldano.net.GameResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalGameFragment extends GameClockFragment {

    /**
     * Static, so one handler serves every instance of this fragment; onResume attaches the current
     * fragment and onPause detaches it.
     */
    private static DeferredHandler messageHandler = new DeferredHandler();

    /**
     * True when nothing needs storing: canLeave then returns at once, and onPause empties the
     * stored last game instead of writing the PGN.
     */
    private boolean gameSaved = false;
    private LocalGameFragment.GameCallback gameCallback; // listener for LocalGameFragment

    /**
     * Flips the board when auto-invert is on and the player side is black
     */
    private void applyBoardOrientation() {
        // With auto-invert off, the current orientation is left as it is, even after a takeBack or
        // a move.
        if (AppSettings.isAutoInvertEnabled(getContext())) {
            setInverted(getGame().getPlayer() == PlayerSide.black);
        }
    }

    /**
     * Default tags for a new game; case 258 calls this before restoreState2, so Event and the
     * player names from the setup bundle are applied after these defaults.
     */
    private void addGameHeaders() {
        getGame().addFieldToHeader("Black", getString(R.string.color_black));
        getGame().addFieldToHeader("White", getString(R.string.color_white));
        getGame().addFieldToHeader("Event", GameFormatter.getCasualGameName());
        // Formats today's date as a four-digit year, two-digit month and two-digit day joined by
        // dots, in the device's default locale.
        getGame().addFieldToHeader("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date()));
    }

    private void saveGameResult() {
        GameStorage storage = GameStorage.getInstance(getContext().getApplicationContext());
        Game game = getGame();

        // parse game result
        GameResult result = GameResult.ABORT;
        // Maps the PGN Result tag: a missing tag or "*" stays ABORT, "1-0" gives WHITEWINS, "0-1"
        // BLACKWINS, "1/2-1/2" DRAW, and any other text gives NONE.
        String res = game.getValueFromHeader("Result");
        if (res != null && !res.equals("*")) {
            if (res.equals("1-0"))
                result = GameResult.WHITEWINS;
            else if (res.equals("0-1"))
                result = GameResult.BLACKWINS;
            else if (res.equals("1/2-1/2"))
                result = GameResult.DRAW;
            else
                result = GameResult.NONE;
        }

        // The stored entry's format label is built from the White and Black header values, so it
        // depends on addGameHeaders or restoreState2 having set them.
        String format = GameStorage.buildFormat(game.getValueFromHeader("White"), game.getValueFromHeader("Black"));
        // save game to DB
        storage.addGame(format, new Date(), result, true, true, false, game.formPgn());
        // Marks the game saved, so a later onPause clears the stored last game instead of writing
        // this PGN again.
        gameSaved = true;
    }

    /**
     * Fills the game headers from the bundle
     */
    private void restoreState2(Bundle saved) {
        // Event and Site are written only when the bundle has them; the player names and ratings
        // go to updateHeaders even when they are null.
        String event = saved.getString("event");
        if (event != null)
            game.addFieldToHeader("Event", event);
        String site = saved.getString("site");
        if (site != null)
            game.addFieldToHeader("Site", site);
        String white = saved.getString("white_name"), white_elo = saved.getString("white_elo");
        String black = saved.getString("black_name"), black_elo = saved.getString("black_elo");
        updateHeaders(black, black_elo, white, white_elo);
    }

    private void restoreGameState(Bundle savedInstanceState) {
        // Reads the flag back after recreation; the player labels are then rebuilt from the header
        // values the game already holds.
        gameSaved = savedInstanceState.getBoolean("game_saved");

        // refresh headers name
        String black = game.getValueFromHeader("Black"), black_elo = game.getValueFromHeader("BlackElo");
        String white = game.getValueFromHeader("White"), white_elo = game.getValueFromHeader("WhiteElo");
        setPlayerNames(black, black_elo, white, white_elo);
    }

    @Override
    public void takeBack() {
        super.takeBack();
        // The board can change after a takeback, so the auto-invert rule is applied again.
        applyBoardOrientation();
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        DialogFragment dialog;

        // Save prompt shown by canLeave: Yes posts arg1 20 (save, then close) and No posts arg1 21
        // (discard, then close), the codes handled in onResultReceived.
        if ("localgame_save".equals(tag))
            dialog = new AlertDialogFragment().setMessage(getString(R.string.game_save))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Message.obtain(messageHandler, 254, 20, 0).sendToTarget();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Message.obtain(messageHandler, 254, 21, 0).sendToTarget();
                        }
                    });
        else if ("localgame_start".equals(tag))
            dialog = new LocalGameDialog().setHandler(messageHandler);
        else {
            // Tags not handled here are built by the base fragment.
            dialog = super.createDialog(tag, args);
        }
        return dialog;
    }

    @Override
    protected void onResultReceived(int requestCode, Bundle data) {
        // The hosting activity must implement GameCallback, or gameCallback is null in every case
        // here.
        switch (requestCode) {
            case 20:
                saveGameResult();
                // Empties the stored last game after a successful save so the login screen does
                // not offer to resume it.
                clearLastGame();
                gameCallback.onGameFinished(true);
                gameCallback.onGameClosed();
                break;
            case 21:
                clearLastGame();
                gameCallback.onGameFinished(false);
                gameCallback.onGameClosed();
                break;
            // Finishes without saving; no game was set up, so none is left to resume.
            case 257:
                gameSaved = true;
                gameCallback.onGameFinished(false);
                gameCallback.onGameClosed();
                break;
            case 258:
                addGameHeaders();
                restoreState2(data);
                // Starts the new game only after its headers are filled; resetGame also marks it
                // saved, so an untouched new game never prompts.
                resetGame(PlayerSide.examine);
                break;
        }
    }

    @Override
    public void onLayoutReady(View view, Bundle savedInstanceState) {
        super.onLayoutReady(view, savedInstanceState);
        // Only when the fragment is recreated; a first launch has no flag or headers to restore.
        if (savedInstanceState != null)
            restoreGameState(savedInstanceState);
    }

    @Override
    protected void onMove(Move move) {
        super.onMove(move);
        applyBoardOrientation();
        // Any move makes the game unsaved, so leaving will prompt and onPause will store the PGN.
        gameSaved = false;
    }

    @Override
    public void resetGame(PlayerSide side) {
        super.resetGame(side);
        gameSaved = true;
    }

    public void resumeLastGame() {
        // load the last saved game
        try {
            // Loads the PGN that onPause stored; if the engine throws NativeGamerException, the
            // trace is printed and updateClocks is skipped.
            loadPgn2(AppSettings.getLastGame(getContext()));
            updateClocks();
        } catch (Game.NativeGamerException e) {
            e.printStackTrace();
        }
    }

    public void startNewGame() {
        // Clears the player labels before the setup dialog, which supplies the new names through
        // case 258.
        setPlayerNames(null, null, null, null);
        // start new game
        showDialogByTagNoArgs("localgame_start");
    }

    public void clearLastGame() {
        // An empty string means no stored game; LoginActivity offers a resume only when the value
        // is not empty.
        AppSettings.setLastGame(getContext(), "");
        gameSaved = true;
    }

    public boolean canLeave() {
        // Returns false and shows the save prompt when unsaved; the caller then waits for the
        // onGameClosed callback instead of leaving right away.
        if (gameSaved)
            return true;
        showDialogByTagNoArgs("localgame_save");
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // check for Activity implementation
        if (context instanceof LocalGameFragment.GameCallback)
            gameCallback = (LocalGameFragment.GameCallback) context;
    }

    @Override
    public void onPause() {
        // Detached before the state is stored, so dialog results that arrive while paused are not
        // delivered to this fragment.
        messageHandler.detach();

        if (!gameSaved) {
            // Keeps the unsaved game in the preferences so it can be resumed at the next start.
            AppSettings.setLastGame(getContext(), getGame().formPgn());
        } else {
            // clear the prefs entry since the game was saved
            AppSettings.setLastGame(getContext(), "");
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        messageHandler.attach(this);
        applyBoardOrientation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the flag so restoreGameState can bring it back after recreation.
        outState.putBoolean("game_saved", gameSaved);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getHandlerSuffix() {
        return "local_game";
    }

    /**
     * Для взаимодействия с активностью
     */
    public interface GameCallback {
        /**
         * saved is true only after the Yes answer to the save prompt (code 20); No (code 21) and
         * code 257 pass false.
         */
        void onGameFinished(boolean saved);

        void onGameClosed();
    }
}
