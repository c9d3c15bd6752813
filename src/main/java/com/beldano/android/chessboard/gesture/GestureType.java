package com.beldano.android.chessboard.gesture;

/**
 * Gesture type in the chessboard
 */
public enum GestureType {
  /** Two-finger rotation gesture */
  ROTATE,
  /** Pinch gesture with the fingers moving together */
  SCALE_IN,
  /** Pinch gesture with the fingers moving apart */
  SCALE_OUT
}
