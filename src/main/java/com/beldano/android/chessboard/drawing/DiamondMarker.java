/*
 * Draws a vertical stack of chevron marks in one square, with count and colour taken from a signed
 * decimal in the serialized data: positive gives yellow, negative red, and the magnitude sets how
 * many marks appear.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Highlight the square using diamond-shaped marks.
 */
public class DiamondMarker extends SingleSquareDrawable {
	private int direction;

    public DiamondMarker(String serializedData) {
		super(serializedData);
		// A '+' at index 3 is skipped before parsing, so "+2" gives 2 and "-1" keeps its sign;
		// unparsable text gives 1.
		direction = NumberParser.parseIntOrDefault(serializedData.substring(serializedData.charAt(3) == '+'
                ? 4 : 3), 10, 1);
		// Replaces the colour the base constructor parsed.
		color = direction > 0 ? Colors.YELLOW : Colors.RED;
	}

    @Override
    public int getLayer() {
        return 2;
    }

    @Override
    public Paint createPaint(boolean isStroke) {
        Paint p = super.createPaint(isStroke);
        p.setStrokeWidth(1);
        return p;
    }

    /**
     * Vertices (-s/1.5,0), (0,s), (s/1.5,0), (0,s/2) form a notched arrowhead pointing toward +y
     * for positive s; a negative s points it up.
     */
    public Path createDiamondPath(float diamondSize) {
		Path p = new Path();
		p.moveTo(-diamondSize / 1.5f, 0);
		p.lineTo(0, diamondSize);
		p.lineTo(diamondSize / 1.5f, 0);
        p.lineTo(0, diamondSize / 2);
        p.lineTo(-diamondSize / 1.5f, 0);
        p.close();
		return p;
	}

	@Override
	protected void drawShape(Canvas canvas) {
		float diamondSize = squareSize / 6.0f;
		if (direction > 0)
			diamondSize = -diamondSize;
		Path diamond = createDiamondPath(diamondSize);
		// A positive direction builds the path with a negative size, shifts it down by that size,
		// then restores the size for the later offsets.
		if (direction > 0) {
			diamond.offset(0, -diamondSize);
			diamondSize = -diamondSize;
		}
        diamond.offset(diamondSize, diamondSize / 3);
        diamond.offset(board.getPixelX(board.toBoardIndex(point.x)) - (squareSize / 2),
				board.getPixelY(board.toBoardIndex(point.y)) - (squareSize / 2));
		// With squareSize 60 each mark is 10 px tall and direction 3 draws three marks stepping 10
		// px down; direction 0 draws none.
		int diamondCount = direction > 0 ? direction : -direction;
		Paint paint = createPaint(false);
		Paint strokePaint = createPaint(true);
		for(int i = 0; i < diamondCount; i++) {
			canvas.drawPath(diamond, paint);
			canvas.drawPath(diamond, strokePaint);
            diamond.offset(0, diamondSize);
		}
	}
}
