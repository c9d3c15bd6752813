package com.beldano.c.model;

import java.io.Serializable;

/**
 * The mobile filter of the online players list: a rating range, a range of names and the most
 * players to show.
 */
public class ListFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	public int minRating;
	public int maxRating;
	public String minName;
	public String maxName;
	public int maxLength;

	public ListFilter(int minRating, int maxRating, String minName, String maxName, int maxLength) {
		this.minRating = minRating;
		this.maxRating = maxRating;
		this.minName = minName;
		this.maxName = maxName;
		this.maxLength = maxLength;
	}

	/**
	 * Whether the filter narrows the list: anything but the defaults (ratings 0 to 4000, no
	 * names, 200 players).
	 */
	public boolean isEnabled() {
		return minRating > 0 || maxRating < 4000 || !minName.isEmpty() || !maxName.isEmpty()
				|| maxLength != 200;
	}
}
