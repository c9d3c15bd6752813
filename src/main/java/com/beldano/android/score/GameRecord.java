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
	private final String white;
	private final String black;
	/**
	 * Serializing a record also serializes this GameResult, so GameResult must be serializable
	 * too.
	 */
	private final GameResult position;
	private final boolean rated;
	private final boolean finished;
	private final boolean published;
	private final String comment;

	/**
	 * No argument is checked. Null strings are stored and returned as given.
	 */
	public GameRecord(int id, String white, String black, GameResult position, boolean rated, boolean finished, boolean published, String comment)
	{
		this.id = id;
		this.white = white;
		this.black = black;
		this.position = position;
		this.rated = rated;
		this.finished = finished;
		this.published = published;
		this.comment = comment;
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
	 * @return the white
	 */
	public String getWhite()
	{
		return white;
	}
	/**
	 * @return the black
	 */
	public String getBlack()
	{
		return black;
	}
	/**
	 * @return the position
	 */
	public GameResult getPosition()
	{
		return position;
	}
	/**
	 * @return the rated
	 */
	public boolean isRated()
	{
		return rated;
	}
	/**
	 * @return the finished
	 */
	public boolean isFinished()
	{
		return finished;
	}
	/**
	 * @return the published
	 */
	public boolean isPublished()
	{
		return published;
	}
	/**
	 * @return the comment
	 */
	public String getComment()
	{
		return comment;
	}
}
