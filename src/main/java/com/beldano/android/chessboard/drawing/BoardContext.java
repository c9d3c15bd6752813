/*
 * Supplies overlays with the square size, Android context and pixel positions for board columns
 * and rows.
 */
package com.beldano.android.chessboard.drawing;

import android.content.Context;

/**
 * View that displays the overlay.
 */
public interface BoardContext {
    int getPixelX(int col);
    int getPixelY(int row);
    int toBoardIndex(int screenIndex);
    int getSquareSize();
    Context getContext();
}
