/*
 * Wraps one ChessBoard in a DrawingThread. The thread's one-time base pass calls the board's draw,
 * and each loop pass calls drawWithPieces. The public methods pass size, saved state, settings,
 * pieces, overlays, highlights and move requests straight to the board without changing them.
 * Touch events reach the board twice: first whole through handleTouch, then as integer pointer
 * coordinates routed to down, up or move according to the event action.
 */
package com.beldano.android.chessboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.beldano.android.chessboard.drawing.BoardOverlay;
import com.beldano.android.chessboard.data.IconSpec;
import com.beldano.android.chessboard.data.SquareMarks;

import java.util.List;

public class BoardRenderThread extends DrawingThread {

    private final ChessBoard board;

    public BoardRenderThread(SurfaceHolder surfaceHolder, FrameListener callback,
                             Context context, SquareMarks model, IconSpec moveMapping, BoardControl control) {
        super(surfaceHolder, callback);
        // The board is built once, holds the application context rather than the passed one, and
        // lives as long as this thread object.
        this.board = new ChessBoard(context.getApplicationContext(), model, moveMapping, control);
    }

    @Override
    protected void drawBase(Canvas canvas) {
        board.draw(canvas);
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        board.drawWithPieces(canvas);
    }

    public void resize(int width, int height) {
        board.onSizeChange(width, height);
    }

    public void saveState(Bundle savedInstance) {
        board.saveState(savedInstance);
    }

    public void restoreState(Bundle saved) {
        board.restoreState(saved);
    }

    public void setModel(SquareMarks model) {
        board.updateSettings(model);
    }

    public void setPiece(PieceSprite piece) {
        board.updatePiece(piece);
    }

    /**
     * The square string goes unchanged to the board's setActiveSquares.
     */
    public void setInactiveSquares(String squares) {
        board.setActiveSquares(squares);
    }

    public void setOverlayMove(String overlayName, byte from, byte to) {
        board.setOverlayMove(overlayName, from, to);
    }

    public void replaceOverlay(String overlayName, BoardOverlay move) {
        board.replaceOverlay(overlayName, move);
    }

    public void setHighlights(List<Point> highlights) {
        board.setHints(highlights);
    }

    public void removeOverlay(String overlayName) {
        board.removeOverlay(overlayName);
    }

    public void setPieces(byte[] from, byte[] to) {
        board.setPieces(from, to);
    }

    public boolean tryMove(byte src, byte dst, int timeout, int duration) {
        // The timeout and duration pass through untouched; the returned boolean is whatever
        // animateMove reports.
        return board.animateMove(src, dst, timeout, duration);
    }

    public boolean handleTouch(MotionEvent e) {
        board.handleTouch(e);
        // Only down, up and move reach a pointer method; any other action, such as cancel, gets
        // only the handleTouch call. Coordinates are truncated from float to int.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                board.onPointerDown((int) e.getX(), (int) e.getY());
                break;
            case MotionEvent.ACTION_UP:
                board.onPointerUp((int) e.getX(), (int) e.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                board.onPointerMove((int) e.getX(), (int) e.getY());
                break;
        }
        // The event is reported as consumed for every action, matched or not.
        return true;
    }

    public void addOverlay(String overlayName, BoardOverlay move) {
        board.addOverlay(overlayName, move);
    }

    public PieceSprite getSelection() {
        return board.getDraggedPieceCopy();
    }
}
