package com.beldano.android.score;

import com.beldano.net.GameResult;

import java.io.Serializable;

/**
 *
 * Класс, описывающий отдельную партию
 */
public class GameRecord implements Serializable
{
	private final int id;
	private final String gameName;
	private final String date;
	/**
	 * Serializing a record also serializes this GameResult, so GameResult must be serializable
	 * too.
	 */
	private final GameResult stopCause;
	private final boolean isNew;
	private final boolean isLocal;
	private final boolean hasVariants;
	private final String pgn;

	/**
	 * No argument is checked. Null strings are stored and returned as given.
	 */
	public GameRecord(int id, String gameName, String date, GameResult stopCause, boolean isNew, boolean isLocal, boolean hasVariants, String pgn)
	{
		this.id = id;
		this.gameName = gameName;
		this.date = date;
		this.stopCause = stopCause;
		this.isNew = isNew;
		this.isLocal = isLocal;
		this.hasVariants = hasVariants;
		this.pgn = pgn;
	}
	/**
	 * @return the id
	 */
	public long getId()
	{
		// The value is widened from an int field, so it always lies within the int range.
		return id;
	}
	/**
	 * @return the game name, "<white> %s <black>"
	 */
	public String getGameName()
	{
		return gameName;
	}
	/**
	 * @return the date
	 */
	public String getDate()
	{
		return date;
	}
	/**
	 * @return the stop cause
	 */
	public GameResult getStopCause()
	{
		return stopCause;
	}
	/**
	 * @return the new flag
	 */
	public boolean isNew()
	{
		return isNew;
	}
	/**
	 * @return the local flag
	 */
	public boolean isLocal()
	{
		return isLocal;
	}
	/**
	 * @return the variants flag
	 */
	public boolean hasVariants()
	{
		return hasVariants;
	}
	/**
	 * @return the PGN
	 */
	public String getPgn()
	{
		return pgn;
	}
}
