/*
 * Draws a single character centred on a square, stroked first with the foreground paint and then
 * the background paint, at seven-eighths of the square size.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Drawable text annotation.
 * This object draws one character centred on a square.
 */

public class TextAnnotation extends SingleSquareDrawable {

  private char symbol;

  public TextAnnotation(String s) {
    super(s);

    // '%' introduces a character given as two hex digits
    s = s.substring(5);
    // A lone '%' with fewer than two following characters makes substring(1, 3) throw; an
    // unparseable hex pair gives char 0.
    if (s.charAt(0) == '%')
      symbol = (char) NumberParser.parseIntOrDefault(s.substring(1, 3), 16, 0);
    else
      symbol = s.charAt(0);
  }

  @Override
  public int getLayer() {
    return 2;
  }

  @Override
  public Paint createPaint(boolean foreground) {
    Paint p = super.createPaint(foreground);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTextSize(squareSize * 0.875f);
    return p;
  }

  @Override
  protected void drawShape(Canvas canvas) {
    final float wDiv8 = squareSize / 8.0f;
    float x = board.getPixelX(board.toBoardIndex(point.x));
    // The baseline sits squareSize/16 above the square's bottom edge; for 48 px that is centre +
    // 24 - 3.
    float y = board.getPixelY(board.toBoardIndex(point.y)) + squareSize / 2.0f - wDiv8 / 2.0f;
    canvas.drawText(String.valueOf(symbol), x, y, createPaint(true));
    canvas.drawText(String.valueOf(symbol), x, y, createPaint(false));
  }

}
