/*
 * Tracks the first two pointers of a touch sequence and turns their motion into a signed rotation
 * angle. Pointer ids and the start positions of both fingers are recorded when the second finger
 * goes down. Each ACTION_MOVE with both fingers down compares the current line between the fingers
 * with that starting line and passes the angle to the callback. ACTION_UP and ACTION_CANCEL end
 * the gesture through onRotationEnd.
 */
package com.beldano.android.chessboard.gesture;

import android.view.MotionEvent;

/**
 * Detects two-finger rotation gestures
 */
public class RotationDetector {
  /**
   * INVALID_POINTER_ID whenever that finger is not down; angles are computed only while both ids
   * are valid.
   */
  private int firstPointerId;
  private int secondPointerId;
  /**
   * Captured at ACTION_POINTER_DOWN; a value of -1 means the pointer was absent from that event.
   */
  private float firstStartX;
  private float firstStartY;
  private float secondStartX;
  private float secondStartY;
  /**
   * Only ACTION_MOVE and ACTION_CANCEL change this, so after ACTION_UP it keeps the last computed
   * value.
   */
  private float angle;
  private RotationCallback listener;

  /**
   * Receives rotation updates from the detector
   */
  public interface RotationCallback {
    /**
     * Called on each rotation detected
     *
     * @param rotationDetector reference to the current rotation detector
     * @see RotationDetector#getAngle()
     */
    void onRotationChanged(RotationDetector rotationDetector);

    /**
     * Called when the last finger leaves the screen
     */
    void onRotationEnd();
  }

  public RotationDetector(RotationCallback listener) {
    this.listener = listener;
    firstPointerId = MotionEvent.INVALID_POINTER_ID;
    secondPointerId = MotionEvent.INVALID_POINTER_ID;
  }

  private float computeAngle(float pivotX, float pivotY, float startX, float startY,
                             float endX, float endY, float currentX, float currentY) {
    // -1 is the absent-pointer marker from getPointerX/getPointerY, and any absent coordinate
    // gives angle 0.
    if (pivotX == -1f || pivotY == -1f
        || startX == -1f || startY == -1f
        || endX == -1f || endY == -1f
        || currentX == -1f || currentY == -1f) {
      return 0.0f;
    }
    // angle1 is the direction from the first finger's start to the second's; angle2 is the same
    // direction at the current positions.
    float angle1 = (float) Math.atan2((pivotY - startY), (pivotX - startX));
    float angle2 = (float) Math.atan2((endY - currentY), (endX - currentX));
    // Java's % keeps the sign, so the result lies in (-360, 360) and one correction is enough. For
    // example, 170° - (-170°) = 340, which becomes -20.
    float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
    if (angle < -180.f) angle += 360.0f;
    if (angle > 180.f) angle -= 360.0f;
    return angle;
  }

  private float getPointerX(MotionEvent event, int pointerId) {
    // findPointerIndex returns -1 for an id not present in this event.
    int index = event.findPointerIndex(pointerId);
    return index < 0 ? -1f : event.getX(index);
  }

  private float getPointerY(MotionEvent event, int pointerId) {
    int index = event.findPointerIndex(pointerId);
    return index < 0 ? -1f : event.getY(index);
  }

  /**
   * Returns rotation angle between two fingers.
   * Angle in degrees, between -180 and 180
   *
   * @return angle between first and second pointer
   * @see #onTouchEvent(MotionEvent)
   */
  public float getAngle() {
    return angle;
  }

  /**
   * Every event is reported as consumed.
   */
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        firstPointerId = event.getPointerId(event.getActionIndex());
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // Each further finger overwrites the second id and all start positions, so measurement
        // restarts from that moment.
        secondPointerId = event.getPointerId(event.getActionIndex());
        firstStartX = getPointerX(event, firstPointerId);
        firstStartY = getPointerY(event, firstPointerId);
        secondStartX = getPointerX(event, secondPointerId);
        secondStartY = getPointerY(event, secondPointerId);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Any non-final finger lifting clears the second id, and angle updates stop until another
        // finger goes down.
        secondPointerId = MotionEvent.INVALID_POINTER_ID;
        break;
      case MotionEvent.ACTION_UP:
        firstPointerId = MotionEvent.INVALID_POINTER_ID;
        if (listener != null) {
          // Only the last finger lifting ends the rotation here. ACTION_CANCEL clears the ids and
          // hands a zero angle to the listener before ending, so nothing is reported.
          listener.onRotationEnd();
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        firstPointerId = MotionEvent.INVALID_POINTER_ID;
        secondPointerId = MotionEvent.INVALID_POINTER_ID;
        angle = 0f;
        if (listener != null) {
          listener.onRotationChanged(this);
          listener.onRotationEnd();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (firstPointerId != MotionEvent.INVALID_POINTER_ID
            && secondPointerId != MotionEvent.INVALID_POINTER_ID) {
          // An IllegalArgumentException while reading pointer coordinates skips that move, leaving
          // angle unchanged.
          try {
            float firstEndX = getPointerX(event, firstPointerId);
            float firstEndY = getPointerY(event, firstPointerId);
            float secondEndX = getPointerX(event, secondPointerId);
            float secondEndY = getPointerY(event, secondPointerId);
            angle = computeAngle(secondStartX, secondStartY, firstStartX, firstStartY,
                secondEndX, secondEndY, firstEndX, firstEndY);
            if (listener != null) {
              listener.onRotationChanged(this);
            }
          } catch (IllegalArgumentException ignored) {
          }
        }
        break;
    }
    return true;
  }
}
