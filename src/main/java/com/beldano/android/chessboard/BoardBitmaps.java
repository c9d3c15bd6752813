/*
 * Supplies chess board bitmaps built from raw image resources whose names join a theme prefix with
 * "black", "white" or "panel". One shared instance fixes its theme from BoardSettings when it is
 * built, so the cached square and panel images keep that theme. createBoard, by contrast, reads
 * the setting again on every call. The image getters load lazily under one lock and hand out
 * copies.
 */
package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BoardBitmaps {
    @SuppressLint("StaticFieldLeak")
    private static BoardBitmaps instance;

    /**
     * Theme ids from settings index this array, so the order of entries is the mapping from id to
     * theme.
     */
    private final static String[] themePrefixes = {
            "themes_board_chessking_",
            "themes_board_wood_",
            "themes_board_blue_",
            "themes_board_marble_blue_",
            "themes_board_marble_green_",
            "themes_board_gray_",
            "themes_board_leather_",
            "themes_board_brick_",
            "themes_board_marble_purple_",
            "themes_board_fluffy_",
    };

    private final Context context;
    private Bitmap blackImage = null;
    private Bitmap panelImage = null;
    private Bitmap whiteImage = null;
    private final String themeName;
    private final Object bitmapLock = new Object();

    private Bitmap loadRawBitmap(String name) {
        // getIdentifier returns 0 when no raw resource of that name exists, and that case becomes
        // an exception naming the missing resource.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0)
            throw new IllegalArgumentException("Can't find resource: R.raw." + name);
        return BitmapFactory.decodeResource(context.getResources(), id);
    }


    private BoardBitmaps(Context context) {
        this.context = context;
        int theme = BoardSettings.getBoardTheme(this.context);
        // Ids at or past the end of the array fall back to the first theme.
        if (theme >= themePrefixes.length)
            theme = 0;
        themeName = themePrefixes[theme];
    }
    /**
     * Synchronized so that concurrent first calls build a single instance. The context of the
     * first call is the one kept by the static field, and later context arguments are ignored.
     */
    public synchronized static BoardBitmaps getInstance(Context context) {
        if (instance == null){
            instance = new BoardBitmaps(context);
        }
        return instance;
    }

    public int getThemeCount() { return themePrefixes.length; }

    /*
     * Creates new bitmap for the current chess board theme as defined in settings.
     */
    public Bitmap createBoard(int size){
        return createBoardForTheme(BoardSettings.getBoardTheme(context), size);
    }

    /*
     * Creates new bitmap for a chess board theme with a given id and size.
     */
    public Bitmap createBoardForTheme (int id, int size) {
        // Each quadrant is half the board. For size 200 the squares span 0–100 and 100–200, with
        // white at top-left and bottom-right and black at the other two, giving a 2x2 pattern.
        int height = size / 2;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // id is used as an index without clamping, so it must be below getThemeCount(). The tiles
        // are decoded fresh on each call rather than taken from the cache.
        Bitmap black = loadRawBitmap(themePrefixes[id] + "black");
        Bitmap white = loadRawBitmap(themePrefixes[id] + "white");

        Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(white, null, new Rect(0, 0, height, height), null);
        canvas.drawBitmap(white, null, new Rect(height, height, height*2, height * 2), null);

        canvas.drawBitmap(black, null, new Rect(0, height, height, height*2), null);
        canvas.drawBitmap(black, null, new Rect(height, 0, height * 2, height), null);
        return bmp;
    }

    public Bitmap getBlackImage() {
        synchronized (bitmapLock) {
            // A cached bitmap that has been recycled is reloaded rather than copied. Returning an
            // immutable copy leaves the cached bitmap unaffected when a caller recycles or keeps
            // its copy.
            if (blackImage == null || blackImage.isRecycled()) {
                blackImage = loadRawBitmap(themeName + "black");
            }
            return blackImage.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public Bitmap getWhiteImage() {
        synchronized (bitmapLock) {
            if (whiteImage == null || whiteImage.isRecycled()) {
                whiteImage = loadRawBitmap(themeName + "white");
            }
            return whiteImage.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
    public Bitmap getPanelImage() {
        synchronized (bitmapLock) {
            if (panelImage == null || panelImage.isRecycled()) {
                panelImage = loadRawBitmap(themeName + "panel");
            }
            return panelImage.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
