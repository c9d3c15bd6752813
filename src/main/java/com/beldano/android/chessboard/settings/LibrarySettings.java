/*
 * Process-wide holder for the active NotationSettings, guarded by the class lock. getSettings
 * creates and logs a default instance when none has been applied. applySettings swaps in a new
 * instance, then re-applies the stored board settings and notation table.
 */
package com.beldano.android.chessboard.settings;

import android.content.Context;

import com.beldano.android.Analytics;
import com.beldano.gamer.Game;

public class LibrarySettings {

	private static NotationSettings settings = null;

	public static synchronized NotationSettings getSettings() {
		if (settings == null) {
			Analytics.log(LibrarySettings.class.getName(), "No override found for default settings of chess board library");
			settings = new NotationSettings();
		}
		return settings;
	}
	
	public static synchronized void applySettings(Context context, NotationSettings newSettings) {
		settings = newSettings;
		// Each board setting is read and written back unchanged, so its setter runs again with the
		// current value.
		com.beldano.android.chessboard.BoardSettings.setPieceTheme(context,
				com.beldano.android.chessboard.BoardSettings.getPieceTheme(context));
		com.beldano.android.chessboard.BoardSettings.setBoardTheme(context,
				com.beldano.android.chessboard.BoardSettings.getBoardTheme(context));
		com.beldano.android.chessboard.BoardSettings.setMarkerTheme(context,
				com.beldano.android.chessboard.BoardSettings.getMarkerTheme(context));
		com.beldano.android.chessboard.BoardSettings.setBigBoard(context,
				com.beldano.android.chessboard.BoardSettings.isBigBoard(context));
		// Language 1 selects the national table and 2 the figurine table; any other value leaves
		// the game's table as it was.
		int oldLanguage = com.beldano.android.chessboard.BoardSettings.getNotationLanguage(context);
		com.beldano.android.chessboard.BoardSettings.setNotationLanguage(context, oldLanguage);
		// apply notation style from the stored language
		if (oldLanguage == 1) {
			Game.setNationalTable(BoardUtils.getNationalNotation(context));
		} else if (oldLanguage == 2) {
			Game.setNationalTable(BoardUtils.getFigurineNotation(context));
		}
	}
}
