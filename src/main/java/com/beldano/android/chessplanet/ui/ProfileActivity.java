package com.beldano.android.chessplanet.ui;

import android.content.BroadcastReceiver;
import android.os.Bundle;

import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;

/**
 * Hosts ProfileFragment, where the player edits their own profile, password and ignore list.
 */
public class ProfileActivity extends RestartingActivity {
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setTitle(R.string.title_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Closes the screen when the server session stops; unregistered in onDestroy.
        receiver = CoreClient.registerStopReceiver(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
