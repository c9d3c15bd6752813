package com.beldano.android.chessboard;

import com.beldano.android.chessboard.gesture.GestureType;
import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.EditorFlags;
import com.beldano.android.chessboard.data.MoveHints;
import com.beldano.android.chessboard.data.PieceOnSquare;

/**
 * Board operations used by a controller: listener, interactivity, reset, square and move queries,
 * the end of a move animation, and redraw.
 */
public interface BoardControl {
    void onGesture(GestureType gestureListener);
    boolean isInteractive();
    void resetBoard();
    MoveHints getSquareInfo(DragMove squareInfoOptions);
    EditorFlags getMoveInfo(PieceOnSquare moveInfoOptions);
    void onMoveAnimationDone(byte from, byte to);
    void redraw();
}
