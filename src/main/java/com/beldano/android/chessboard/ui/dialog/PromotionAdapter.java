/*
 * Lists the pieces a pawn can promote to, pairing a bitmap from PieceBitmapCache with a name from
 * the game_promotion_pieces string array. setIncludeFirst and setBlack change what getCount and
 * getView report, so set them before the list is shown. When the first entry is excluded, getCount
 * drops by one and getView shifts every position up by one, so the id tables and names stay
 * aligned.
 */
package com.beldano.android.chessboard.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldano.android.chessboard.PieceBitmapCache;
import com.beldano.android.resources.R;

/**
 * Pawn promotion piece selection adapter
 */
public class PromotionAdapter extends ArrayAdapter<String> {
    private Context context = null;
    private LayoutInflater inflater = null;
    private String[] pieceNames;
    /**
     * Index-parallel to pieceNames; darkPieceIds is used in its place when black is set.
     */
    private byte[] lightPieceIds = {5, 5, 4, 3, 2};
    private byte[] darkPieceIds = {21, 21, 20, 19, 18};
    private boolean includeFirst = true;
    private boolean black = false;

    public PromotionAdapter(Context context, int resource) {
        super(context, resource);

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        pieceNames = this.context.getResources().getStringArray(R.array.game_promotion_pieces);
    }

    public void setIncludeFirst(boolean including) {
        includeFirst = including;
    }

    public void setBlack(boolean isBlack) {
        black = isBlack;
    }

    @Override
    public int getCount() {
        return includeFirst ? lightPieceIds.length : lightPieceIds.length - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = (convertView != null) ? convertView : inflater.inflate(R.layout.dialog_pawn_promotion_row, parent, false);
        // Skips entry 0 when excluded, e.g. row 0 shows entry 1.
        if (!includeFirst)
            position++;
        // 48 dp converted to pixels, e.g. density 2.0 gives a 96 px bitmap.
        int square = (int) (48 * getContext().getResources().getDisplayMetrics().density);
        Bitmap bitmap = PieceBitmapCache.getInstance(context).getBitmap(black ? darkPieceIds[position] : lightPieceIds[position], square);
        ((ImageView)view.findViewById(R.id.icon)).setImageBitmap(bitmap);
        ((TextView)view.findViewById(R.id.title)).setText(pieceNames[position]);
        return view;
    }
}
