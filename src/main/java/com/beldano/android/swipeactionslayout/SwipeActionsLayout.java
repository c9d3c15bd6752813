/*
 * Turns horizontal flings over the layout's children into LEFT or RIGHT calls on the listener set
 * by setActionsListener. Every touch event passing through onInterceptTouchEvent is fed to one
 * GestureDetector, and only its fling callback acts.
 */
package com.beldano.android.swipeactionslayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Layout that reports horizontal swipes over its content to its listener; the touches still
 * reach the children.
 */
public class SwipeActionsLayout extends FrameLayout {

    public interface SwipeActionsListener {
        void onSwipe(SwipeDirection direction);
    }

    private SwipeActionsListener listener;
    private final GestureDetector detector;

    public SwipeActionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // No listener, no recorded start event, or a fling that is not mostly horizontal
                // is ignored. For example, velocityX 1000 against velocityY 600 is dropped,
                // because 1000 < 1200.
                if (listener == null || e1 == null || Math.abs(velocityX) < 2 * Math.abs(velocityY))
                    return false;
                // The direction comes from the end point relative to the start, not from the
                // velocity's sign.
                listener.onSwipe(e2.getX() < e1.getX() ? SwipeDirection.LEFT : SwipeDirection.RIGHT);
                return true;
            }
        });
    }

    public void setActionsListener(SwipeActionsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The event is only observed. Returning false never steals the gesture, so children keep
        // getting their touches.
        detector.onTouchEvent(event);
        return false;
    }
}
