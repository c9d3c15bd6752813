/*
 * Hosts the live-game fragment and carries out what it asks for: refreshing the options menu,
 * opening the engine screen with given arguments, setting the title, closing the menu or
 * finishing. Menu building, item handling and back navigation are all delegated to the fragment.
 * Volume keys step through moves only when the setting is on and the fragment reports read-only. A
 * stop receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.beldano.android.chessplanet.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;

public class ActiveGameActivity extends RestartingActivity
        implements ActiveGameFragment.ActiveGameCallbacks {
    private BroadcastReceiver receiver;
    private ActiveGameFragment gameFragment;

    /**
     * Holds a title requested before the action bar exists; onCreate applies it and clears it.
     */
    private String pendingTitle = "";

    @Override
    public void onGameUpdated() {
        // Invalidating makes the system call onPrepareOptionsMenu again, so the fragment can
        // update its items for the new game state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onAnalyse(Bundle args) {
        Intent intent = new Intent(this, EngineActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void setGameTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
        else
            pendingTitle = title;
    }

    @Override
    public void onGameLeft() {
        closeOptionsMenu();
    }

    @Override
    public void onGameClosed() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the setting on and a read-only fragment, volume-down is consumed on both its down
        // and up events but moves forward only on ACTION_UP, so one press steps one move; while
        // the game is playable, every key goes to the default handling.
        boolean hasHandled = true;

        if (!AppSettings.isVolumeButtonsEnabled(this))
            hasHandled = super.dispatchKeyEvent(event);
        else
        if (!gameFragment.isReadOnly())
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
        // Back is ignored entirely when the fragment refuses to leave the game.
        if (gameFragment.canLeaveGame())
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_game);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (!pendingTitle.isEmpty()) {
            getSupportActionBar().setTitle(pendingTitle);
            pendingTitle = "";
        }

        gameFragment = (ActiveGameFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_active_game);
        // Launch extras are applied only on first creation, not again when the activity is
        // recreated.
        if (savedInstanceState == null)
            gameFragment.restoreState2(getIntent().getExtras());

        receiver = CoreClient.registerStopReceiver((Activity) this);

        initContent();
        addWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.active_game, menu);
        inflater.inflate(R.menu.common, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras; the same fragment then loads
        // them, and the menu is rebuilt.
        setIntent(intent);
        supportInvalidateOptionsMenu();
        gameFragment.restoreState2(intent.getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (gameFragment.handleMenuItem(menuItem))
            return true;
        else
            return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        gameFragment.updateMenu(menu);
        return true;
    }
}
