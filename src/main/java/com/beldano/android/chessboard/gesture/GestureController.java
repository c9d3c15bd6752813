package com.beldano.android.chessboard.gesture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.beldano.android.chessboard.data.SquareMarks;
import com.beldano.android.resources.R;

/**
 * Handles gestures in the chessboard: rotate, scale_in and scale_out
 * visually shows active gestures and their progress
 */
public class GestureController implements GestureEndListener {
  private final ScaleGestureDetector scaleDetector;
  private final RotationDetector rotationDetector;
  private final RotationListener rotationListener;
  private final ScaleListener scaleListener;
  private final GestureListener gestureType;
  /**
   * Keys into drawables, kept apart from GestureType because rotation needs one icon for each
   * direction.
   */
  private final static int SCALE_IN = 0;
  private final static int SCALE_OUT = 1;
  private final static int ROTATE_LEFT = 2;
  private final static int ROTATE_RIGHT = 3;
  private boolean scaleEnabled;
  private boolean rotationEnabled;
  private Rect bounds = new Rect();
  private SparseArray<Drawable> drawables = new SparseArray<>();

  /**
   * Callback notified about completed gestures
   */
  public interface GestureListener {
    /**
     * Called when gesture is detected
     *
     * @param type type of detected gesture
     */
    void onGesture(GestureType type);
  }

  /**
   * Which gestures are enabled is fixed here from the marks. A disabled gesture never reaches its
   * detector, is never drawn and is never reported.
   */
  public GestureController(Context context, SquareMarks marks, GestureListener gestureType) {
    this.gestureType = gestureType;
    rotationListener = new RotationListener(this);
    rotationDetector = new RotationDetector(rotationListener);
    scaleListener = new ScaleListener(this);
    scaleDetector = new ScaleGestureDetector(context, scaleListener);

    boolean scaleInEnabled = marks.containsSquare(GestureType.SCALE_IN);
    boolean scaleOutEnabled = marks.containsSquare(GestureType.SCALE_OUT);

    // Each direction is passed separately, so a pinch in a disabled direction shows no progress
    // and never completes.
    scaleListener.setEnabled(scaleInEnabled, scaleOutEnabled);
    rotationEnabled = marks.containsSquare(GestureType.ROTATE);
    scaleEnabled = scaleInEnabled || scaleOutEnabled;

    Resources res = context.getResources();
    drawables.put(SCALE_IN, VectorDrawableCompat.create(res, R.drawable.gesture_scale_in, null));
    drawables.put(SCALE_OUT, VectorDrawableCompat.create(res, R.drawable.gesture_scale_out, null));
    drawables.put(ROTATE_LEFT, VectorDrawableCompat.create(res, R.drawable.gesture_rorate_left, null));
    drawables.put(ROTATE_RIGHT, VectorDrawableCompat.create(res, R.drawable.gesture_rotate_right, null));
  }

  /**
   * Checks if rotation is in progress
   *
   * @return true if rotation is shown
   */
  private boolean isRotating() {
    return rotationEnabled && rotationListener.isRotationActive();
  }

  /**
   * Checks if scaling is in progress
   *
   * @return true if scaling is shown
   */
  private boolean isScaling() {
    return scaleEnabled && scaleListener.isScaleTriggered();
  }

  /**
   * Call this method to draw active gesture.
   * Nothing will be drawn if there are no active gesture at the moment
   * NOTE: Before call this method set drawable's bounds for different dpi devices
   *
   * @param canvas reference to the canvas on which to draw the gesture
   * @see #setBounds
   */
  public void draw(Canvas canvas) {
    Drawable drawable = null;
    // Rotation wins: when both gestures pass their thresholds, only the rotation icon is drawn.
    // Alpha follows progress, so progress 0.5 gives alpha 127.
    if (isRotating()) {
      drawable = drawables.get(rotationListener.isClockwise() ? ROTATE_LEFT : ROTATE_RIGHT);
      drawable.setAlpha((int) (rotationListener.getRotationProgress() * 0xFF));
    } else if (isScaling()) {
      // A scale above one means the fingers moved apart, which shows the SCALE_OUT icon.
      drawable = drawables.get(scaleListener.isZoomedIn() ? SCALE_OUT : SCALE_IN);
      drawable.setAlpha((int) (scaleListener.getScaleProgress() * 0xFF));
    }
    if (drawable != null) {
      drawable.draw(canvas);
    }
  }

  /**
   * Sets the bounds of all gesture drawables to the given rectangle,
   * inset by a quarter of its size on each side.
   *
   * @param rect area available for drawing the gesture
   */
  public void setBounds(Rect rect) {
    bounds.set(rect);
    // For example, a 400x400 rect becomes its central 200x200 area.
    bounds.inset(rect.width() / 4, rect.height() / 4);
    for (int i = 0; i < drawables.size(); i++) {
      int key = drawables.keyAt(i);
      drawables.get(key).setBounds(bounds);
    }
  }

  /**
   * Call this method in onTouchEvent method.
   * This class will handle all the required touches and detect gestures.
   *
   * @param event motion event to be handled
   * @see android.view.View#onTouchEvent(MotionEvent)
   */
  public void onTouchEvent(MotionEvent event) {
    // Both detectors see the same event stream, so one two-finger gesture can drive rotation and
    // scale together. draw and onScaleEnded decide which one is shown and reported.
    if (rotationEnabled) {
      rotationDetector.onTouchEvent(event);
    }
    if (scaleEnabled) {
      scaleDetector.onTouchEvent(event);
    }
  }

  /**
   * Checks if any of the gestures is active at the moment
   *
   * @return true if one of the gesture is shown
   * @see #draw(Canvas)
   */
  public boolean isActive() {
    return isScaling() || isRotating();
  }

  @Override
  public void onRotationEnded() {
    // a completed rotation cancels the scale gesture in progress
    scaleListener.reset();
    gestureType.onGesture(GestureType.ROTATE);
  }

  /**
   * Only a pinch that reached full progress gets here, as ScaleListener.onScaleEnd checks. A pinch
   * is dropped if the rotation angle is still past 20 degrees.
   */
  @Override
  public void onScaleEnded() {
    // scaling is ignored while a rotation is shown
    if (!isRotating()) {
      if (scaleListener.isZoomedIn()) {
        gestureType.onGesture(GestureType.SCALE_OUT);
      } else {
        gestureType.onGesture(GestureType.SCALE_IN);
      }
    }
  }
}
