package com.beldano.android.chessboard.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bar showing an evaluation: White's share from the bottom, Black's above. The value is in
 * centipawns from White's side, mates near +-30000, -32768 for none (an even bar); the bar is
 * full at five pawns.
 */
public class EvaluationGraphView extends View {

    private int eval = -32768;
    private final Paint paint = new Paint();

    public EvaluationGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEval(int eval) {
        this.eval = eval;
        invalidate();
    }

    public int getEval() {
        return eval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int value = eval == -32768 ? 0 : Math.max(-500, Math.min(500, eval));
        int split = getHeight() - getHeight() * (value + 500) / 1000;
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, getWidth(), split, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, split, getWidth(), getHeight(), paint);
    }
}
