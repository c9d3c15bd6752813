package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Drawable square annotation.
 * This object draws thick lined square outlines around
 * the from and to squares of the annotated move.
 * The foreground outline uses the annotation color.
 */

public class SquareAnnotation extends MoveDrawable {

  public SquareAnnotation(int color) {
    super(color);
  }

  private Path buildSquarePath(Point sq) {
    Path p = new Path();
    // The +1 offset and -3 size keep the 3 px stroke inside the square. With squareSize 60 the
    // rect spans 1..58 from the square's left edge.
    int x = board.getPixelX(board.toBoardIndex(sq.x)) - squareSize / 2 + 1;
    int y = board.getPixelY(board.toBoardIndex(sq.y)) - squareSize / 2 + 1;
    p.addRect(x, y, x + squareSize - 3, y + squareSize - 3, Path.Direction.CW);
    return p;
  }

  @Override
  public int getLayer() {
    return 2;
  }

  @Override
  public Paint createPaint(boolean foreground) {
    Paint paint = super.createPaint(foreground);
    // Anti-aliasing is off so the 3 px outline stays on whole pixels.
    paint.setAntiAlias(false);
    paint.setStrokeWidth(3);
    if (foreground)
      paint.setColor(color);
    return paint;
  }

  @Override
  protected void drawShape(Canvas canvas) {
    // Both squares get the first paint before either gets the second, so where the outlines
    // overlap, the createPaint(false) strokes end on top.
    canvas.drawPath(buildSquarePath(fromPoint), createPaint(true));
    canvas.drawPath(buildSquarePath(toPoint), createPaint(true));
    canvas.drawPath(buildSquarePath(fromPoint), createPaint(false));
    canvas.drawPath(buildSquarePath(toPoint), createPaint(false));
  }


}
