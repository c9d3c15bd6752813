package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class BaseOverlay implements BoardOverlay {
	protected int color;
	protected int squareSize;
    protected BoardContext board;
	protected static final int outlineColor = Color.rgb(90, 90, 90);

    /**
     * Construct new instance.
     *
     * @param color color value
     */
    public BaseOverlay(int color) {
        this.color = color;
    }

	/**
	 * Construct new instance.
	 *
     * @param serializedData either color code or hex color
	 */
	public BaseOverlay(String serializedData) {
		// 'T' codes carry a hex colour at 8..13. Others use a colour letter at index 2.
		char commandCode = serializedData.charAt(0);
		if (commandCode == 'T') {
            color = Colors.HexColorParser.parse(serializedData.substring(8, 14));
		} else {
            color = Colors.ColorCodeParser.colorFor(commandCode, serializedData.charAt(2));
		}
	}

    /**
     * Create paint object.
     *
     * @param isStroke flag indicating that it is a stroke paint
     * @return paint object
     */
    public Paint createPaint(boolean isStroke) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(2);
        if (isStroke) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(outlineColor);
        } else {
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
        }
        // Alpha is set after setColor, because setColor also replaces alpha.
        p.setAlpha(150);
        return p;
    }

	protected abstract boolean shouldDraw();

    protected abstract void drawShape(Canvas canvas);

    @Override
    public void attach(BoardContext board) {
        this.board = board;
    }

    @Override
    public void draw(Canvas canvas) {
        // attach must have been called, or board is null here.
        if(shouldDraw()) {
            // This is refreshed on every draw, so size changes to the board take effect.
            squareSize = board.getSquareSize();
            drawShape(canvas);
        }
    }
}
