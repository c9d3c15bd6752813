/*
 * Public-field record pairing a drawable with an index and kind; index starts at -1, kind at 0 and
 * icon at null.
 */
package com.beldano.android.chessboard.data;

import android.graphics.drawable.Drawable;

public class IconSpec {
	public int index = -1;
	
	public int kind = 0;
	
	public Drawable icon = null;
}
