/*
 * Draws one of eight symbols on a single square. Four of them are outlines built as paths and
 * stroked in the annotation colour; the other four are pictures rendered from raw SVG resources.
 * The symbol index is hex text taken after the descriptor's first five characters. drawShape
 * dispatches on the type. Picture bitmaps are created on first use for each square size and reused
 * afterwards from a static cache, whose access is serialised on one lock.
 */
package com.beldano.android.chessboard.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.SparseArray;

import java.util.Hashtable;

/**
 * Drawable symbol annotation on a single square.
 * Supports 8 types of symbols: shapes drawn as paths and pictures loaded from SVG resources.
 */

public class SymbolAnnotation extends SingleSquareDrawable {

  private SymbolType type;

  public SymbolAnnotation(String s) {
    super(s);
    // A parse failure gives 0, so SQUARE. A value of 8 or more has no SymbolType, and
    // values()[picture] throws ArrayIndexOutOfBoundsException.
    int picture = NumberParser.parseIntOrDefault(s.substring(5), 16, 0);
    type = SymbolType.values()[picture];
  }

  private void drawSymbol(Canvas canvas) {
    float x = board.getPixelX(board.toBoardIndex(point.x));
    float y = board.getPixelY(board.toBoardIndex(point.y));
    // For odd square sizes the drawing centre is moved half a pixel right and down; with
    // squareSize 41 it sits at x + 0.5.
    if ((squareSize & 1) == 1) {
      x += 0.5f;
      y += 0.5f;
    }
    // width matches the stroke set in createPaint. SQUARE and CIRCLE are inset by half a stroke so
    // the outer edge reaches the square's edge. For squareSize 48: width 4, size 24, and SQUARE
    // half = 22, so a 44 px path plus 2 px of stroke each side gives 48.
    float width = squareSize / 12.0f;
    float size = squareSize / 2.0f;
    Path p = new Path();
    switch (type) {
      case SQUARE: {
        float half = size - width / 2.0f;
        p.addRect(x - half, y - half, x + half, y + half, Path.Direction.CW);
        break;
      }
      case CIRCLE:
        p.addCircle(x, y, size - width / 2.0f, Path.Direction.CW);
        break;
      case CROSS: {
        float half = size - width;
        p.moveTo(x - half, y - half);
        p.lineTo(x + half, y + half);
        p.moveTo(x - half, y + half);
        p.lineTo(x + half, y - half);
        break;
      }
      case SMALL_CROSS:
        p.moveTo(x - size / 2.f, y - size / 2.f);
        p.lineTo(x + size / 2.f, y + size / 2.f);
        p.moveTo(x - size / 2.f, y + size / 2.f);
        p.lineTo(x + size / 2.f, y - size / 2.f);
        break;
      // Picture types are never sent here by drawShape; returning avoids stroking an empty path.
      default:
        return;
    }
    canvas.drawPath(p, createPaint(true));
  }

  /**
   * A null bitmap (picture could not be rendered) draws nothing. For odd sizes squareSize/2 rounds
   * down, so with 41 the bitmap is scaled into a 40 px rectangle.
   */
  private void drawPicture(Canvas canvas) {
    Bitmap bm = SymbolCache.getBitmap(type, squareSize, board.getContext());
    if (bm != null) {
      int x = board.getPixelX(board.toBoardIndex(point.x));
      int y = board.getPixelY(board.toBoardIndex(point.y));
      canvas.drawBitmap(bm, null, new Rect(x - squareSize / 2, y - squareSize / 2,
          x + squareSize / 2, y + squareSize / 2), null);
    }
  }

  @Override
  public int getLayer() {
    return 1;
  }

  /**
   * setAlpha must follow setColor, because setColor replaces the alpha with the colour's own.
   */
  @Override
  public Paint createPaint(boolean foreground) {
    Paint p = super.createPaint(foreground);
    p.setStrokeWidth(squareSize / 12.0f);
    p.setColor(color);
    p.setAlpha(200);
    return p;
  }

  @Override
  protected void drawShape(Canvas canvas) {
    switch (type) {
      case SQUARE:
      case CIRCLE:
      case CROSS:
      case SMALL_CROSS:
        drawSymbol(canvas);
        break;
      case CROCK:
      case MUSHROOM:
      case STRAWBERRY:
      case SWEET:
        drawPicture(canvas);
        break;
    }
  }

  /**
   * Ordinals are the index read from the descriptor; the first four are path shapes and the last
   * four are pictures.
   */
  public enum SymbolType {
    SQUARE, CIRCLE, CROSS, SMALL_CROSS,
    CROCK, MUSHROOM, STRAWBERRY, SWEET
  }

  /**
   * Two-level cache: a SparseArray keyed by square size, holding a Hashtable per symbol type.
   */
  private static class SymbolCache {
    /* Synchronization */
    private static final Object lock = new Object();
    /* Cache for loaded bitmaps */
    private static SparseArray<Hashtable<SymbolType, Bitmap>> cache = null;

    /**
     * Returns bitmap for the requested type of symbol.
     * First checks cache, and loads if bitmap hasn't been read before for the requested size.
     */
    public static Bitmap getBitmap(SymbolType type, int size, Context context) {
      // Check and load both happen under the lock, so each size and type is rendered at most once
      // even across threads.
      synchronized (lock) {
        if (cache == null) cache = new SparseArray<>();
        Hashtable<SymbolType, Bitmap> sizeCache = cache.get(size);
        if (sizeCache == null) cache.put(size, (sizeCache = new Hashtable<>()));
        Bitmap bitmap = sizeCache.get(type);
        if (bitmap == null) {
          bitmap = loadBitmap(type, size, context);
          // Null results are not stored, so a failed load is retried on the next call.
          if (bitmap != null) sizeCache.put(type, bitmap);
        }
        return bitmap;
      }
    }

    /**
     * Renders the SVG raw resource of the symbol into a bitmap of the requested size.
     * NOTE: do not call directly, use {@link #getBitmap(SymbolType, int, Context)} instead.
     */
    private static Bitmap loadBitmap(SymbolType type, int size, Context context) {
      // Path types map to no resource and return null.
      String resource = null;
      Bitmap bitmap = null;
      switch (type) {
        case CROCK:
          resource = "markers_picture_crock";
          break;
        case MUSHROOM:
          resource = "markers_picture_mushroom";
          break;
        case SWEET:
          resource = "markers_picture_sweet";
          break;
        case STRAWBERRY:
          resource = "markers_picture_strawberry";
          break;
      }
      if (resource != null) {
        try {
          int resId = context.getResources().getIdentifier(resource, "raw", context.getPackageName());
          // getIdentifier returns 0 when no raw resource has that name.
          if (resId != 0) {
            com.caverock.androidsvg.SVG svgImage = com.caverock.androidsvg.SVG.getFromResource(context, resId);
            // A document width of -1 skips rendering, and null is returned.
            if (svgImage.getDocumentWidth() != -1) {
              svgImage.setDocumentWidth(size);
              svgImage.setDocumentHeight(size);
              bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
              svgImage.renderToCanvas(new Canvas(bitmap));
            }
          } else {
            throw new IllegalArgumentException("Cant find resource name: R.raw." + resource);
          }
        } catch (com.caverock.androidsvg.SVGParseException e) {
          System.err.println("Error while parsing file: " + resource + ".svg");
          e.printStackTrace();
          // Parse failures are logged and rethrown to the caller of getBitmap; leaving the
          // synchronized block releases the lock.
          throw new NullPointerException("Can't access file " + resource + ".svg. SVGParseException.");
        }
      }
      return bitmap;
    }
  }

}
