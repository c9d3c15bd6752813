package com.beldano.table;

/**
 * Interface Localizer is responsible for translating of common UI verbiage to a target locale
 *
 */
public interface Localizer {
	/**
	 * Message key enumeration.
	 *
	 */
	public enum MessageKey {
		/**
		 * The table renderers look these keys up, so localize must return a string for each key
		 * they use.
		 */
		PLAYERNAME,
		TOURS,
		UNSUPPORTED,
		SCORE,
		PLACE,
		RATING,
		PLAYERS,
		LEFT,
		HERE
	}
	
	/**
	 * Retrieves a message string for given key
	 * @param key key to use to look up the string
	 * @return localized string to use for UI
	 */
	String localize(MessageKey key);

}
