/*
 * Hosts the engine fragment for playing or analysing a game. onCreate chooses the fragment's mode
 * from the intent extras, starting a new game when there are none, and logs a launch event with a
 * content type. When back is pressed with unsaved changes, a dialog asks whether to save. Its
 * buttons post message 254 to the static engineHandler with arg1 0 (save) or 1 (close), the same
 * codes onResultReceived handles. The handler is attached to this activity only between onResume
 * and onPause.
 */
package com.beldano.android.chessplanet.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;

import com.beldano.android.chessboard.ui.EngineFragment.EngineListener;
import com.beldano.android.chessplanet.R;
import com.beldano.android.score.GameStorage;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.gamer.Game;
import com.beldano.net.GameResult;

import java.util.Date;

public class EngineActivity
        extends RestartingActivity
        implements EngineListener {

    private static final DeferredHandler engineHandler = new DeferredHandler();

    private PlanetEngineFragment engineFragment;

    /**
     * Maps the PGN "Result" header to a GameResult: "1-0" is a white win, "0-1" a black win and
     * "1/2-1/2" a draw. A missing header or "*" stays ABORT, and any other value becomes NONE. The
     * game is then stored with both player names, the current date and the PGN text.
     */
    private void saveGame() {
        GameStorage storage = GameStorage.getInstance(getApplicationContext());
        GameResult result = GameResult.ABORT;
        Game myGame = engineFragment.getGame();
        String strResult = myGame.getValueFromHeader("Result");

        // analyse the Result header and map its values to the appropriate GameResult values
        if (strResult != null && !strResult.equals("*")) {
            if (strResult.equals("1-0")) {
                result = GameResult.WHITEWINS;
            } else if (strResult.equals("0-1")) {
                result = GameResult.BLACKWINS;
            } else if (strResult.equals("1/2-1/2")) {
                result = GameResult.DRAW;
            } else {
                result = GameResult.NONE;
            }
        }

        // The analysis flag is true only when the fragment has an analysis and is not in play
        // mode.
        storage.addGame(GameStorage.buildFormat(
                myGame.getValueFromHeader("White"),
                myGame.getValueFromHeader("Black")),
                new Date(),
                result,
                true,
                true,
                engineFragment.hasGameAnalysis() && !engineFragment.isPlayMode(),
                myGame.formPgn());
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        DialogFragment res = null;

        if ("browsegame_save".equals(tag)) {
            res = new AlertDialogFragment().setMessage(getString(R.string.game_save)).
                    setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // save the game, then close the activity
                            Message.obtain(engineHandler, 254, 0, 0).sendToTarget();
                            // Both messages go to the same handler in this order, so the save
                            // request is handled before the close request.
                            Message.obtain(engineHandler, 254, 1, 0).sendToTarget();
                        }
                    }).setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // "No" only closes the activity, and the changes are dropped.
                            Message.obtain(engineHandler, 254, 1, 0).sendToTarget();
                        }
                    });
        } else {
            // Tags this activity does not handle are passed to the parent class.
            res = super.createDialog(tag, args);
        }

        return res;
    }

    @Override
    public void onEngineStop() {
        // Rebuilds the options menu so its items reflect the stopped engine.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResultReceived(int resultCode, Bundle data) {
        if (resultCode == 0) {
            saveGame();
        } else if (resultCode == 1) {
            finish();
        } else {
            super.onResultReceived(resultCode, data);
        }
    }

    @Override
    public void onEngineMessage(String message) {
        // Each engine message replaces the activity title.
        setTitle(message);
    }

    @Override
    public void onBackPressed() {
        boolean originalMode = engineFragment.isModified();
        boolean mode = originalMode;

        // The save prompt appears only when the fragment reports changes. Otherwise back behaves
        // as usual.
        if (mode) {
            showDialogByTagNoArgs("browsegame_save");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_engine);

        // if activity title bar is shown, setup the back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // content type reported to analytics; stays empty when the activity is recreated
        String contentType = "";
        // The fragment is declared in the layout, so it can only be found after setContentView.
        engineFragment = (PlanetEngineFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_engine_game);

        // Mode selection runs only on first creation. After recreation the fragment keeps its own
        // state.
        if (bundle == null) {
            Bundle source = getIntent().getExtras();

            if (source == null) {
                // Without extras the activity opens a new game in play mode.
                engineFragment.startNewGame();
                contentType = "play";
            } else {
                // launch the engine mode passed by the caller
                boolean playMode = source.getBoolean("key_play_mode");
                // Missing keys read as false. For example, extras without either key give the
                // content type "analysis".
                boolean analyseMode = source.getBoolean("key_analyse_game");

                // determine content type for analytical purposes
                if (playMode) {
                    contentType = "play";
                } else if (analyseMode) {
                    contentType = "game_analysis";
                } else {
                    contentType = "analysis";
                }

                // The full extras are passed on, so the fragment reads its own keys from them.
                engineFragment.loadGame(getIntent().getExtras());
            }
        }

        // report that the Engine activity has been launched
        Bundle analyticsParams = new Bundle();
        analyticsParams.putString("content_type", contentType);

        // The event is logged on every creation, including recreation, when the content type is
        // empty.
        getChessApplication().logEvent("engine_launched", analyticsParams);
    }

    @Override
    protected void onPause() {
        // The handler is detached before super.onPause, so queued save or close messages wait
        // until it is attached again.
        engineHandler.detach();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        engineHandler.attach(this);
    }
}
