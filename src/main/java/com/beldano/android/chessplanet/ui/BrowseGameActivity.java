/*
 * Shows a game for browsing, loaded either from PGN text shared through the import action or from
 * a stored game chosen by database id, and can write it back to GameStorage. Leaving with unsaved
 * changes opens a yes/no dialog whose buttons post messages with what 254 and arg1 0 or 1 to a
 * static DeferredHandler; onResultReceived handles item 0 by saving and item 1 by finishing. The
 * handler is attached in onResume and detached in onPause. Volume keys step through moves whenever
 * the setting is enabled.
 */
package com.beldano.android.chessplanet.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.beldano.android.chessboard.ui.BrowseGameFragment;
import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.score.GameStorage;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.net.GameResult;
import com.beldano.gamer.Game;

import java.util.Date;

public class BrowseGameActivity extends RestartingActivity
        implements BrowseGameFragment.BrowseGameCallback {
    /**
     * Being static, one instance is shared by every instance of this activity; it is bound to the
     * current one only between onResume and onPause.
     */
    private static final DeferredHandler handler = new DeferredHandler();

    private BrowseGameFragment gameFragment = null;
    /**
     * -1 means the game has no database row yet, so saveGame inserts a new row instead of updating
     * one.
     */
    private int gameDbId = -1;

    private void importPgn(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            // Parsing into a separate Game first validates the text; the fragment only receives it
            // when loadPgn does not throw.
            try {
                Game game = new Game();
                game.loadPgn(text);
                gameFragment.loadGame(text, true);
            }
            catch (Game.NativeGamerException x) {
                // Result code 1002 tells the caller the import failed; the dialog shows the
                // exception text, and its OK button posts arg1 1, the value onResultReceived
                // treats as finish.
                setResult(1002);

                Bundle args = new Bundle();
                args.putString("key_reason", x.toString());
                showDialogByTag("browsegame_fail_import_pgn", args);
            }
        }
    }

    private void loadSavedGame(Bundle args) {
        // Without the id key nothing is loaded; keeping the id makes a later save update this row.
        if (args.containsKey("game_db_id")) {
            gameDbId = args.getInt("game_db_id");
            GameStorage db = GameStorage.getInstance(getApplicationContext());
            gameFragment.loadGame(db.getGamePgn(gameDbId), false);
        }
    }

    private void saveGame() {
        GameStorage db = GameStorage.getInstance(getApplicationContext());
        // Mapping of the Result header: missing or "*" stays ABORT, "1-0" gives WHITEWINS, "0-1"
        // gives BLACKWINS, "1/2-1/2" gives DRAW, and any other text gives NONE.
        GameResult result = GameResult.ABORT;

        Game game = gameFragment.getGame();

        String pgnResult = game.getValueFromHeader("Result");
        if (pgnResult != null && !pgnResult.equals("*"))
            if (pgnResult.equals("1-0"))
                result = GameResult.WHITEWINS;
            else
                if (pgnResult.equals("0-1"))
                    result = GameResult.BLACKWINS;
                else
                    if (pgnResult.equals("1/2-1/2"))
                        result = GameResult.DRAW;
                    else
                        result = GameResult.NONE;

        if (gameDbId >= 0)
            db.updateGame(gameDbId, new Date(), result,
                    true, true, false, game.formPgn());
        else {
            String player = game.getValueFromHeader("White");
            String opponent = game.getValueFromHeader("Black");
            // A new row gets its event text built from the White and Black headers, passed as
            // found and possibly null.
            String event = GameStorage.buildFormat(player, opponent);

            db.addGame(event, new Date(), result,
                    true, true, false, game.formPgn());
        }
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        if ("browsegame_fail_import_pgn".equals(tag))
            return new AlertDialogFragment()
                    .setMessage(args.getString("key_reason"))
                    .setNeutralButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Message.obtain(handler,
                                            254, 1, 0).sendToTarget();
                                }
                            });
        else
        if ("browsegame_save".equals(tag))
            return new AlertDialogFragment()
                    .setMessage(getString(R.string.game_save))
                    .setPositiveButton(getString(R.string.button_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Both messages go to the same handler in this order, so the
                                    // save (arg1 0) is queued before the close (arg1 1).
                                    Message.obtain(handler,
                                            254, 0, 0).sendToTarget();
                                    Message.obtain(handler,
                                            254, 1, 0).sendToTarget();
                                }
                            })
                    .setNegativeButton(getString(R.string.button_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Choosing no discards the changes and posts only the close
                                    // message.
                                    Message.obtain(handler,
                                            254, 1, 0).sendToTarget();
                                }
                            });
        else
            return super.createDialog(tag, args);
    }

    @Override
    public void onAnimationStop() {

    }

    @Override
    public void onAnimationStart() {
    }

    @Override
    protected void onResultReceived(int item, Bundle args) {
        switch (item) {
            case 0:
                saveGame();
                // 1003 reports to the caller that the game was saved.
                setResult(1003);
                break;
            case 1:
                finish();
                break;
            default:
                super.onResultReceived(item, args);
                break;
        }
    }

    @Override
    public void onAnalyse(Bundle args) {
        Intent intent = new Intent(this, EngineActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // There is no read-only check here: with the setting on, volume keys always navigate. They
        // act only on ACTION_UP, so one press moves one step, and both events are consumed.
        boolean hasHandled = true;

        if (!AppSettings.isVolumeButtonsEnabled(this))
            hasHandled = super.dispatchKeyEvent(event);
        else
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                gameFragment.goToNextMove();
        }
        else
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                gameFragment.goToPrevMove();
        }
        else
            hasHandled = super.dispatchKeyEvent(event);

        return hasHandled;
    }

    @Override
    public void onBackPressed() {
        // The save prompt appears only when isModified returns true; otherwise back works
        // normally.
        if (gameFragment.isModified())
            showDialogByTagNoArgs("browsegame_save");
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_game);
        getSupportActionBar().setTitle(R.string.title_browse_game);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gameFragment = (BrowseGameFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_browse_game);

        // Initial content is loaded only on first creation. The import action takes precedence
        // over extras, and a launch with neither leaves the fragment unchanged.
        if (savedInstanceState == null) {
            Intent launcher = getIntent();
            String action = launcher.getAction();
            Bundle extras = launcher.getExtras();

            if (action != null && action.equals("beldano.intent.importpgn"))
                importPgn(launcher);
            else
                if (extras != null)
                    loadSavedGame(extras);
        }

        addWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppHelper.handleMenuItem(this, item.getItemId()))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        handler.detach();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs on each menu preparation, so the feedback entry stays hidden even after the
        // menu is invalidated.
        menu.findItem(R.id.feedback).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.attach(this);
    }
}
