/*
 * The two results a fling can produce in SwipeActionsLayout.
 */
package com.beldano.android.swipeactionslayout;

public enum SwipeDirection {
    LEFT, RIGHT
}
