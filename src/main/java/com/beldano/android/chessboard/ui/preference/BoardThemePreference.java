/*
 * Fills the inherited preview list with one board image per theme reported by BoardBitmaps, each
 * drawn at the preview_image_size dimension.
 */
package com.beldano.android.chessboard.ui.preference;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.beldano.android.chessboard.BoardBitmaps;
import com.beldano.android.resources.R;
import com.beldano.android.ui.preference.PreviewListPreference;

/**
 * Special preference to display board theme samples
 */
public class BoardThemePreference extends PreviewListPreference {

    public BoardThemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void loadPreviews(Context context, AttributeSet attrs) {
        // The application context is passed so the shared BoardBitmaps instance does not hold this
        // preference's context.
        BoardBitmaps bb = BoardBitmaps.getInstance(context.getApplicationContext());
        int size = context.getResources().getDimensionPixelSize(R.dimen.preference_preview_image_size);
        // The loop index doubles as the theme index, so preview i always shows theme i.
        for (int i=0; i<bb.getThemeCount(); i++) {
            previews.add(new BitmapDrawable(context.getResources(), bb.createBoardForTheme(i, size)));
        }
    }
}
