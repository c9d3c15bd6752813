/*
 * Drawing that is attached to a board context, reports a layer number and paints onto a canvas.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;

public interface BoardOverlay {
    int getLayer();
    void draw(Canvas canvas);
    void attach(BoardContext board);
}
