package com.beldano.android.chessboard.gesture;

import android.view.ScaleGestureDetector;

/**
 * Listen for a scale gestures.
 * Similar to {@link RotationListener}, you should process {@link #isScaleTriggered()} and
 * {@link #isZoomedIn()} to get currently executed gesture.
 * When scale gesture has ended with full progress, the {@link GestureEndListener} is notified.
 * This listener also computes proportion of performed gesture by {@link #getScaleProgress()}
 *
 * @see #getScaleProgress()
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
  private final GestureEndListener listener;
  private boolean scaleInEnabled = false;
  private boolean scaleOutEnabled = false;
  private float scale = 1.0F;
  private boolean scaling = false;

  public ScaleListener(GestureEndListener listener) {
    this.listener = listener;
  }

  /**
   * Should be called to hide active gesture
   * Resets {@code scaling} and {@code scale} fields
   */
  public void reset() {
    scale = 1.0F;
    scaling = false;
  }

  public void setEnabled(boolean zoomIn, boolean zoomOut) {
    scaleInEnabled = zoomIn;
    scaleOutEnabled = zoomOut;
  }

  /**
   * Checks if scale gesture is active at the moment
   *
   * @return true if currently executed scale gesture, false otherwise
   */
  public boolean isScaleTriggered() {
    // Thresholds lie 12.5% either side of 1, and a disabled direction never triggers.
    return scaling && ((scaleInEnabled && scale < 0.875F)
        || scaleOutEnabled && scale > 1.125F);
  }

  /**
   * Checks if user is zooming in or zooming out
   *
   * @return true if the accumulated scale is above one, false otherwise
   */
  public boolean isZoomedIn() {
    // scale is the product of all factors since onScaleBegin, so 1.0 means the fingers are back at
    // their starting span.
    return scale > 1.0F;
  }

  /**
   * Computes progress of currently active gesture.
   * Progress starts once the scale passes 1.125 (or 0.875 when shrinking)
   * and reaches 100% at 1.2 (or 0.8).
   *
   * @return value between zero and one inclusive
   * @see #isScaleTriggered()
   */
  public float getScaleProgress() {
    if (scaling) {
      if (isZoomedIn()) {
        if (scaleOutEnabled) {
          if (scale < 1.125F) {
            return 0.0F;
          }
          if (scale > 1.2F) {
            return 1.0F;
          }
          // The divisor is the width of the 1.125..1.2 range. Example: scale 1.16 gives (1.16 -
          // 1.125) / 0.075, about 0.47.
          return (scale - 1.125F) / 0.07500005F;
        }
      } else {
        if (scaleInEnabled) {
          if (scale > 0.875F) {
            return 0.0F;
          }
          if (scale < 0.8F) {
            return 1.0F;
          }
          // The negative divisor keeps the result positive while scale falls. Example: 0.84 gives
          // about 0.47.
          return (scale - 0.875F) / -0.07499999F;
        }
      }
    }
    return 0.0F;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    float factor = detector.getScaleFactor();
    // A NaN or infinite factor is dropped so the running product stays finite. Returning false
    // makes the detector keep accumulating movement until a later factor is accepted.
    boolean same = Float.isNaN(factor) || Float.isInfinite(factor);
    if (!same) {
      scale *= factor;
    }
    return !same;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    scaling = true;
    return true;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
    // Only a pinch that reached full progress in an enabled direction is reported. reset runs
    // either way.
    if (getScaleProgress() >= 1F) {
      listener.onScaleEnded();
    }
    reset();
  }
}
