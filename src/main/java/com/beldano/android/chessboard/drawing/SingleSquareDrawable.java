/*
 * Base for overlays tied to one square: the constructor reads a two-character cell at index 1 when
 * the data starts with 'P' and at index 3 otherwise, converts it to file and rank, and shouldDraw
 * returns true.
 */
package com.beldano.android.chessboard.drawing;

import android.graphics.Point;
import com.beldano.gamer.Cells.CellCodec;

public abstract class SingleSquareDrawable extends BaseOverlay {
    protected Point point = new Point(0, 0);
    private byte square;

    /**
     * Construct new instance.
     *
     * @param serializedData either square or hex color+square
     */
    public SingleSquareDrawable(String serializedData) {
        super(serializedData);
        int squareStartIndex = serializedData.charAt(0) == 'P' ? 1 : 3;
        byte square = CellCodec.parseCell(serializedData.substring(
                squareStartIndex, squareStartIndex + 2));
        setSquare(square);
    }

    /**
     * Set the initial square.
     *
     * @param square initial square
     */
    public void setSquare(byte square) {
        this.square = square;
        // Holds the file in x and the rank in y; subclasses map each through toBoardIndex before
        // asking the board for pixels.
        point = new Point(CellCodec.getFile(square),
                CellCodec.getRank(square));
    }

    @Override
    protected boolean shouldDraw() {
        return true;
    }
}
