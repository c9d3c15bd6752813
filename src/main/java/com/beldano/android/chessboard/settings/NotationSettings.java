/*
 * Notation settings with fixed defaults; the notation stylesheet comes from a raw resource, and
 * the board's text size is substituted into it.
 */
package com.beldano.android.chessboard.settings;

import android.content.Context;

import com.beldano.android.resources.R;
import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.util.TextLoader;

public class NotationSettings {

	/**
	 * Returns the notation styles with the text size filled in
	 */
	public String getNotationHtml(Context context) {
		// Every call reloads the resource and replaces each occurrence of the size placeholder
		// with the current text size.
		return loadNotationStyles(context).replace("%%NOTATION_TEXT_SIZE%%",
				Integer.toString(BoardSettings.getTextSize(context)));
	}

	public boolean isDefaultEnabled() {
		return true;
	}

	public int getDefaultCount() {
		return 2;
	}

	public int getDefaultGap() {
		return 0;
	}

	public int getDefaultInset() {
		return 0;
	}
	
	public int getDefaultOrigin() {
		return 0;
	}
	
	public String loadNotationStyles(Context context) {
		StringBuilder builder = new StringBuilder();
		TextLoader.readRawResource(context, builder, R.raw.notation_styles);
		return builder.toString();
	}
}
