package com.beldano.android.chessboard.drawing;

import android.graphics.Point;
import com.beldano.gamer.Cells.CellCodec;

public abstract class MoveDrawable extends BaseOverlay {
    /**
     * These default to the same point, so an overlay built from a colour draws nothing until from
     * and to differ.
     */
    protected Point fromPoint = new Point(0, 0);
    protected Point toPoint = new Point(0, 0);
    private byte fromSquare;
    private byte toSquare;

    /**
     * Construct new instance.
     *
     * @param color color value
     */
    public MoveDrawable(int color) {
        super(color);
    }

    /**
     * Construct new instance.
     *
     * @param serializedData either move or hex color+move
     */
    public MoveDrawable(String serializedData) {
        super(serializedData);
        // 'T' codes put the move at index 2. Others put it at 3, after the command and colour
        // letters.
        int squareStartIndex = serializedData.charAt(0) == 'T' ? 2 : 3;
        // Each square is two characters: from at 0..1 and to at 2..3 past the start.
        byte from = CellCodec.parseCell(serializedData.substring(squareStartIndex, squareStartIndex + 2));
        byte to = CellCodec.parseCell(serializedData.substring(squareStartIndex + 2, squareStartIndex + 4));
        setFrom(from);
        setTo(to);
    }

    /**
     * Set the initial square.
     *
     * @param from square
     */
    public void setFrom(byte from) {
        fromSquare = from;
        fromPoint = new Point(CellCodec.getFile(from),
                CellCodec.getRank(from));
    }

    /**
     * Set the destination square.
     *
     * @param to square
     */
    public void setTo(byte to) {
        toSquare = to;
        toPoint = new Point(CellCodec.getFile(to),
                CellCodec.getRank(to));
    }

    @Override
    protected boolean shouldDraw() {
        // A move with equal ends is skipped unless a subclass overrides this.
        return !fromPoint.equals(toPoint);
    }

    /**
     * Returns the initial square.
     *
     * @return square
     */
    public byte getFrom() {
        return fromSquare;
    }

    /**
     * Returns the destination square.
     *
     * @return square
     */
    public byte getTo() {
        return toSquare;
    }
}
