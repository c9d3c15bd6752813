/*
 * Keeps a tally of wins, losses and draws in the personal_score table, one row per (score_login,
 * score_opponent) pair. addWin, addLoss and addDraw go through updateScore, which creates a zero
 * row on first use and then adds its deltas to the stored counters. Each operation opens the
 * writable database from the shared GamesDbHelper and closes it before returning. SQLiteException
 * is printed and not passed on to the caller.
 */
package com.beldano.android.score;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Класс, обеспечивающий работу с базой личного счета
 *
 */
public class PersonalScoreDb
{
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile PersonalScoreDb instance;

	private final GamesDbHelper mDbHelper;

	protected PersonalScoreDb(Context context)
	{
		mDbHelper = GamesDbHelper.getInstance(context);
	}

	/**
	 * Only the first call's context builds the instance; contexts passed to later calls are
	 * ignored.
	 */
	public static PersonalScoreDb getInstance(Context context)
	{
		PersonalScoreDb localInstance = instance;
		if (localInstance == null)
		{
			synchronized (PersonalScoreDb.class)
			{
				localInstance = instance;
				if (localInstance == null)
				{
					instance = localInstance = new PersonalScoreDb(context);
				}
			}
		}
		return localInstance;
	}

	/* 
	 *  Обновление очков друг-соперник
	 */
	private void updateScore(String userName, String opponent, int wins, int loses, int draws)
	{ 
		// Read, add, write: the row's counters are read, the deltas are added, and the row is
		// updated. Example: a stored 3 wins, 1 loss and 2 draws plus addLoss gives 3, 2, 2.
		try
		{	
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			try 
			{
				Cursor c = null;
				String[] columns = { "score_wins", "score_loses", "score_draws" };
				String where = String.format("%s = ? AND %s = ?", "score_login", "score_opponent");
				String[] whereArgs = { userName, opponent };
				c = db.query("personal_score", columns, where, whereArgs, null, null, null);
				// When no row exists for the pair, a zero row is inserted and the query is
				// repeated so the update below finds it.
				if (c != null && c.getCount() == 0) 
				{
					insertScore(db, userName, opponent);
					c.close();
					c = db.query("personal_score", columns, where, whereArgs, null, null, null);
				}
				if (c != null && c.getCount() > 0)
				{
					if (c.moveToFirst())
					{
						int curWins = c.getInt(c.getColumnIndex("score_wins"));
						int curLoses = c.getInt(c.getColumnIndex("score_loses"));
						int curDraws = c.getInt(c.getColumnIndex("score_draws"));
						ContentValues values = new ContentValues();
						values.put("score_wins", curWins + wins);
						values.put("score_loses", curLoses + loses);
						values.put("score_draws", curDraws + draws);
						db.update("personal_score", values, where, whereArgs);
					}
					c.close();
				}
			} 
			finally
			{
				// The database is closed even if a query or update throws.
				if (db != null)
					db.close();
			}
		} 
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	/* 
	 *  Добавление информации о результате
	 */
	protected void insertScore(SQLiteDatabase db, String userName, String opponent)
	{
		// Starts a pair with all three counters at zero. It inserts without checking for an
		// existing row, so callers check first, as updateScore does.
		ContentValues values = new ContentValues();
		values.put("score_login", userName); 
		values.put("score_opponent", opponent);
		values.put("score_wins", 0);
		values.put("score_loses", 0);
		values.put("score_draws", 0);
		db.insert("personal_score", null, values);
	}

	/* 
	 *  Добавление победы
	 */
	public void addWin(String userName, String opponent)
	{
		updateScore(userName, opponent, 1, 0, 0);
	}

	/* 
	 *  Добавление поражения
	 */
	public void addLoss(String userName, String opponent)
	{ 
		updateScore(userName, opponent, 0, 1, 0);
	}

	/* 
	 *  Добавление ничьей
	 */
	public void addDraw(String userName, String opponent)
	{
		updateScore(userName, opponent, 0, 0, 1);
	}

	/* 
	 *  Получение информации о личном счете
	 */
	public int[] getScores(String userName, String opponent)
	{ 
		// Holds wins, losses and draws in that order, and stays all zero when no row exists or a
		// SQLiteException occurs.
		int[] res = {0,0,0};
		Cursor c = null;
		try
		{	
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			try 
			{
				String[] columns = { "score_wins", "score_loses", "score_draws" };
				String where = String.format("%s = ? AND %s = ?", "score_login", "score_opponent");
				String[] whereArgs = { userName, opponent };
				c = db.query("personal_score", columns, where, whereArgs, null, null, null);
				if (c != null && c.getCount() > 0)
				{
					if (c.moveToFirst())
					{
						int curWins = c.getInt(c.getColumnIndex("score_wins"));
						int curLoses = c.getInt(c.getColumnIndex("score_loses"));
						int curDraws = c.getInt(c.getColumnIndex("score_draws"));
						res = new int[] {curWins, curLoses, curDraws};
					} 
					
					c.close();
				}
			} 
			finally
			{
				if (c != null)
					c.close();
				if (db != null)
					db.close();
			}
		} 
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	/* 
	 *  Удаление информации о личном счете
	 */
	public void deleteScore(String userName, String opponent)
	{ 
		try
		{	
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			try 
			{
				String where = String.format("%s = ? AND %s = ?", "score_login", "score_opponent");
				String[] whereArgs = { userName, opponent };
				// Removes the pair's row; when there is none, nothing changes and no error is
				// raised.
				db.delete("personal_score", where, whereArgs);
			} 
			finally
			{
				if (db != null)
					db.close();
			}
		} 
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}
}
