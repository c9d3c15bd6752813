package com.beldano.android.chessboard;

/**
 * What a drawing thread has left to draw: nothing, one frame, or one more frame after the current.
 */
public enum RedrawMode {
    None, Single, Multiple
}
