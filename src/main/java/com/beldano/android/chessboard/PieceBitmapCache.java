/*
 * Singleton that renders SVG piece images from raw resources into square bitmaps and caches them
 * by pixel size, then by piece code. getBitmap finds or creates the table for the size, then
 * returns the cached piece or loads it. A load builds the resource name from the theme prefix and
 * the piece's file code, parses the SVG and renders it at the requested size. The theme index is
 * read once, when the instance is created, so later theme changes do not reach an existing
 * instance.
 */
package com.beldano.android.chessboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.Hashtable;

public class PieceBitmapCache {

    /**
     * Piece code to filename mapping
     */
    private static final Hashtable<Byte, String> pieceCodes = new Hashtable<Byte, String>() {
        {
            // White codes run 1 to 6, and black codes are the same values plus 16. A code missing
            // from this table makes the resource name end in the text "null".
            put((byte) 1, "wp");
            put((byte) 2, "wn");
            put((byte) 3, "wb");
            put((byte) 4, "wr");
            put((byte) 5, "wq");
            put((byte) 6, "wk");
            put((byte) 17, "bp");
            put((byte) 18, "bn");
            put((byte) 19, "bb");
            put((byte) 20, "br");
            put((byte) 21, "bq");
            put((byte) 22, "bk");
        }
    };

    private static PieceBitmapCache instance;

    private Context context;
    private int themeIndex;

    /**
     * Indexed by the piece theme preference. An index outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException in loadBitmap.
     */
    private final String[] themePrefixes = {
            "themes_piece_android_", "themes_piece_aquarium_", "themes_piece_aquariumsteel_", "themes_piece_aquariumwood_",
            "themes_piece_fragmented_", "themes_piece_internet_", "themes_piece_military_"};

    private final Object cacheLock = new Object();

    /**
     * The outer key is the bitmap size in pixels and the inner key the piece code; this class
     * never removes an entry.
     */
    private SparseArray<Hashtable<Byte, Bitmap>> bitmapCache = new SparseArray<Hashtable<Byte, Bitmap>>();

    private PieceBitmapCache(Context context) {
        this.context = context;
        themeIndex = BoardSettings.getPieceTheme(this.context);
    }

    public static synchronized PieceBitmapCache getInstance(Context context) {
        if (instance == null) {
            // The first caller's context is kept in the static instance; contexts passed on later
            // calls are ignored.
            instance = new PieceBitmapCache(context);
        }
        return instance;
    }

    public Bitmap getBitmap(Byte pieceCode, int size) {
        // Loading happens inside this lock, so two threads asking for the same missing bitmap load
        // it only once.
        synchronized (cacheLock) {
            Hashtable<Byte, Bitmap> sizeCache;
            if (bitmapCache.indexOfKey(size) >= 0) {
                sizeCache = bitmapCache.get(size);
            } else {
                sizeCache = new Hashtable<Byte, Bitmap>();
                bitmapCache.put(size, sizeCache);
            }

            Bitmap value;
            if (sizeCache.containsKey(pieceCode)) {
                value = sizeCache.get(pieceCode);
            } else {
                value = loadBitmap(pieceCode, size);
                // A null result is not cached, so the same piece and size are tried again on the
                // next call.
                if (value != null) {
                    sizeCache.put(pieceCode, value);
                }
            }
            return value;
        }
    }

    private Bitmap loadBitmap(Byte pieceCode, int size) {
        Bitmap result = null;

        String fileName = themePrefixes[themeIndex] + pieceCodes.get(pieceCode);
        try {
            int resId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
            // getIdentifier returns 0 when no resource matches; that case is turned into an
            // exception carrying the name.
            if (resId == 0) {
                throw new IllegalArgumentException("Cant find resource name: R.raw." + fileName);
            }
            SVG svg = SVG.getFromResource(context, resId);
            // A document width of -1 skips rendering, and the method then returns null.
            if (svg.getDocumentWidth() != -1) {
                svg.setDocumentWidth(size);
                svg.setDocumentHeight(size);
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                svg.renderToCanvas(new Canvas(result));
            }
        } catch (SVGParseException e) {
            System.err.println("Error while parsing file: " + fileName + ".svg");
            e.printStackTrace();
            // Parse failures are logged and rethrown as an unchecked exception, so callers never
            // receive null for a malformed file.
            throw new NullPointerException("Can't access file " + fileName + ".svg. SVGParseException.");
        }
        return result;
    }
}
