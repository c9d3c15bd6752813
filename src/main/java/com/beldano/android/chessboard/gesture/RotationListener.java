package com.beldano.android.chessboard.gesture;

/**
 * Listens for a rotation gestures.
 * Notifies about active gestures by {@link #isRotationActive()} method.
 * When rotation has ended with full progress, the {@link GestureEndListener} is notified.
 * This listener also computes proportion of performed gesture by {@link #getRotationProgress()}
 *
 * @see #getRotationProgress()
 */
public class RotationListener implements RotationDetector.RotationCallback {
  private final GestureEndListener listener;
  private boolean rotating = false;
  private float angle;

  public RotationListener(GestureEndListener listener) {
    this.listener = listener;
  }

  /**
   * Called on ACTION_UP and ACTION_CANCEL. A rotation is reported only once it reached 30 degrees
   * or more. State is cleared either way, so the next touch starts from zero.
   */
  @Override
  public void onRotationEnd() {
    if (getRotationProgress() >= 1F) {
      listener.onRotationEnded();
    }
    reset();
  }

  @Override
  public void onRotationChanged(RotationDetector rotationDetector) {
    angle = rotationDetector.getAngle();
    rotating = true;
  }

  /**
   * Should be called to hide active gesture
   * Resets {@code rotating} and {@code angle} fields
   */
  public void reset() {
    rotating = false;
    angle = 0;
  }

  /**
   * Checks if rotation gesture is active at the moment,
   * i.e. the angle exceeds 20 degrees
   *
   * @return true if rotation gesture is shown, false otherwise
   */
  public boolean isRotationActive() {
    // Angles up to 20 degrees count as no gesture. This matches the point where
    // getRotationProgress starts to rise.
    return rotating && Math.abs(angle) > 20F;
  }

  /**
   * Checks the direction of the rotation
   *
   * @return true if the rotation angle is positive, false otherwise
   */
  public boolean isClockwise() {
    return angle > 0.0f;
  }

  /**
   * Computes progress of currently active gesture.
   * Progress is zero up to 20 degrees and grows linearly
   * until it reaches 100% at 30 degrees.
   *
   * @return value between zero and one inclusive
   * @see #isRotationActive()
   */
  public float getRotationProgress() {
    if (rotating) {
      float absAngle = Math.abs(angle);
      if (absAngle < 20F) {
        return 0.0F;
      } else if (absAngle > 30F) {
        return 1.0F;
      } else {
        // Example: 25 degrees gives (25 - 20) / 10 = 0.5.
        return (absAngle - 20F) / 10F;
      }
    } else {
      return 0.0F;
    }
  }
}
