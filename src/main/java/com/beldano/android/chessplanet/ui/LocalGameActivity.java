package com.beldano.android.chessplanet.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.R;

/**
 * Hosts LocalGameFragment for a two-player game on this device. The extra "launchgamebody"
 * resumes the game left unsaved last time; without it a new game is set up.
 */
public class LocalGameActivity extends RestartingActivity
        implements LocalGameFragment.GameCallback {
    private LocalGameFragment gameFragment;

    @Override
    public void onGameFinished(boolean saved) {
        if (saved)
            Toast.makeText(this, R.string.game_saved_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The fragment is done with the game (saved, dropped or never set up), so the screen closes.
     */
    @Override
    public void onGameClosed() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // canLeave asks to save an unsaved game and answers later through the callbacks.
        if (gameFragment.canLeave())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_game);
        getSupportActionBar().setTitle(R.string.localgame_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gameFragment = (LocalGameFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_local_game);

        // After recreation the fragment keeps its own game.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("launchgamebody", false))
                gameFragment.resumeLastGame();
            else
                gameFragment.startNewGame();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return AppHelper.handleMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);
    }
}
