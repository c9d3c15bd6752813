/*
 * Holds a name, a score and an optional marked flag that the two-argument constructor leaves null.
 * BY_SCORE puts higher scores first and breaks ties by case-insensitive name.
 */
package com.beldano.table;

import java.util.Comparator;

class ScoreEntry {
	String name;
	Double score;
	Boolean marked;
	public static final Comparator<ScoreEntry> BY_SCORE = new Comparator() {
		public int compareEntries(ScoreEntry rc1, ScoreEntry rc2) {
			return rc2.score.equals(rc1.score) ?
				rc1.name.compareToIgnoreCase(rc2.name) :
				rc2.score.compareTo(rc1.score);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareEntries((ScoreEntry)o1, (ScoreEntry)o2);
		}
	};

	ScoreEntry(String n, Double sc) {
		name = n;
		score = sc;
		marked = null;
	}

	ScoreEntry(String n, Double sc, Boolean m) {
		name = n;
		score = sc;
		marked = m;
	}
}
