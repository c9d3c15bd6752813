/*
 * Callbacks fired when a rotation or a scale gesture completes.
 */
package com.beldano.android.chessboard.gesture;

public interface GestureEndListener {
  void onRotationEnded();

  void onScaleEnded();
}
