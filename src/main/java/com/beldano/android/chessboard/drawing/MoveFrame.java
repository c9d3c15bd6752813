/*
 * Outlines the from and to squares of a move with a 3 px stroke in the constructor's colour. Both
 * squares start at (0,0), so the inherited check skips drawing until setFrom and setTo give
 * different squares.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Draws a frame around each of the two squares (from and to).
 */
public class MoveFrame extends MoveDrawable {

	private Paint paint = new Paint();

    public MoveFrame(int color) {
        super(color);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(this.color);
    }

	private Path createSquarePath(Point point) {
		Path p = new Path();
        // Half a square is subtracted from the pixel position to reach the edge; the 1 px inset
        // and 3 px reduction keep the stroke inside the square.
        int left = board.getPixelX(board.toBoardIndex(point.x)) - (squareSize / 2) + 1;
        int top = board.getPixelY(board.toBoardIndex(point.y)) - (squareSize / 2) + 1;
        p.addRect(left, top, left + squareSize - 3, top + squareSize - 3, Path.Direction.CW);
		return p;
	}

    @Override
    public int getLayer() {
        return 2;
    }

    @Override
	protected void drawShape(Canvas canvas) {
		canvas.drawPath(createSquarePath(fromPoint), paint);
		canvas.drawPath(createSquarePath(toPoint), paint);
	}
}
