/*
 * Draws a bordered bar whose filled part covers progress/max of the view's width, or of its height
 * rising from the bottom when vertical. The fill color runs from the start color through the
 * middle color to the end color as progress grows. The constructor reads the colors and direction
 * from styled attributes. onSizeChanged lays out both rectangles from the current progress.
 * setProgress recolors the fill, moves its free edge and schedules a redraw; onDraw then paints
 * the fill and the outline.
 */
package com.beldano.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.beldano.resources.AppResources;

/**
 * Draws progress filled with a color blended from the start color through the middle color to the end color.
 */
public class ColoredProgressView extends View {
  private final Paint borderPaint;
  private final Paint fillPaint;
  private final Rect borderRect;
  private final Rect progressRect;

  private int progress = 0;
  private int max = 100;
  private boolean vertical = false;

  private int startColor = 0xFFFF4747; // red
  private int middleColor = 0xFFFEF947; // yellow
  private int endColor = 0xFF48FF55; // green

  public ColoredProgressView(Context context,
      AttributeSet attrs) {
    super(context, attrs);

    borderRect = new Rect();
    progressRect = new Rect();

    borderPaint = new Paint();
    fillPaint = new Paint();

    int borderColor = 0xFF000000, sColor, mColor, eColor;
    TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ColoredProgressView);
    // getResourceId returns the -1 default when the attribute is unset, so the >= 0 test keeps the
    // built-in color in that case; the same pattern repeats for the three fill colors.
    int borderColorResId = a.getResourceId(AppResources.Styleable.ColoredProgressView_borderColor, -1);
    if (borderColorResId >= 0) {
      borderColor = ContextCompat.getColor(context, borderColorResId);
    }

    sColor = a.getResourceId(AppResources.Styleable.ColoredProgressView_startColor, -1);
    if (sColor >= 0) {
      startColor = ContextCompat.getColor(context, sColor);
    }

    mColor = a.getResourceId(AppResources.Styleable.ColoredProgressView_middleColor, -1);
    if (mColor >= 0) {
      middleColor = ContextCompat.getColor(context, mColor);
    }

    eColor = a.getResourceId(AppResources.Styleable.ColoredProgressView_endColor, -1);
    if (eColor >= 0) {
      endColor = ContextCompat.getColor(context, eColor);
    }

    int direction = a.getInt(AppResources.Styleable.ColoredProgressView_direction, 0);
    // Any non-zero direction value selects vertical filling; 0 or an absent attribute means
    // horizontal.
    vertical = direction != 0;

    // Every attribute has been read by this point, so the TypedArray can be returned to its pool.
    a.recycle();

    borderPaint.setColor(borderColor);
    borderPaint.setStyle(Paint.Style.STROKE);
    // A stroke width of 0 draws the outline as a hairline.
    borderPaint.setStrokeWidth(0);

    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setStrokeWidth(0);
  }

  /**
   * The float division keeps fractional ratios: a width of 200 with progress 30 of 100 gives 200 *
   * 0.3 = 60 pixels. Before the first layout borderRect is empty, so the result is 0.
   */
  private int progressWidth() {
    return (int) (borderRect.width() * ((float) progress / max));
  }

  private int progressHeight() {
    return (int) (borderRect.height() * ((float) progress / max));
  }

  private int colorForProgress(int progress) {
    // d spans 0 to 2 over the range. For example, progress 75 of 100 gives d = 1.5, which takes
    // the else branch and blends middle toward end at 0.5. Progress 25 gives d = 0.5, halfway from
    // start to middle.
    double d = 2.0 * ((double) progress / (double) max);

    if (d < 1.0) {
      int a = this.startColor;
      int b = this.middleColor;

      return interpolateColor(a, b, d);
    } else {
      int a = this.middleColor;
      int b = this.endColor;

      return interpolateColor(a, b, d - 1);
    }
  }

  /**
   * Each channel is masked, shifted down to 0 to 255 and mixed linearly, then truncated. For a red
   * channel going from 0xFF to 0x00 at 0.5, 255 * 0.5 = 127.5 becomes 127.
   */
  private int interpolateColor(int a, int b, double propotion) {
    int alpha = (int) (((a & 0xFF000000) >> 24) * (1 - propotion) + ((b & 0xFF000000) >> 24) * propotion);
    int r = (int) (((a & 0x00FF0000) >> 16) * (1 - propotion) + ((b & 0x00FF0000) >> 16) * propotion);
    int g = (int) (((a & 0x0000FF00) >> 8) * (1 - propotion) + ((b & 0x0000FF00) >> 8) * propotion);
    int _b = (int) (((a & 0x000000FF) >> 0) * (1 - propotion) + ((b & 0x000000FF) >> 0) * propotion);

    // The blended channels are packed back into ARGB order.
    return (alpha << 24) | (r << 16) | (g << 8) | (_b << 0);
  }

  public int getProgress() {
    return this.progress;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The fill is painted first so the outline stays visible on top of it.
    canvas.drawRect(progressRect, fillPaint);
    canvas.drawRect(borderRect, borderPaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The outline is inset one pixel at the left and top; the fill rectangles use the same left
    // edge.
    borderRect.set(1, 1, w, h);
    if (vertical) {
      progressRect.set(1, h - progressHeight(), w, h);
    } else {

      progressRect.set(1, 1, progressWidth(), h);
    }
  }

  /**
   * Changing max does not recompute the color or the rectangle; the new value takes effect on the
   * next setProgress or size change.
   */
  public void setMax(int max) {
    this.max = max;
  }

  public void setProgress(int progress) {
    this.progress = progress;
    // Only this call sets the fill color, so the fill keeps the Paint's initial color until
    // progress is first set.
    fillPaint.setColor(colorForProgress(progress));

    if (vertical) {
      // Only the moving edge is updated; the other edges keep the values set in onSizeChanged.
      progressRect.top = progressRect.bottom - progressHeight();
    } else {

      progressRect.right = progressWidth();
    }
    // postInvalidate schedules the redraw and may be called from a thread other than the UI
    // thread.
    postInvalidate();
  }
}
