package com.beldano.android.chessboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.beldano.android.chessboard.gesture.GestureController;
import com.beldano.android.chessboard.gesture.GestureType;
import com.beldano.android.chessboard.drawing.BoardContext;
import com.beldano.android.chessboard.drawing.BoardOverlay;
import com.beldano.android.chessboard.drawing.MoveDrawable;
import com.beldano.android.chessboard.data.DragMove;
import com.beldano.android.chessboard.data.IconSpec;
import com.beldano.android.chessboard.data.MoveHints;
import com.beldano.android.chessboard.data.EditorFlags;
import com.beldano.android.chessboard.data.PieceOnSquare;
import com.beldano.android.chessboard.data.SquareMarks;
import com.beldano.gamer.Cells.CellCodec;
import com.beldano.gamer.Game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Draws the chess board grid, the pieces and the overlays, and handles touches on the board.
 * It uses bitmaps provided by {@link com.beldano.android.chessboard.BoardBitmaps} and
 * {@link PieceBitmapCache}.
 */
public class ChessBoard implements GestureController.GestureListener, BoardContext {
    /** Lock for editing the piece list. */
    private final Object piecesLock = new Object();
    /** List of pieces to draw. */
    private final ArrayList<PieceSprite> pieces = new ArrayList<PieceSprite>();
    /** Timer for animating piece movements. */
    private Timer timer = new Timer();
    /** Lock for editing the number of running animations. */
    private final Object timerLock = new Object();
    /** Number of running animations. */
    private int animationCount = 0;

    private final GestureController touchHandler;
    /** Translucent black that is added to opaque colors to make them translucent. */
    private final static int shadeColor = Color.argb(100, 0, 0, 0);
    private boolean[] activeFiles = new boolean[8];
    private boolean[] activeRanks = new boolean[8];
    private int labelHeight = 0;
    private int labelWidth = 0;
    /** Rectangle covering {@link #boardRect} and the border around it */
    private final Rect clipRect = new Rect();
    /** Rectangle for outer board labels */
    private final Rect coordsRect = new Rect();
    private final Rect boardRect = new Rect();
    private final Point viewSize = new Point();
    /** Common Paint instance for labels and highlights */
    private final Paint paint = createPaint();
    private int squareSize;
    /** The piece being dragged */
    private volatile PieceSprite draggedPiece;
    private boolean resourcesLoaded = false;
    private final Object hintsLock = new Object();
    private final ArrayList<Point> hints = new ArrayList<Point>();

    private final Object overlaysLock = new Object();
    private LinkedHashMap<String, BoardOverlay> overlays = new LinkedHashMap<String, BoardOverlay>();

    private final BoardControl listener;

    /** Control settings */
    private final SquareMarks settings;
    /** Control appearance */
    private final IconSpec theme;
    private final PieceBitmapCache pieceBitmaps;
    private final Context context;
    private Bitmap lightSquare;
    private Bitmap darkSquare;
    private Bitmap tile;

    public ChessBoard(Context context, SquareMarks settings, IconSpec theme, BoardControl callback) {
        this.listener = callback;
        this.context = context;
        // A separate SquareMarks object is kept, so updateSettings compares against and changes
        // this instance. The touch handler shares the same instance.
        this.settings = new SquareMarks(settings);
        this.theme = theme;

        pieceBitmaps = PieceBitmapCache.getInstance(this.context);

        try {
            BoardBitmaps boardBitmaps = BoardBitmaps.getInstance(this.context);
            darkSquare = boardBitmaps.getBlackImage();
            lightSquare = boardBitmaps.getWhiteImage();
            tile = boardBitmaps.getPanelImage();
            resourcesLoaded = true;
        } catch (IllegalArgumentException e) {
            resourcesLoaded = false;
            e.printStackTrace();
        }

        for (int i = 0; i < 8; i++) {
            activeFiles[i] = activeRanks[i] = true;
        }

        touchHandler = new GestureController(context, this.settings, this);
    }

    /**
     * Draws pieces that are supposed to stand still. A piece is drawn at the right square.
     * Also draws the hint squares and the highlight of the dragged piece's square.
     * @param canvas canvas to draw pieces on
     * @param animated an array to put dragged and animated pieces in
     */
    private void drawIdlePieces(Canvas canvas, ArrayList<PieceSprite> animated) {
        Rect r = new Rect(0, 0, squareSize, squareSize);

        synchronized (piecesLock) {
            for (PieceSprite item : pieces) {
                // Pieces for which isVisible, isAnimating or isCaptured holds are not drawn here.
                // They are drawn by drawAnimatedPieces after the overlays, so they appear on top
                // of them.
                if (item.isVisible() || item.isAnimating() || item.isCaptured()) {
                    animated.add(item);
                } else {
                    // Model coordinates pass through toBoardIndex, so a flipped board mirrors both
                    // axes.
                    r.offsetTo(toBoardIndex(item.getX()) * squareSize, toBoardIndex(item.getY()) * squareSize);
                    r.offset(boardRect.left, boardRect.top);
                    Bitmap b = pieceBitmaps.getBitmap(item.getType(), squareSize);
                    if (b != null) {
                        canvas.drawBitmap(b, null, r, item.getPaint());
                    }
                }
            }
            synchronized(hintsLock) {
                // Adding shadeColor to an opaque color lets the alpha byte wrap: 0x64000000 +
                // 0xFF00FF00 keeps 0x6300FF00, a translucent green.
                paint.setColor(shadeColor + Color.GREEN);
                for (Point item : hints) {
                    r.offsetTo(toBoardIndex(item.x) * squareSize, toBoardIndex(item.y) * squareSize);
                    r.offset(boardRect.left, boardRect.top);
                    canvas.drawRect(r, paint);
                }
            }
            if (draggedPiece != null) {
                Point location = draggedPiece.getLocation();
                r.offsetTo(toBoardIndex(location.x) * squareSize, toBoardIndex(location.y) * squareSize);
                r.offset(boardRect.left, boardRect.top);
                // The value stored by setHighlightColor is used as the highlight color under the
                // dragged piece. A value of 0 is fully transparent.
                paint.setColor(draggedPiece.getHighlightColor());
                canvas.drawRect(r, paint);
            }
        }
    }

    /**
     * Draws pieces that are dragged or animated. A piece is drawn at its current position.
     *
     * @param canvas canvas to draw pieces on
     * @param animated an array of dragged and animated pieces
     */
    private void drawAnimatedPieces(Canvas canvas, ArrayList<PieceSprite> animated) {
        final int offset = -squareSize / 2;
        // 0x64000000 - 256 = 0x63FFFF00, a translucent yellow. The same value is used for
        // AllowSpecial in onPointerDown.
        paint.setColor(shadeColor - 256);
        Rect r = new Rect(0, 0, squareSize, squareSize);
        synchronized (piecesLock) {
            for (PieceSprite item : animated) {
                // Animating and captured pieces are drawn at their square plus the pixel offset
                // held in their position.
                if (item.isAnimating() || item.isCaptured()) {
                    r.offsetTo(toBoardIndex(item.getX()) * squareSize, toBoardIndex(item.getY()) * squareSize);
                    r.offset(boardRect.left, boardRect.top);
                    r.offset(item.getPosition().x, item.getPosition().y);
                } else {
                    // The position is copied so that centering the bitmap on the touch point does
                    // not shift the sprite's own position.
                    Point position = new Point(item.getPosition());
                    position.offset(offset, offset);
                    r.offsetTo(position.x, position.y);
                }
                Bitmap b = pieceBitmaps.getBitmap(item.getType(), squareSize);
                if (b != null) {
                    canvas.drawBitmap(b, null, r, item.getPaint());
                }
                if (item.isVisible()) {
                    // horizontal line through the piece position
                    r.set(boardRect.left, boardRect.top - 4, boardRect.right, boardRect.top + 4);
                    r.offsetTo(boardRect.left, item.getPosition().y);
                    canvas.drawRect(r, paint);
                    // vertical line through the piece position
                    r.set(boardRect.left - 4, boardRect.top, boardRect.left + 4, boardRect.bottom);
                    r.offsetTo(item.getPosition().x, boardRect.top);
                    canvas.drawRect(r, paint);
                }
            }
        }
    }

    /**
     * Draw all overlays (placed in ChessBoard.overlays container), ordered by layer
     *
     * @param canvas canvas overlays are drawn on
     */
    private void drawOverlays(Canvas canvas) {
        synchronized (overlaysLock) {
            // The values are copied so the sort leaves the map untouched.
            ArrayList<BoardOverlay> list = new ArrayList<BoardOverlay>(overlays.values());
            // Collections.sort is stable, so overlays on the same layer keep the map's insertion
            // order. Replacing an existing key keeps its place in that order.
            Collections.sort(list, new Comparator() {
                int compareLayers(BoardOverlay lhs, BoardOverlay rhs) {
                    return lhs.getLayer() - rhs.getLayer();
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareLayers((BoardOverlay)o1, (BoardOverlay)o2);
                }
            });

            for (BoardOverlay item : list) {
                item.draw(canvas);
            }
        }
    }

    private static Paint createPaint() {
        Paint p = new Paint();
        p.setColor(Color.GREEN + shadeColor);
        p.setTextSize(16.0f);
        return p;
    }

    /**
     * Draw touch handler elements when the touch handler is active.
     * @param canvas canvas to draw on
     */
    private void drawTouchHandler(Canvas canvas) {
        if (touchHandler.isActive()) {
            touchHandler.draw(canvas);
        }
    }


    /**
     * Updates screen metrics that change after surface size changes.
     * <p>This is invoked when size changes {@link #onSizeChange(int, int)}
     * and when the visibility of coordinates changes ({@link #updateSettings(SquareMarks)})</p>
     */
    private void updateLayout() {
        Rect labelSize = new Rect();

        /* 1. set label font size */

        paint.setTextSize(Math.max(viewSize.x, viewSize.y) / 32.0f);

        // find out size of labels in pixels
        labelWidth = 0;
        for (int i = 0; i < "12345678".length(); i++) {
            paint.getTextBounds("12345678", i, i + 1, labelSize);
            labelWidth = Math.max(labelWidth, labelSize.width());
        }
        paint.getTextBounds("abcdefgh", 0, "abcdefgh".length(), labelSize);
        labelHeight = labelSize.height();

        /* 2. find out square size */

        int gap = (int) (labelWidth / 1.5);
        // Worked example: a 480x800 view gives a text size of 800 / 32 = 25; with labelWidth 15
        // and labelHeight 18 the gap is 10 and the border is 2 * 10 + 15 = 35. Without labels the
        // border is theme.kind.
        int buttonAreaHeight = (settings.getVisible() ? 2 * gap + Math.min(labelWidth, labelHeight) : theme.kind);
        int boardWidth = viewSize.x - 2 * buttonAreaHeight;
        int boardHeight = viewSize.y - 2 * buttonAreaHeight;
        // Squares must be square, so the smaller fit wins: (480 - 70) / 8 = 51 against (800 - 70)
        // / 8 = 91 gives 51. The board is then cut to 8 * 51 = 408 so the remainder becomes equal
        // margins.
        squareSize = Math.min(boardWidth / 8, boardHeight / 8);
        boardWidth = squareSize * 8;
        boardHeight = squareSize * 8;

        /* 3. update rects */

        // main board square
        boardRect.left = (viewSize.x - boardWidth) / 2;
        boardRect.right = boardRect.left + boardWidth;
        boardRect.top = (viewSize.y - boardHeight) / 2;
        boardRect.bottom = boardRect.top + boardHeight;
        // rect for coordinate labels
        if (settings.getVisible()) {
            coordsRect.set(boardRect);
            coordsRect.top -= (buttonAreaHeight - labelHeight * 0.75) / 2;
            coordsRect.bottom += (buttonAreaHeight + labelHeight * 0.75) / 2;
            coordsRect.left -= (labelWidth + buttonAreaHeight) / 2;
            coordsRect.right += (buttonAreaHeight - labelWidth) / 2;
        }
        // board with its border
        clipRect.set(boardRect);
        // The clip area is the board plus a border of buttonAreaHeight on every side. Labels,
        // tiles and the theme fill must stay inside it.
        clipRect.inset(-buttonAreaHeight, -buttonAreaHeight);

        // This must run after boardRect is recomputed.
        touchHandler.setBounds(boardRect);

        if (theme.icon != null) {
            theme.icon.setBounds(0, 0, viewSize.x, viewSize.y);
        }
    }

    /**
     * Draw labels inside the board (letters at bottom and digits at left).
     * @param canvas canvas to draw to
     */
    private void drawInnerLabels(Canvas canvas) {
        // The array holds x,y pairs for 8 glyphs. Glyph k of the string uses pos[2k] and pos[2k +
        // 1], so writing at toBoardIndex(i) puts 'a' in the rightmost column when the board is
        // flipped.
        float[] pos = new float[16];
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.f);

        // draw letters
        int x = boardRect.left + squareSize - (labelWidth + labelWidth / 4);
        for (int i = 0; i < 8; i++) {
            pos[toBoardIndex(i) * 2] = x;
            pos[toBoardIndex(i) * 2 + 1] = boardRect.bottom - labelWidth / 4;
            x += squareSize;
        }
        canvas.drawPosText("abcdefgh", pos, paint);

        // draw numbers
        int y = (int) (boardRect.bottom - squareSize
                + (labelHeight * 0.75 + labelWidth / 4));
        for (int i = 0; i < 8; i++) {
            pos[toBoardIndex(i) * 2] = boardRect.left + labelWidth / 4;
            pos[toBoardIndex(i) * 2 + 1] = y;
            y -= squareSize;
        }
        canvas.drawPosText("12345678", pos, paint);
    }

    /**
     * @param viewX View x position
     * @param viewY View y position
     * @return A piece on the board if any, or null
     */
    private PieceSprite pieceAtPixel(int viewX, int viewY) {
        int x = fileAt(viewX);
        int y = rowAt(viewY);
        return findPieceAt(y, x);
    }

    private void clearHints() {
        synchronized (hintsLock) {
            hints.clear();
        }
    }

    /**
     * Draw labels outside the board (letters above and below board, digits at left and right).
     *
     * @param canvas canvas to draw to
     */
    private void drawOuterLabels(Canvas canvas) {
        float[] pos = new float[16];
        paint.setColor(Color.WHITE);

        // bottom letters
        int x = boardRect.left  + (squareSize - labelWidth) / 2;
        for (int i = 0; i < 8; i++) {
            pos[toBoardIndex(i) * 2] = x;
            pos[toBoardIndex(i) * 2 + 1] = coordsRect.bottom;
            x += squareSize;
        }
        canvas.drawPosText("abcdefgh", pos, paint);

        // top letters
        x = boardRect.left + (squareSize - labelWidth) / 2;
        for (int i = 0; i < 8; i++) {
            pos[toBoardIndex(i) * 2] = x;
            pos[toBoardIndex(i) * 2 + 1] = coordsRect.top;
            x += squareSize;
        }
        canvas.drawPosText("abcdefgh", pos, paint);

        // left numbers
        int y = (int) (boardRect.bottom - (squareSize - labelHeight * 0.75) / 2);
        for (int i = 0; i < 8; i++) {
            pos[toBoardIndex(i) * 2] = coordsRect.left;
            pos[toBoardIndex(i) * 2 + 1] = y;
            y -= squareSize;
        }
        canvas.drawPosText("12345678", pos, paint);

        // right numbers
        y = (int) (boardRect.bottom - (squareSize - labelHeight * 0.75) / 2);
        for (int i = 0; i < 8; i++) {
            pos[toBoardIndex(i) * 2] = coordsRect.right;
            pos[toBoardIndex(i) * 2 + 1] = y;
            y -= squareSize;
        }
        canvas.drawPosText("12345678", pos, paint);
    }

    /**
     * Draws the board border and the squares.
     */
    private void drawBoardSquares(Canvas canvas) {
        Rect r = new Rect(0, 0, squareSize, squareSize);

        // draw the background tile when coordinates are shown
        if (settings.getVisible()) {
            // Tiles step by squareSize and the last row or column may reach past clipRect.
            // drawWithPieces clips the canvas before calling this.
            for (int x = clipRect.left; x < clipRect.right; x += squareSize) {
                for (int y = clipRect.top; y < clipRect.bottom; y += squareSize) {
                    r.offsetTo(x, y);
                    canvas.drawBitmap(tile, null, r, null);
                }
            }
        } else if (theme.kind > 0) {
            // otherwise fill the border with the theme color
            Paint p = new Paint();
            p.setColor(theme.index);
            canvas.drawRect(clipRect, p);
        }

        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                r.offsetTo(squareSize * x, squareSize * y);
                r.offset(boardRect.left, boardRect.top);
                // The color depends only on the screen position, so the top-left square is always
                // light whether or not the board is flipped.
                Bitmap tile = ((x + y) % 2 == 0 ? lightSquare : darkSquare);
                canvas.drawBitmap(tile, null, r, null);
            }
        }
    }

    /**
     * Shade the squares whose file ({@link #activeFiles}) or rank ({@link #activeRanks}) is inactive.
     * <p>Inactive square is shaded with 60% black.</p>
     * @param canvas canvas to draw to
     */
    private void drawInactiveShade(Canvas canvas) {
        Rect r = new Rect(0, 0, squareSize, squareSize);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        // Alpha 0x99 is 153 of 255, which is the 60% black described above.
        p.setColor(0x000000);
        p.setAlpha(0x99);

        for (int i = 0; i < 8; i++) {
            // i and j are screen column and row. They are mapped to model file and rank before the
            // active flags are checked.
            boolean validx = activeFiles[toBoardIndex(i)];
            for (int j = 0; j < 8; j++) {
                if (!validx || !activeRanks[toBoardIndex(j)]) {
                    r.offsetTo(squareSize * i, squareSize * j);
                    r.offset(boardRect.left, boardRect.top);
                    canvas.drawRect(r, p);
                }
            }
        }
    }

    /**
     * @param x x-coordinate on screen or in board matrix, [0..7]
     * @return x-coordinate according to board orientation
     */
    @Override
    public int toBoardIndex(int x) {
        // When the flag is set, index 0 maps to 7, 1 to 6 and so on. Applying it twice gives the
        // original index.
        return (settings.getActive() ? 8 - x - 1 : x);
    }

    /**
     * Marks the coordinates of inactive files and ranks as invalid.
     * @param cell cell coordinates
     * @return the same point with -1 in place of an inactive file or rank
     */
    public Point invalidateInactive(Point cell) {
        // The point is changed in place and returned. Non-negative coordinates must be below 8.
        // Values of -1 stay -1.
        if (cell.x >= 0 && !activeFiles[cell.x]) cell.x = -1;
        if (cell.y >= 0 && !activeRanks[cell.y]) cell.y = -1;
        return cell;
    }

    /**
     * @param row row in chessboard coordinates
     * @param column column in chessboard coordinates
     * @return piece at specified position coordinates, or null if not found
     */
    public PieceSprite findPieceAt(int row, int column) {
        synchronized (piecesLock) {
            for (PieceSprite item : pieces) {
                if (item.getX() == column && item.getY() == row) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Draws the background, the board squares and the inactive shade on canvas.
     */
    public void draw(Canvas canvas) {
        if (theme.icon != null) {
            theme.icon.draw(canvas);
        }
        if (squareSize > 0 && resourcesLoaded) {
            drawBoardSquares(canvas);
            drawInactiveShade(canvas);
        }
    }

    public void saveState(Bundle state) {
        // The arrays themselves are stored. restoreState replaces them with the arrays from the
        // bundle, which must hold 8 entries each.
        state.putBooleanArray("key_is_activex", activeFiles);
        state.putBooleanArray("key_is_activey", activeRanks);
    }

    public void handleTouch(MotionEvent event) {
        touchHandler.onTouchEvent(event);
    }

    /**
     * Passes a recognized gesture to the listener.
     * @param a gesture action
     */
    @Override
    public void onGesture(GestureType a) {
        // delegate this to listener
        listener.onGesture(a);
    }

    /**
     * @param o settings object
     */
    public void updateSettings(SquareMarks o) {
        // Check by flags whether some settings have changed
        if (settings.getVisible() != o.getVisible()) {
            settings.setVisible(o.getVisible());
            updateLayout();
        }
        // No layout is needed here because toBoardIndex reads the flag at draw and hit-test time.
        if (settings.getActive() != o.getActive()) {
            settings.setActive(o.getActive());
        }
    }

    /**
     * Find a piece with the same type and location as given in parameter, copy
     * the given piece's properties to the piece found and make it the dragged piece.
     *
     * @param o the piece to copy
     */
    public void updatePiece(PieceSprite o) {
        synchronized (piecesLock) {
            for (PieceSprite item : pieces) {
                // Every matching sprite gets the copy. If several match, the last one becomes the
                // dragged piece.
                if ((item.getType() == o.getType()) && item.getLocation().equals(o.getLocation())) {
                    item.copyFrom(o);
                    draggedPiece = item;
                }
            }
        }
    }

    /**
     * Setting active/inactive squares via setting active/inactive rows and columns.
     *
     * @param s files ('a'-'h') and ranks ('1'-'8') whose squares should be made inactive.
     */
    public void setActiveSquares(String s) {
        // Everything is first made active, so an empty string leaves all squares active.
        for (int i = 0; i < 8; i++)
            activeFiles[i] = activeRanks[i] = true;

        // Files map 'a' to 0. Ranks map '8' to 0 and '1' to 7, which matches row 0 being the top
        // row used by setPieces. Other characters are ignored.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= 'a' && s.charAt(i) <= 'h')
                activeFiles[s.charAt(i) - 'a'] = false;
            else if (s.charAt(i) >= '1' && s.charAt(i) <= '8')
                activeRanks['8' - s.charAt(i)] = false;
        }
    }

    /**
     * Update the move of an overlay if it is of type {@link MoveDrawable}.
     * @param key item key
     * @param from source cell
     * @param to target cell
     */
    public void setOverlayMove(String key, byte from, byte to) {
        synchronized (overlaysLock) {
            BoardOverlay layer = overlays.get(key);
            if (layer != null && layer instanceof MoveDrawable) {
                ((MoveDrawable)layer).setFrom(from);
                ((MoveDrawable)layer).setTo(to);
            }
        }
    }

    /**
     * Put overlay to 'overlays' storage, replacing the one with the same key.
     * @param key item key
     * @param o item
     */
    public void replaceOverlay(String key, BoardOverlay o) {
        synchronized (overlaysLock) {
            BoardOverlay old = overlays.get(key);
            // The overlay is attached to this board before it becomes reachable from drawOverlays.
            o.attach(this);
            if (old != null) {
                if (o instanceof MoveDrawable && old instanceof MoveDrawable) {
                    // keep the move of the replaced overlay
                    ((MoveDrawable) o).setFrom(((MoveDrawable) old).getFrom());
                    ((MoveDrawable) o).setTo(((MoveDrawable) old).getTo());
                }
            }
            overlays.put(key, o);
        }
    }

    protected void setHints(List<Point> list) {
        synchronized (hintsLock) {
            if (list != null) {
                hints.clear();
                for (Point item : list) {
                    // Points must have coordinates in 0..7, or the array lookup throws. Hints on
                    // inactive squares are dropped.
                    if (activeFiles[item.x] && activeRanks[item.y]) {
                        hints.add(item);
                    }
                }
            } else {
                // clearHints takes hintsLock again. This is allowed because Java monitors are
                // reentrant.
                clearHints();
            }
        }
    }

    public void setPieces(byte[] index, byte[] place) {
        synchronized (piecesLock) {
            // The lock order is piecesLock, then timerLock. A cancelled Timer accepts no new
            // tasks, so a new one replaces it.
            synchronized (timerLock) {
                if (animationCount > 0) {
                    timer.cancel();
                    timer = new Timer();
                }
            }
            draggedPiece = null;
            pieces.clear();
            for (int i = 0; i < index.length; i++) {
                byte pieceIndex = CellCodec.getPiece(index[i]);
                // Entries whose piece code is 0 are skipped.
                if (pieceIndex != 0) {
                    byte cell = place[i];
                    if (cell <= Game.getBoardSize()) {
                        // The row is 7 - rank, so the highest rank is row 0 at the top.
                        pieces.add(new PieceSprite(pieceIndex, CellCodec.getFile(cell), 7 - CellCodec.getRank(cell)));
                    }
                }
            }
        }
    }

    public boolean isFlipped() {
        return settings.getActive();
    }

    /**
     * Animate a piece on the board if there is one on the specified square.
     * The piece moves from 'src' to 'dst' square.
     * @param src source cell
     * @param dst destination cell
     * @param timeout timer period in milliseconds
     * @param duration animation duration
     * @return true if a piece was found and its animation was started
     */
    public boolean animateMove(final byte src, final byte dst, int timeout, int duration) {
        // findPieceAt takes the row first and the column second.
        final PieceSprite piece = findPieceAt(7 - CellCodec.getRank(src), CellCodec.getFile(src));
        if (piece != null) {
            // Offsets are in pixels. Example: with squareSize 50, moving from file 1 to file 3
            // gives deltaX = 100, or -100 when flipped, because the screen axes are mirrored.
            int deltaX = (CellCodec.getFile(dst) - piece.getX()) * squareSize;
            int deltaY = (7 - CellCodec.getRank(dst) - piece.getY()) * squareSize;
            if (isFlipped()) {
                deltaX = -deltaX;
                deltaY = -deltaY;
            }
            // The step count is duration / timeout, for example 300 / 20 = 15 steps. A timeout of
            // 0 throws here, and scheduleAtFixedRate also needs a positive period.
            piece.animateTo(deltaX, deltaY, duration / timeout);
            piece.markCaptured();
            synchronized (timerLock) {
                animationCount++;
            }
            // The task runs on the Timer's thread, so the listener callbacks below arrive off the
            // UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (piece.step()) {
                        synchronized (timerLock) {
                            animationCount--;
                        }
                        listener.onMoveAnimationDone(src, dst);
                        // This cancels only this task. Other animations on the same timer keep
                        // running.
                        cancel();
                    } else {
                        listener.redraw();
                    }
                }
            }, timeout, timeout);
            return true;
        }
        return false;
    }

    @Override
    public int getSquareSize() {
        return squareSize;
    }

    public int rowAt(int y) {
        // squareSize must already be positive, which happens after onSizeChange. Otherwise the
        // division throws.
        int rank = (y < boardRect.top ? -1 : (y - boardRect.top) / squareSize);
        return (rank >= 0 && rank < 8? toBoardIndex(rank) : -1);
    }

    public void onPointerDown(int viewX, int viewY) {
        MoveHints status;

        PieceSprite touched = pieceAtPixel(viewX, viewY);
        PieceSprite touchedCopy = (touched != null? touched.copy() : null);
        PieceSprite draggedCopy = (draggedPiece != null? draggedPiece.copy() : null);
        // The listener gets copies, so it cannot change the live sprites. Cells outside the board
        // or on inactive files and ranks arrive as -1.
        status = listener.getSquareInfo(new DragMove(draggedCopy, touchedCopy, invalidateInactive(new Point(fileAt(viewX), rowAt(viewY)))));

        if (status != null) {
            if (!status.getEnabled()) {
                /* Hide the previously dragged piece and pick up the touched one. */
                synchronized (piecesLock) {
                    if (draggedPiece != null) {
                        draggedPiece.hide();
                    }

                    draggedPiece = pieceAtPixel(viewX, viewY);
                    if (draggedPiece != null) {
                        switch (status.getPermission()) {
                            case Allow:
                                draggedPiece.setHighlightColor(shadeColor + Color.BLUE);
                                break;
                            case Deny:
                                draggedPiece.setHighlightColor(shadeColor + Color.RED);
                                break;
                            case None:
                                draggedPiece.setHighlightColor(0);
                                break;
                            case AllowSpecial:
                                draggedPiece.setHighlightColor(shadeColor - 256);
                                break;
                            default:
                                break;
                        }
                        // In the special case the piece jumps to the touch point instead of
                        // starting a drag.
                        if (!status.getSpecial()) {
                            draggedPiece.startDrag();
                        } else {
                            draggedPiece.moveTo(viewX, viewY);
                        }
                    }
                }

                if (status.getTargets() != null) {
                    setHints(status.getTargets());
                } else {
                    clearHints();
                }
            }
        } else {
            // The listener must always answer. A null answer is treated as a programming error.
            throw new NullPointerException("ChessBoard: Null command for pointer down");
        }
    }

    /**
     * Draws the whole board: background, squares, labels, pieces, overlays,
     * inactive shade and touch handler elements.
     */
    public void drawWithPieces(Canvas canvas) {
        if (squareSize > 0) {
            ArrayList<PieceSprite> animated = new ArrayList<PieceSprite>();
            if (theme.icon != null) {
                theme.icon.draw(canvas);
            }
            // Nothing drawn after this line can leave the board and its border.
            canvas.clipRect(clipRect);
            if (resourcesLoaded) {
                drawBoardSquares(canvas);
            }
            synchronized (this) {
                if (settings.getVisible()) {
                    drawOuterLabels(canvas);
                } else {
                    drawInnerLabels(canvas);
                }
            }
            // Drawing order matters: idle pieces, overlays, moving pieces, then the inactive
            // shade, which dims pieces too, and the touch handler on top.
            drawIdlePieces(canvas, animated);
            drawOverlays(canvas);
            drawAnimatedPieces(canvas, animated);
            drawInactiveShade(canvas);
            drawTouchHandler(canvas);
        }
    }

    public void restoreState(Bundle state) {
        if (state != null && state.containsKey("key_is_activex") && state.containsKey("key_is_activey")) {
            activeFiles = state.getBooleanArray("key_is_activex");
            activeRanks = state.getBooleanArray("key_is_activey");
        }
    }

    public void removeOverlay(String key) {
        synchronized (overlaysLock) {
            overlays.remove(key);
        }
    }

    public void addOverlay(String key, BoardOverlay o) {
        synchronized (overlaysLock) {
            o.attach(this);
            overlays.put(key, o);
        }
    }

    public int fileAt(int x) {
        int file = (x < boardRect.left ? -1 : (x - boardRect.left) / squareSize);
        return (file >= 0 && file < 8? toBoardIndex(file) : -1);
    }

    /**
     * @return a copy of the dragged piece, or null if no piece is dragged
     */
    public PieceSprite getDraggedPieceCopy() {
        return (draggedPiece != null? draggedPiece.copy() : null);
    }

    public void onPointerUp(int viewX, int viewY) {
        PieceSprite draggedCopy = (draggedPiece != null? draggedPiece.copy() : null);
        // The listener must return a command. A null command throws below.
        EditorFlags command = listener.getMoveInfo(new PieceOnSquare(draggedCopy, invalidateInactive(new Point(fileAt(viewX), rowAt(viewY)))));
        if (command == null) {
            throw new NullPointerException("ChessBoard: Null command for pointer up");
        }
        synchronized (piecesLock) {
            if (draggedPiece != null) {
                Point location = command.getSelected();
                if (location != null) {
                    draggedPiece.getLocation().set(location.x, location.y);
                }
                // The piece is hidden before it is released, because releasing drops the only
                // reference used here.
                if (command.getAllowPassant()) {
                    draggedPiece.hide();
                }
                if (command.getAllowEdit()) {
                    draggedPiece = null;
                }
                if (command.getAllowCastling()) {
                    clearHints();
                }
            }
        }
    }

    /**
     * @param column board column
     * @return x-coordinate of the column's center, not beyond the right edge of the board
     */
    @Override
    public int getPixelX(int column) {
        // A column past the last gives the right edge instead of a point outside the board.
        int x = squareSize * column + boardRect.left + squareSize / 2;
        return (x > boardRect.right ? boardRect.right : x);
    }

    public void onPointerMove(int viewX, int viewY) {
        if (draggedPiece != null) {
            draggedPiece.getPosition().set(viewX, viewY);
            // Once the touch handler takes over a gesture, the drag is dropped and its hints are
            // removed.
            if (touchHandler.isActive()) {
                synchronized (piecesLock) {
                    draggedPiece.hide();
                    draggedPiece = null;
                }
                clearHints();
            }
        }
    }

    /**
     * @param rank board rank
     * @return y-coordinate of the rank's center, not beyond the bottom edge of the board
     */
    @Override
    public int getPixelY(int rank) {
        // Rank 0 is at the bottom. With squareSize 50 and top 196, rank 0 gives 7 * 50 + 196 + 25
        // = 571.
        int y = (8 - rank - 1) * squareSize + boardRect.top + squareSize / 2;
        return (y > boardRect.bottom ? boardRect.bottom : y);
    }

    public void onSizeChange(int width, int height) {
        viewSize.set(width, height);
        updateLayout();
    }

    @Override
    public Context getContext() {
        return context;
    }

}
