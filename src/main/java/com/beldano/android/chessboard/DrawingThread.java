/*
 * Render thread for a SurfaceHolder. run draws the base layer once and notifies the listener. It
 * then loops, drawing the overlay while running is true and sleeping on the thread's own monitor
 * when no redraw is pending. Other threads request frames through setState, and pause and resume
 * nest through lockCount. While the count is above zero, requests are only recorded in
 * redrawRequested and replayed as one Single redraw when it returns to zero. Subclasses supply
 * drawBase and drawOverlay.
 */
package com.beldano.android.chessboard;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public abstract class DrawingThread extends Thread {

    protected interface FrameListener {

        void onFrameDrawn();
    }

    private final FrameListener listener;
    protected RedrawMode state = RedrawMode.None;
    protected int multipleCount = 0;
    private final SurfaceHolder holder;
    private boolean running = false;
    protected int lockCount = 0;
    protected boolean redrawRequested = false;

    public DrawingThread(SurfaceHolder surfaceHolder, FrameListener callback) {
        this.holder = surfaceHolder;
        listener = callback;
    }

    protected abstract void drawBase(Canvas canvas);

    public synchronized void setState(RedrawMode newState) {
        if (lockCount > 0) {
            redrawRequested = true;
        } else {
            RedrawMode oldState = state;
            state = newState;
            // The thread waits only in None, so only a move out of None needs notify. A Single
            // request on top of a pending one becomes Multiple and increments multipleCount, so
            // each extra request gets its own frame.
            if (oldState == RedrawMode.None) {
                notify();
            } else if (oldState == RedrawMode.Single || oldState == RedrawMode.Multiple) {
                if (state == RedrawMode.Single) {
                    state = RedrawMode.Multiple;
                    multipleCount++;
                }
            }
        }
    }

    public void setRunning(boolean value) {
        running = value;
    }

    public synchronized void pause() {
        lockCount++;
    }

    public synchronized void resume(boolean immediateDraw) {
        if (immediateDraw) {
            // Forcing the count to 1 makes the decrement below reach zero at once, releasing all
            // nested pauses together.
            lockCount = 1;
        }
        lockCount--;
        if (lockCount == 0) {
            if (redrawRequested) {
                // The lock count is now zero, so setState acts on the request instead of recording
                // it again. The monitor is reentrant, so this nested synchronized call does not
                // block.
                setState(RedrawMode.Single);
            }
            redrawRequested = false;
        }
    }

    protected abstract void drawOverlay(Canvas canvas);

    @Override
    public void run() {

        Canvas canvas = null;
        // draw the base layer once before the loop
        try {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                drawBase(canvas);
            }
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        listener.onFrameDrawn();

        // draw main view
        while (running) {
            canvas = null;
            try {
                // Locking the canvas and drawing happen under the monitor, so setState, pause and
                // resume cannot change state mid-frame. While paused, the canvas is still locked
                // and posted but left undrawn.
                synchronized (this) {
                    canvas = holder.lockCanvas();
                    if ((canvas != null) && (lockCount == 0)) {
                        drawOverlay(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            waitIfIdle();
        }
    }

    protected synchronized void waitIfIdle() {
        // A pause drops the state to None, so the thread sleeps until resume replays the recorded
        // request through setState.
        if (lockCount > 0) {
            state = RedrawMode.None;
        } else if (state == RedrawMode.Single) {
            state = RedrawMode.None;
        } else if (state == RedrawMode.Multiple) {
            multipleCount--;
            // Example: two Single requests during one frame leave Multiple with count 1. This pass
            // brings it to 0 and Single, so one more frame is drawn before the thread waits.
            if (multipleCount == 0) {
                state = RedrawMode.Single;
            }
        }
        if (state == RedrawMode.None) {
            try {
                wait();
            } catch (InterruptedException ignore) {
                // An interrupt is treated as a request for one more frame rather than a reason to
                // leave the loop.
                state = RedrawMode.Single;
            }
        }
    }
}
