/*
 * Draws a sample of each move-marker style for a list preference. For every label an overlay from
 * OverlayFactory is attached to this object, which serves as its BoardContext (square size and
 * pixel centres), then drawn on a copy of a board bitmap. The preference listens for shared
 * preference changes and redraws every sample when the board key changes, so the samples follow
 * the chosen board.
 */
package com.beldano.android.chessboard.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.beldano.android.chessboard.BoardBitmaps;
import com.beldano.android.chessboard.drawing.BoardContext;
import com.beldano.android.chessboard.drawing.BoardOverlay;
import com.beldano.android.chessboard.drawing.MoveDrawable;
import com.beldano.android.chessboard.drawing.OverlayFactory;
import com.beldano.android.resources.R;
import com.beldano.android.ui.preference.PreviewListPreference;

/**
 * Special preference to display move marker samples
 */
public class MoveMarkerPreference extends PreviewListPreference implements SharedPreferences.OnSharedPreferenceChangeListener, BoardContext {
    /**
     * Set by loadPreviews before any overlay is drawn; the BoardContext methods below read it.
     */
    private int squareSize;

    public MoveMarkerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void loadPreviews(Context context, AttributeSet attrs) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.preference_preview_image_size);
        Bitmap tmp = BoardBitmaps.getInstance(context.getApplicationContext()).createBoard(size);
        // The preview is treated as two squares across, e.g. a 100 px image gives 50 px squares.
        squareSize = size / 2;
        // Cleared so a redraw after a board change replaces the samples instead of appending to
        // them.
        previews.clear();
        for (int i=0; i<labels.size(); i++) {
            BoardOverlay overlay = OverlayFactory.createOverlay(i);
            overlay.attach(this);

            if (overlay instanceof MoveDrawable) {
                ((MoveDrawable) overlay).setFrom((byte) 16);
                ((MoveDrawable) overlay).setTo((byte) 1);
            }
            // A mutable copy is drawn on each time because the same base board is reused for every
            // label.
            Bitmap bitmap = tmp.copy(Bitmap.Config.ARGB_8888, true);
            overlay.draw(new Canvas(bitmap));
            previews.add(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    @Override
    public int toBoardIndex(int realIndex) {
        // Board indices are used unchanged, with no flipping.
        return realIndex;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the board key triggers a redraw; attrs are passed as null on this path.
        if (key.equals(getContext().getString(R.string.pref_board_board_key)))
            loadPreviews(getContext(), null);
    }

    @Override
    public int getSquareSize() {
        return squareSize;
    }

    @Override
    public int getPixelX(int file) {
        // Centre of the square, e.g. squareSize 50 and file 1 give 75.
        return squareSize * file + squareSize / 2;
    }

    @Override
    public int getPixelY(int rank) {
        // Same centre formula as getPixelX, applied to rows.
        return squareSize * rank + squareSize / 2;
    }
}
