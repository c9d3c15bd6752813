package com.beldano.android.chessplanet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.beldano.android.chessplanet.R;

/**
 * Takes PGN text typed or pasted by the player and opens it in BrowseGameActivity, which imports
 * it and offers to save it. The screen closes once the game is saved.
 */
public class ImportPgnActivity extends RestartingActivity {
    private EditText pgnText;

    private void importPgn() {
        Intent intent = new Intent(this, BrowseGameActivity.class);
        intent.setAction("beldano.intent.importpgn");
        intent.putExtra(Intent.EXTRA_TEXT, pgnText.getText().toString());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1003: the game was saved. On 1002 BrowseGameActivity has shown why the text could not
        // be read, and the text stays here to be mended; any other result left it unsaved.
        if (requestCode == 1 && resultCode == 1003) {
            Toast.makeText(this, R.string.game_saved_message, Toast.LENGTH_SHORT).show();
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_pgn);
        getSupportActionBar().setTitle(R.string.importpgn_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pgnText = (EditText) findViewById(R.id.importpgn_text);
        findViewById(R.id.importpgn_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importPgn();
            }
        });
    }
}
