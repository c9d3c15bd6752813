/*
 * Draws text scaled to fill the rectangle spanned by two squares, centred, with a grey outline
 * under a filled copy. Serialized data starting with 'T' gives the squares at indices 2–5, a hex
 * colour at 8–13 and escaped text from index 14.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class TextLabel extends MoveDrawable {
	private String text;

    public TextLabel(String serializedData) {
		super(serializedData);
		text = unescape(serializedData.substring(14));
	}

	private static float fitTextSize(Paint p, float fitWidth, float fitHeight, String text) {
		p.setTextSize(48);
		Rect r = new Rect();
		p.getTextBounds(text, 0, text.length(), r);
		// Measures the text at size 48 and scales linearly so it fits with 10 px to spare each
		// way, taking the tighter ratio; a 110 px wide box and text 200 px wide at 48 give
		// (110-10)*48/200 = 24.
		return Math.min((fitWidth - 10) * 48 / r.width(), (fitHeight - 10) * 48 / r.height());
	}

	private String unescape(String serializedText) {
		// Apostrophes are removed before percent-decoding, so they never appear in the label; a
		// pair that is not valid hex decodes to character 0.
		serializedText = serializedText.replaceAll("'", "");
		int percent = serializedText.indexOf('%');
		// Each '%' and the two hex digits after it become one character. The search resumes after the
		// decoded character until no further '%' is found.
		while(percent >= 0) {
			char c = (char)NumberParser.parseIntOrDefault(serializedText.substring(percent + 1, percent + 3), 16, 0);
			serializedText = serializedText.substring(0, percent) + c + serializedText.substring(percent + 3, serializedText.length());
			percent = serializedText.indexOf('%', percent + 1);
		}
		return serializedText;
	}

    @Override
    public int getLayer() {
        return 2;
    }

    @Override
	protected void drawShape(Canvas canvas) {
		Paint elementStrokePaint = createPaint(true);
		Paint elementPaint = createPaint(false);
        float left = Math.min(board.getPixelX(board.toBoardIndex(fromPoint.x)),
				board.getPixelX(board.toBoardIndex(toPoint.x))) - (squareSize / 2);
        float top = Math.min(board.getPixelY(board.toBoardIndex(fromPoint.y)),
				board.getPixelY(board.toBoardIndex(toPoint.y))) - (squareSize / 2);
        float right = Math.max(board.getPixelX(board.toBoardIndex(fromPoint.x)),
				board.getPixelX(board.toBoardIndex(toPoint.x))) + (squareSize / 2);
        float bottom = Math.max(board.getPixelY(board.toBoardIndex(fromPoint.y)),
				board.getPixelY(board.toBoardIndex(toPoint.y))) + (squareSize / 2);
		RectF r = new RectF(left, top, right, bottom);
		float fitTextSize = fitTextSize(elementStrokePaint, r.width(), r.height(), text);
		elementStrokePaint.setTextSize(fitTextSize);
		elementPaint.setTextSize(fitTextSize);
		Rect textRect = new Rect();
		elementStrokePaint.getTextBounds(text, 0, text.length(), textRect);
		// Subtracting the bounds' left and top offsets turns the measured box into a baseline
		// origin, centring the glyph bounds in the rectangle.
		float textX = -textRect.left + (left + right - textRect.width()) / 2.0f;
		float textY = -textRect.top + (top + bottom - textRect.height()) / 2.0f;
		// The stroke goes first so the coloured fill sits on top of it.
		canvas.drawText(text, textX, textY, elementStrokePaint);
		canvas.drawText(text, textX, textY, elementPaint);
	}

    @Override
    protected boolean shouldDraw() {
        return true;
    }
}
