/*
 * Draws a move arrow from MoveDrawable's fromPoint to toPoint, configured either by a hex property
 * string or by a color alone. drawShape takes one of two routes. An unhatched knight move goes
 * through drawKnightMove, which finds the matching entry in the parallel knight tables, builds a
 * five-point head with computeCurvePoints and a bent shaft with drawCurve. Every other move
 * becomes one straight path, built in a frame centred on the move's midpoint and rotated onto the
 * move direction. Each path is drawn with createPaint(true) and then with createPaint(false).
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Drawable arrow annotation between two squares.
 * Draws a straight arrow with an optional hatch fill (none, frequent, sparse),
 * or a curved arrow for a knight move without hatching.
 */

public class ArrowAnnotation extends MoveDrawable {

  /**
   * Parallel tables sharing index 0-7: knightDx/knightDy hold the eight knight offsets in squares,
   * curveDx/curveDy the base vector that computeCurvePoints turns to orient the head, and
   * curveSign the sign of those turns.
   */
  private final static byte[] knightDx = {1, 2, -1, -2, 2, 1, -2, -1};
  private final static byte[] knightDy = {2, 1, 2, 1, -1, -2, -1, -2};
  private final static byte[] curveDx = {-1, 0, 1, 0, 0, -1, 0, 1};
  private final static byte[] curveDy = {0, -1, 0, -1, 1, 0, 1, 0};
  private final static byte[] curveSign = {1, -1, -1, 1, 1, -1, -1, 1};

  private ArrowShape shape;
  /**
   * Decides both whether a knight move gets the curved form and how densely the straight shaft is
   * ticked.
   */
  private HatchStyle hatch;


  public ArrowAnnotation(String s) {
    super(s);
    // Bits 5-6 select the shape and bits 7-8 the hatch. HatchStyle has three values, so a hatch
    // field of 3 falls back to NONE.
    int arrowProperties = NumberParser.parseIntOrDefault(s.substring(7), 16, 0);
    // The two-bit field gives 0-3, which is always a valid ArrowShape index; unparseable text
    // yields 0, so SIMPLE and NONE.
    shape = ArrowShape.values()[(arrowProperties & 0x60) >> 5];
    int hatchIndex = (arrowProperties & 0x180) >> 7;
    hatch = hatchIndex < HatchStyle.values().length ? HatchStyle.values()[hatchIndex] : HatchStyle.NONE;
  }

  /**
   * With no property string the arrow is straight and unhatched, so knight moves still take the
   * curved form.
   */
  public ArrowAnnotation(int color) {
    super(color);
    shape = ArrowShape.SIMPLE;
    hatch = HatchStyle.NONE;
  }


  /**
   * Draws the knight shaft as two quadratic curves: from head point e out to the from-square
   * centre (x2, y2), then back to p2. The long leg's control offset is half its pixel length and
   * the short leg's is a fifth, reversed. For squareSize 40 and offsets (1, 2): x1 = -8, y1 = 40,
   * and since |x1| < |y1|, x3 = 4 and y3 = 0. The return curve's control is thus shifted 4 px
   * sideways, which gives the shaft its width.
   */
  private void drawCurve(Canvas canvas, Vector2 e, Vector2 p2, float x2, float y2, int dx, int dy) {
    Path path = new Path();
    path.moveTo(e.x, e.y);
    int x1 = dx == 2 || dx == -2 ? squareSize * dx / 2 : -(squareSize * dx * 1 / 5);
    int y1 = dy == 2 || dy == -2 ? squareSize * dy / 2 : -(squareSize * dy * 1 / 5);
    int x3 = Math.abs(x1) < Math.abs(y1) ? -x1 / 2 : 0;
    int y3 = Math.abs(x1) < Math.abs(y1) ? 0 : -y1 / 2;
    path.quadTo(x2 + x1, y2 + y1, x2, y2);
    path.quadTo(x2 + x1 + x3, y2 + y1 + y3, p2.x, p2.y);
    canvas.drawPath(path, createPaint(true));
    canvas.drawPath(path, createPaint(false));
  }

  /**
   * Open polyline through v in order; drawCurve later joins its two ends into one outline.
   */
  private void drawPolyline(Vector2[] v, Canvas canvas) {
    Path path = new Path();
    path.moveTo(v[0].x, v[0].y);
    for (int i = 1; i < v.length; i++)
      path.lineTo(v[i].x, v[i].y);
    canvas.drawPath(path, createPaint(true));
    canvas.drawPath(path, createPaint(false));
  }

  // builds the five points of the arrow head at the end of a knight move
  private Vector2[] computeCurvePoints(float x, float y, byte dx, byte dy, byte sign) {
    // v[2] is the tip. v[1] and v[3] lie squareSize*length1 from it, about 30.6 px for squareSize
    // 40. v[0] and v[4] step back about 12.0 px, turned with opposite signs. So v[0]..v[4] trace
    // one shaft edge, a barb, the tip, the other barb and the other shaft edge.
    Vector2[] v = new Vector2[5];
    Vector2 p;
    final float length1 = 0.7648875f;
    final float length2 = 0.3004625f;
    p = new Vector2(dx, dy);
    v[2] = new Vector2(x, y);
    p.rotate(sign * 1.2349558f);
    p.setLength(squareSize * length1);
    v[1] = Vector2.add(v[2], p);
    p.negate();
    p.rotate(sign * 0.470404f);
    p.setLength(squareSize * length2);
    v[0] = Vector2.add(v[1], p);
    p = new Vector2(dx, dy);
    p.rotate(sign * 0.21017689f);
    p.setLength(squareSize * length1);
    v[3] = Vector2.add(v[2], p);
    p.negate();
    p.rotate(-sign * 0.470404f);
    p.setLength(squareSize * length2);
    v[4] = Vector2.add(v[3], p);
    return v;
  }

  /**
   * Only the first matching table entry is drawn; if none matches the board-index offsets, nothing
   * is drawn.
   */
  private void drawKnightMove(Canvas canvas) {
    for (int i = 0; i < 8; i++) {
      // The board-index y difference is compared with -knightDy, while the pixel tip is offset by
      // +knightDy squares, so the tables treat board y and pixel y as running opposite ways.
      if (board.toBoardIndex(toPoint.x) - board.toBoardIndex(fromPoint.x) == knightDx[i] &&
          board.toBoardIndex(toPoint.y) - board.toBoardIndex(fromPoint.y) == -knightDy[i]) {
        int x1 = board.getPixelX(board.toBoardIndex(fromPoint.x));
        int y1 = board.getPixelY(board.toBoardIndex(fromPoint.y));
        int x2 = board.getPixelX(board.toBoardIndex(fromPoint.x)) + knightDx[i] * squareSize;
        int y2 = board.getPixelY(board.toBoardIndex(fromPoint.y));
        Vector2[] vertices = computeCurvePoints(x2, y2 + knightDy[i] * squareSize,
            curveDx[i], curveDy[i], curveSign[i]);
        drawPolyline(vertices, canvas);
        // The shaft runs from v[4] through the from-square centre and ends at v[0], closing the
        // head's open polyline.
        drawCurve(canvas, vertices[4], vertices[0], x1, y1, knightDx[i], knightDy[i]);
        break;
      }
    }
  }

  /**
   * The product of absolute differences is 2 only for offsets of 1 and 2 in either order: (1, -2)
   * gives 2, while (2, 2) gives 4 and (0, 3) gives 0.
   */
  private boolean isKnightMove() {
    return Math.abs(toPoint.x - fromPoint.x) * Math.abs(toPoint.y - fromPoint.y) == 2;
  }

  @Override
  public int getLayer() {
    return 3;
  }

  @Override
  protected void drawShape(Canvas canvas) {
    if (isKnightMove() && hatch == HatchStyle.NONE) {
      drawKnightMove(canvas);
    } else {
      final float widthOneEight = squareSize / 8f;
      final float widthTwoNinths = squareSize * 2f / 9f;
      Path p = new Path();
      int x1 = board.getPixelX(board.toBoardIndex(fromPoint.x));
      int y1 = board.getPixelY(board.toBoardIndex(fromPoint.y));
      int x2 = board.getPixelX(board.toBoardIndex(toPoint.x));
      int y2 = board.getPixelY(board.toBoardIndex(toPoint.y));
      int dX = x2 - x1;
      int dY = y2 - y1;
      // The move length is measured in squares; a one-square diagonal at squareSize 40 gives
      // sqrt(3200)/40 ≈ 1.414.
      float length = (float) Math.sqrt(dX * dX + dY * dY) / squareSize;
      float cursor = 0f;
      // The arrow spans -L/2..L/2 along x, with L = length*squareSize. perimeter is the shaft
      // length left before the head, and xBase is the tail.
      float perimeter = length * squareSize - squareSize / 1.5f;
      float xBase = length * (-squareSize / 2);
      if (hatch != HatchStyle.NONE) {
        float tickSize = hatch == HatchStyle.FREQUENT ? widthOneEight : widthTwoNinths;
        // Each tick is a trapezoid one tickSize wide, followed by an equal gap, whose half-height
        // grows linearly toward widthOneEight. For squareSize 40, a 3-square move and FREQUENT
        // ticks: L = 120, perimeter ≈ 93.3 and tick = 5, which gives 9 ticks at cursor 0..80.
        while (cursor + 2 * tickSize < perimeter) {
          p.moveTo(cursor + xBase, widthOneEight * cursor / perimeter);
          p.lineTo(cursor + tickSize + xBase, widthOneEight * (cursor + tickSize) / perimeter);
          p.lineTo(cursor + tickSize + xBase, -widthOneEight * (cursor + tickSize) / perimeter);
          p.lineTo(cursor + xBase, -widthOneEight * cursor / perimeter);
          p.close();
          cursor += 2 * tickSize;
        }
      }
      // The solid part starts where ticking stopped (0 when unhatched) and runs into the head.
      // Barbs reach 3/8 of a square each side at L/2 - squareSize/1.5, and the tip sits at L/2.
      p.moveTo(cursor + xBase, widthOneEight * cursor / perimeter);
      p.lineTo(squareSize / 2 * length - squareSize / 2, widthOneEight);
      p.lineTo(squareSize / 2 * length - squareSize / 1.5f, 3 * widthOneEight);
      p.lineTo(squareSize / 2 * length, 0f);
      p.lineTo(squareSize / 2 * length - squareSize / 1.5f, -widthOneEight * 3);
      p.lineTo(squareSize / 2 * length - squareSize / 2, -widthOneEight);
      p.lineTo(cursor + xBase, -widthOneEight * cursor / perimeter);
      p.close();
      Point midPoint = new Point((x2 + x1) / 2, (y2 + y1) / 2);
      // atan2 gives radians, while Canvas.rotate takes degrees about the midpoint. The nested
      // save/restore pairs hand the canvas back unchanged to later drawables.
      float angle = (float) (180 * Math.atan2(dY, dX) / Math.PI);
      canvas.save();
      canvas.rotate(angle, midPoint.x, midPoint.y);
      canvas.save();
      canvas.translate(midPoint.x, midPoint.y);
      canvas.drawPath(p, createPaint(true));
      canvas.drawPath(p, createPaint(false));
      canvas.restore();
      canvas.restore();
    }
  }

  private enum ArrowShape {
    SIMPLE, ALTERNATIVE1, ALTERNATIVE2, ALTERNATIVE3, TWO_SIDE
  }

  /**
   * Ordinals match the two-bit hatch field read in the constructor.
   */
  private enum HatchStyle {
    NONE, FREQUENT, SPARSE
  }

}
