/*
 * Opens the CHESSPLANET SQLite database at schema version 6, holding the pgn_games and
 * personal_score tables, and hands out one shared helper through getInstance. Its database getters
 * add a reference per call, so each store's close releases only its own. onCreate builds the
 * current schema directly, while onUpgrade walks through the older versions one step at a time.
 * The step from version 3 rebuilds every row of the old games table as PGN text with headers,
 * stores it in pgn_games and drops the old table.
 */
package com.beldano.android.score;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldano.android.chessplanet.GameFormatter;
import com.beldano.net.GameResult;
import com.beldano.gamer.Game;

public class GamesDbHelper extends SQLiteOpenHelper {

    /**
     * Not volatile, but it is only read and written inside the synchronized getInstance.
     */
    private static GamesDbHelper instance;

    public GamesDbHelper(Context context) {
        // Version 6 is the schema onUpgrade must step up to; a null factory means the default
        // cursor.
        super(context, "CHESSPLANET", null, 6);
    }

    /**
     * One helper for GameStorage and PersonalScoreDb, so the database is created once even when
     * both open it at the same time from different threads. Only the first context is kept.
     */
    public static synchronized GamesDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GamesDbHelper(context);
        }
        return instance;
    }

    /**
     * Both stores close the database after each call, from different threads: each caller gets
     * its own reference, so its close leaves the database open for the other.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Adds a reference for the same reason as getWritableDatabase.
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Migrate games from the old games table to PGN records in pgn_games
     */
    private void migrateGames(SQLiteDatabase db) {

        // Reads every row of the games table; for each it loads the stored moves into a Game, adds
        // PGN headers built from the row, and inserts the formed PGN with its flags into
        // pgn_games.
        Cursor cursor = null;
        if (db != null) {
            cursor = db.query("games", null, null, null, null, null, null);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each read falls back to its default when the column is absent from the games
                    // table: a table without whiteelo gives 0, and without white gives "White".
                    final String white = getStringColumn(cursor, "white", "White");
                    final String black = getStringColumn(cursor, "black", "Black");
                    final String date = getStringColumn(cursor, "date", "?");
                    final int stopCause = getIntColumn(cursor, "result", GameResult.NONE.ordinal());
                    final short local = getShortColumn(cursor, "local", (short) 1);
                    final String pgn = getStringColumn(cursor, "game", "");
                    final int whiteElo = getIntColumn(cursor, "whiteelo", 0);
                    final int blackElo = getIntColumn(cursor, "blackelo", 0);
                    final int timeControl = getIntColumn(cursor, "timecontrol", 0);
                    final int increment = getIntColumn(cursor, "increment", 0);
                    final short isNew = getShortColumn(cursor, "new", (short) 0);

                    Game game = new Game();
                    try {
                        game.loadFlashAllLines(pgn);
                    } catch (Game.NativeGamerException e) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so a row
                        // whose moves fail to load is skipped and the loop still advances.
                        continue;
                    }

                    game.addFieldToHeader("Event",
                            GameFormatter.getCasualGameName() + GameFormatter.getTimeControlName(timeControl, increment));
                    game.addFieldToHeader("Site", GameFormatter.getServerName());
                    // Uses the first ten characters of the stored date text as the PGN Date
                    // header.
                    game.addFieldToHeader("Date", date.substring(0, 10));
                    game.addFieldToHeader("White", white);
                    game.addFieldToHeader("Black", black);
                    game.addFieldToHeader("WhiteElo", GameFormatter.formatPositive(whiteElo));
                    game.addFieldToHeader("BlackElo", GameFormatter.formatPositive(blackElo));
                    game.addFieldToHeader("TimeControl",
                            GameFormatter.formatClockTime(timeControl, increment));
                    // The stored result is used as an ordinal into GameResult, with NONE's ordinal
                    // when the column is absent.
                    game.addFieldToHeader("Result",
                            GameFormatter.formatResult(GameResult.values()[stopCause]));

                    String formattedPgn = game.formPgn();

                    // Marks the game as having variants when the formed PGN contains "(", which
                    // PGN uses to open a variation.
                    int hasVariants = 0;
                    if (formattedPgn.contains("(")) {
                        hasVariants = 1;
                    }

                    // Builds the name the same way GameStorage does, so migrated and newly saved
                    // games have names of one form.
                    String gameName = GameStorage.buildFormat(white, black);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("game_name", gameName);
                    contentValues.put("date", date);
                    contentValues.put("stop_cause", stopCause);
                    contentValues.put("new", isNew);
                    contentValues.put("local", local);
                    contentValues.put("variants", hasVariants);
                    contentValues.put("pgn", formattedPgn);
                    // Goes into the pgn_games table that onUpgrade creates just before calling
                    // this method.
                    db.insert("pgn_games", null, contentValues);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Returns defValue only when the column is absent (index -1); otherwise it returns the
     * cursor's value.
     */
    public int getIntColumn(Cursor cursor, String column, int defValue) {
        final int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0) {
            return cursor.getInt(columnIndex);
        } else {
            return defValue;
        }
    }

    public String getStringColumn(Cursor cursor, String column, String defValue) {
        final int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0) {
            return cursor.getString(columnIndex);
        } else {
            return defValue;
        }
    }

    public short getShortColumn(Cursor cursor, String column, short defValue) {
        final int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0) {
            return cursor.getShort(columnIndex);
        } else {
            return defValue;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the version 6 tables directly and no games table; pgn_games has the
        // same columns as in the version 3 upgrade step, with new defaulting to 1.
        db.execSQL(String.format(
                "CREATE TABLE %s (%s INTEGER primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, " +
                        "%s INTEGER DEFAULT 1, %s INTEGER, %s INTEGER, %s TEXT);",
                "pgn_games", "id", "game_name", "date", "stop_cause", "new", "local", "variants", "pgn"));
        db.execSQL(String.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER);",
                "personal_score", "score_login", "score_opponent", "score_wins", "score_loses", "score_draws"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 2) {
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER primary key autoincrement, "
                            + "%s TEXT, %s TEXT, %s INTEGER, %s INTEGER DEFAULT 1, %s INTEGER, %s INTEGER, %s TEXT);",
                    "games", "_id", "white", "black", "date", "result", "local", "game", "whiteelo", "blackelo",
                    "timecontrol", "new", "increment"));
        }

        // Each step moves oldVersion forward so the next block runs: upgrading from 1 to 6 adds
        // columns, then increment, then migrates to pgn_games, then creates personal_score.
        if ((oldVersion == 1) && (newVersion > 1)) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "games", "whiteelo"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "games", "blackelo"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "games", "timecontrol"));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1", "games", "new"));

            oldVersion = 2;
        }

        if ((oldVersion == 2) && (newVersion > 2)) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "games", "increment"));
            oldVersion = 3;
        }

        // Goes straight from 3 to 5; a SQLiteException skips the rest of this block, yet
        // oldVersion still becomes 5 so the personal_score step runs.
        if ((oldVersion == 3) && (newVersion > 3)) {
            try {
                db.execSQL(String.format(
                        "CREATE TABLE %s (%s INTEGER primary key autoincrement, %s TEXT, %s TEXT, %s INTEGER, " +
                                "%s INTEGER DEFAULT 1, %s INTEGER, %s INTEGER, %s TEXT);",
                        "pgn_games", "id", "game_name", "date", "stop_cause", "new", "local", "variants", "pgn"));
                migrateGames(db);
                db.execSQL(String.format("DROP TABLE %s", "games"));
            } catch (SQLiteException e) {
            }
            oldVersion = 5;
        }

        // Creates personal_score with the same columns as onCreate.
        if ((oldVersion == 5) && (newVersion > 5)) {
            db.execSQL(String.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER);",
                    "personal_score", "score_login", "score_opponent", "score_wins", "score_loses", "score_draws"));
        }
    }
}
