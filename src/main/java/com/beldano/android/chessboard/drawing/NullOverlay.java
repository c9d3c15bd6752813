/*
 * Overlay at layer 0 whose attach and draw do nothing, for places that need an overlay object but
 * should show nothing.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;

/**
 * Overlay that draws nothing.
 */
public class NullOverlay implements BoardOverlay {
    public int getLayer() {
        return 0;
    }

    @Override
    public void attach(BoardContext board) {

    }

    @Override
    public void draw(Canvas canvas) {

    }
}
