/*
 * Shades one translucent rectangle covering every square between the from and to cells, drawn at
 * layer 0 with alpha 50.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Shade the range of squares between from and to cells.
 */
public class RangeHighlight extends MoveDrawable {

    public RangeHighlight(String serializedData) {
        super(serializedData);
    }

    @Override
    public int getLayer() {
        return 0;
    }

    @Override
    public Paint createPaint(boolean isStroke) {
        Paint p = super.createPaint(isStroke);
        p.setStrokeWidth(0);
        // Overrides the alpha of 150 set by the base paint.
        p.setAlpha(50);
        return p;
    }

    @Override
    protected void drawShape(Canvas canvas) {
        Paint paint = createPaint(false);
        // Edges run from the smaller centre minus floor(squareSize/2) to the larger centre plus
        // ceil(squareSize/2), so with squareSize 45 one square spans 22 px left and 23 px right,
        // exactly 45 px.
        canvas.drawRect(Math.min(board.getPixelX(board.toBoardIndex(fromPoint.x)),
                board.getPixelX(board.toBoardIndex(toPoint.x))) - (squareSize / 2),
                Math.min(board.getPixelY(board.toBoardIndex(fromPoint.y)),
                        board.getPixelY(board.toBoardIndex(toPoint.y))) - (squareSize / 2),
                Math.max(board.getPixelX(board.toBoardIndex(fromPoint.x)),
                        board.getPixelX(board.toBoardIndex(toPoint.x))) + ((squareSize + 1) / 2),
                Math.max(board.getPixelY(board.toBoardIndex(fromPoint.y)),
                        board.getPixelY(board.toBoardIndex(toPoint.y))) + + ((squareSize + 1) / 2), paint);
    }

    @Override
    protected boolean shouldDraw() {
        // Unlike the inherited check, equal from and to cells still draw, shading a single square.
        return true;
    }
}
