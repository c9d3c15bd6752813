/*
 * Holds a chess move as source and target cell bytes plus an optional promotion piece, and
 * converts it to and from long algebraic text: two cell codes, then an optional piece letter.
 */
package com.beldano.gamer;

import java.io.Serializable;

public class Move implements Serializable {
    public byte promotion = 0;
    private boolean promoted = false;
    public byte from;
    public byte to;

    public Move(byte from, byte to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Text shorter than four characters makes substring throw; a fifth character goes through
     * PieceCodec.decodePiece, which throws IllegalArgumentException for a non-piece letter.
     */
    public Move(String text) {
        this.from = Cells.CellCodec.parseCell(text.substring(0, 2));
        this.to = Cells.CellCodec.parseCell(text.substring(2, 4));
        if (text.length() > 4) {
            this.promotion = PieceCodec.decodePiece(text.charAt(4));
        }
    }
    
    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    /**
     * True when a piece was decoded or the flag was set (as Game.createMove does), even while
     * promotion is still 0.
     */
    public boolean isPromotion() {
        return (promotion != 0) || promoted;
    }

    public String toLongAlgebraic() {
        String text = Cells.CellCodec.formatCell(from) + Cells.CellCodec.formatCell(to);
        // Only a stored promotion piece adds a letter; the promoted flag alone does not.
        if (promotion != 0) {
            text += PieceCodec.encodePiece(promotion);
        }
        return text;
    }
    
    public boolean isNull() {
        return (from == 0 && to == 0);
    }
}
