/*
 * Stores chess games as rows of the pgn_games table through the shared GamesDbHelper, with one
 * process-wide instance created lazily by getInstance. Each database method opens the database,
 * runs one query, insert, update or delete, and closes it again before returning. Readers turn
 * rows into GameRecord objects, mapping the stored stop_cause ordinal back to GameResult and
 * falling back to ABORT when it is out of range. Dates are stored as text in the pattern
 * yyyy.MM.dd HH:mm:ss, and the new, local and variants flags as 1 or 0.
 */
package com.beldano.android.score;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.beldano.net.GameResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GameStorage {

	/**
	 * Volatile, so the unlocked read in getInstance sees either null or a fully constructed store.
	 */
	private static volatile GameStorage instance;
	private final GamesDbHelper helper;

	protected GameStorage(Context context) {
		// Takes the shared helper so this store and any other user of GamesDbHelper.getInstance
		// work on one open helper.
		helper = GamesDbHelper.getInstance(context);
	}

	public static GameStorage getInstance(Context context) {
		// Reads the volatile field once on the fast path; the second check under the lock stops
		// two threads from both creating a store, and the context is used only by the call that
		// creates it.
		GameStorage localInstance = instance;
		if (localInstance == null) {
			synchronized (GameStorage.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new GameStorage(context);
				}
			}
		}
		return localInstance;
	}

	/**
	 * Build formatted game name from opponent names
	 */
	public static String buildFormat(String whiteName, String blackName) {
		// Doubles each percent sign so the result works as a String.format pattern whose only
		// specifier is the %s between the names: "A%" and "B" give "A%% %s B", and formatting that
		// with "vs" yields "A% vs B".
		whiteName = whiteName.replaceAll("%", "%%");
		blackName = blackName.replaceAll("%", "%%");
		return whiteName + " %s " + blackName;
	}

	/**
	 * Get number of stored games
	 */
	public int countGames() {
		int count = 0;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			if (db != null) {
				// Fetches only the id column of every row; the cursor's row count is the result,
				// and it stays 0 when no database is returned or the query throws SQLiteException.
				Cursor cursor = db.query("pgn_games", new String[] { "id" }, null, null, null, null, null);
				if (cursor != null) {
					count = cursor.getCount();
					cursor.close();
				}
			}
		} catch (SQLiteException e) {
			return count;
		} finally {
			try {
				if (db != null)
					db.close();
			} catch (SQLiteException e) {
				// A failed close still returns the count already read.
				return count;
			}
		}
		return count;
	}

	/**
	 * Delete game from DB
	 */
	public int deleteGame(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns the number of deleted rows, 0 when no row has that id; unlike the read methods,
		// SQLite exceptions here reach the caller.
		int result = db.delete("pgn_games", "id=?", new String[] { String.valueOf(id) });
		db.close();
		return result;
	}

	public long updateGame(int id, Date date, GameResult stopCause, boolean isLocal, boolean isNew, boolean hasVariants,
			String game) {
		// Same pattern and default locale as addGame, so updated and inserted rows hold dates in
		// one text format; game_name is left unchanged.
		String text = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(date);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", text);
		// Stores the enum ordinal, so reordering GameResult constants changes how existing rows
		// read back.
		values.put("stop_cause", stopCause.ordinal());
		values.put("new", isNew ? 1 : 0);
		values.put("local", isLocal ? 1 : 0);
		values.put("variants", hasVariants ? 1 : 0);
		values.put("pgn", game);
		long result = db.update("pgn_games", values, "id=?", new String[] { String.valueOf(id) });
		db.close();
		return result;
	}

	public long addGame(String gameName, Date date, GameResult stopCause, boolean isLocal, boolean isNew,
			boolean hasVariants, String game) {
		String dateString = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(date);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("game_name", gameName);
		values.put("date", dateString);
		values.put("stop_cause", stopCause.ordinal());
		values.put("new", isNew ? 1 : 0);
		values.put("local", isLocal ? 1 : 0);
		values.put("variants", hasVariants ? 1 : 0);
		values.put("pgn", game);
		// Returns the new row id, or -1 when the insert fails.
		long id = db.insert("pgn_games", null, values);
		db.close();
		return id;
	}

	/**
	 * Puts rows fromIndex through toIndex inclusive, newest id first, into displayData under keys
	 * counted from 0: fromIndex 20 and toIndex 29 give up to ten records with keys 0 to 9. Keys
	 * beyond those written are left as they were.
	 */
	public void loadGames(SparseArray<GameRecord> displayData, int fromIndex, int toIndex) {
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				String orderBy = "id DESC";
				if (db != null) {
					cursor = db.query("pgn_games", null, null, null, null, null, orderBy);
				}
				if (cursor != null) {
					// When fromIndex is past the last row the move fails and nothing is added.
					if (cursor.moveToPosition(fromIndex)) {
						int i = 0;
						// The position is checked before each row is read, and moveToNext ends the
						// loop early when fewer rows remain than requested.
						while (cursor.getPosition() <= toIndex) {
							final int id = cursor.getInt(cursor.getColumnIndex("id"));
							final String gameName = cursor
									.getString(cursor.getColumnIndex("game_name"));
							final String date = cursor.getString(cursor.getColumnIndex("date"));
							final int stopIndex = cursor.getInt(cursor.getColumnIndex("stop_cause"));
							GameResult stopCause = GameResult.ABORT;
							if ((stopIndex >= 0) && (stopIndex < GameResult.values().length)) {
								stopCause = GameResult.values()[stopIndex];
							}
							final boolean isNew = cursor.getInt(cursor.getColumnIndex("new")) == 1;
							final boolean isLocal = cursor.getInt(cursor.getColumnIndex("local")) == 1;
							final boolean hasVariants = cursor
									.getInt(cursor.getColumnIndex("variants")) == 1;
							final String pgn = cursor.getString(cursor.getColumnIndex("pgn"));
							GameRecord record = new GameRecord(id, gameName, date, stopCause, isNew, isLocal,
									hasVariants, pgn);
							displayData.put(i++, record);
							if (!cursor.moveToNext()) {
								break;
							}
						}
					}
					cursor.close();
				}
			} finally {
				// Closing in finally releases this call's database reference even if reading a row
				// throws.
				if (db != null)
					db.close();
			}
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Reset the <code>new</code> flag of the given games, updating ten rows per statement
	 */
	public void clearNewFlags(ArrayList<Long> gameIds) {
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder where = new StringBuilder();
		ContentValues values = new ContentValues();
		values.put("new", 0);
		for (int i = 0; i < gameIds.size(); ++i) {
			long id = gameIds.get(i);
			// True for every id except the first of a batch, so OR goes only between ids.
			if ((i + 1) % 10 != 1) {
				where.append(" OR ");
			}
			where.append("id=");
			where.append(String.valueOf(id));
			if ((i + 1) % 10 == 0) {
				// Flushes after the tenth id and empties the builder so the next batch starts
				// without a leading OR.
				db.update("pgn_games", values, where.toString(), null);
				where.delete(0, where.length());
			}
		}
		// Sends the last partial batch, if any.
		if (where.length() > 0) {
			db.update("pgn_games", values, where.toString(), null);
		}
		db.close();
	}

	public String getGamePgn(long id) {
		String pgn = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				if (db != null) {
					// Returns null when no row has that id or a SQLiteException occurs.
					cursor = db.query("pgn_games", new String[] { "pgn" }, "id = ?",
							new String[] { String.valueOf(id) }, null, null, null);
				}
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						pgn = cursor.getString(cursor.getColumnIndex("pgn"));
					}
					cursor.close();
				}
			} finally {
				if (db != null)
					db.close();
			}
		} catch (SQLiteException e) {
		}
		return pgn;
	}

	public GameRecord getGame(long id) {
		GameRecord game = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				if (db != null) {
					cursor = db.query("pgn_games", null, "id=" + String.valueOf(id), null, null, null, null);
				}
				if (cursor != null) {
					// A new cursor starts before the first row, so this reads only the first
					// match.
					if (cursor.moveToNext()) {
						final int gameId = cursor.getInt(cursor.getColumnIndex("id"));
						final String gameName = cursor.getString(cursor.getColumnIndex("game_name"));
						final String date = cursor.getString(cursor.getColumnIndex("date"));
						final int stopIndex = cursor.getInt(cursor.getColumnIndex("stop_cause"));
						GameResult stopCause = GameResult.ABORT;
						if ((stopIndex >= 0) && (stopIndex < GameResult.values().length)) {
							stopCause = GameResult.values()[stopIndex];
						}
						final boolean isNew = cursor.getInt(cursor.getColumnIndex("new")) == 1;
						final boolean isLocal = cursor.getInt(cursor.getColumnIndex("local")) == 1;
						final boolean hasVariants = cursor
								.getInt(cursor.getColumnIndex("variants")) == 1;
						final String pgn = cursor.getString(cursor.getColumnIndex("pgn"));
						game = new GameRecord(gameId, gameName, date, stopCause, isNew, isLocal, hasVariants,
								pgn);
					}
					cursor.close();
				}
			} finally {
				if (db != null)
					db.close();
			}
		} catch (SQLiteException e) {
		}
		return game;
	}

	/**
	 * Sets the flag to 1 and returns the rows changed, 0 when the id is missing; markNotNew works
	 * the same way with 0.
	 */
	public int markNew(long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("new", 1);
		int rowsModified = db.update("pgn_games", values, "id=?", new String[] { String.valueOf(id) });
		db.close();
		return rowsModified;
	}

	public int markNotNew(long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("new", 0);
		int rowsModified = db.update("pgn_games", values, "id=?", new String[] { String.valueOf(id) });
		db.close();
		return rowsModified;
	}
}
