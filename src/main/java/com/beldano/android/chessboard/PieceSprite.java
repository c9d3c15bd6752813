/*
 * Mutable state for one drawn piece. It holds a type code, a board location, a pixel drawing
 * position and display flags, plus a linear animation that moves the position toward a target over
 * a fixed number of frames. animateTo sets the target, and step advances it once per frame until
 * it reports done. clone, copy and copyFrom duplicate type, points, flags, highlight and opacity,
 * but not the animation fields.
 */
package com.beldano.android.chessboard;

import android.graphics.Paint;
import android.graphics.Point;

/**
 * A piece image with a type, a drawing offset (position) and a location. It tracks visibility,
 * drag, capture, highlight color, opacity and a stepped animation.
 */
public class PieceSprite {

    /**
     * The position starts at (0, 0), and the sprite stays invisible until moveTo.
     */
    private Point position;
    private byte type;
    private boolean visible;
    private boolean dragging;
    private boolean captured;
    private int highlightColor = 0;
    private Point location; // stores location (x, y co-ords)

    /**
     * Any value below 100 makes getPaint return a Paint with this alpha; 100 means drawing without
     * a Paint.
     */
    private int opacity = 100;
    private boolean animating = false;
    private int animationDx, animationDy;
    private int animationStep, animationSteps;

    private boolean ready = false;

    public PieceSprite(byte pieceType, int x, int y) {
        this.type = pieceType;
        this.position = new Point();
        this.location = new Point(x, y);
    }

    public byte getType() {
        return type;
    }

    public Point getPosition() {
        return this.position;
    }

    public void moveTo(int x, int y) {
        // Placing a piece also makes it visible and ends any drag; the animation fields are left
        // as they were.
        this.visible = true;
        this.dragging = false;
        this.position.set(x, y);
    }

    public void startDrag() {
        this.dragging = true;
    }

    public Object clone() {
        // The clone gets its own Point objects, and its animation state starts idle even if this
        // sprite is animating.
        PieceSprite clone = new PieceSprite(type, location.x, location.y);
        clone.position.set(position.x, position.y);
        clone.visible = visible;
        clone.dragging = dragging;
        clone.captured = captured;
        clone.highlightColor = highlightColor;
        clone.opacity = opacity;
        return clone;
    }

    public void copyFrom(PieceSprite other) {
        this.type = other.type;
        // Values are set into the existing Points, so references already taken from getPosition or
        // getLocation keep tracking this sprite.
        this.position.set(other.position.x, other.position.y);
        this.location.set(other.location.x, other.location.y);
        this.visible = other.visible;
        this.dragging = other.dragging;
        this.captured = other.captured;
        this.highlightColor = other.highlightColor;
        this.opacity = other.opacity;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public int getX() {
        return location.x;
    }

    public int getY() {
        return location.y;
    }

    public Point getLocation() {
        return location;
    }

    public void setHighlightColor(int value) {
        this.highlightColor = value;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public Paint getPaint() {
        // Returns null at full opacity, which Canvas drawing accepts as drawing with no paint.
        if (opacity < 100) {
            Paint result = new Paint();
            result.setAlpha(opacity);
            return result;
        } else {
            return null;
        }
    }

    public void hide() {
        visible = false;
    }

    public void markCaptured() {
        this.captured = true;
    }

    public boolean isCaptured() {
        return captured;
    }

    public PieceSprite copy() {
        PieceSprite result = new PieceSprite(type, location.x, location.y);
        result.position.set(position.x, position.y);
        result.visible = visible;
        result.dragging = dragging;
        result.captured = captured;
        result.highlightColor = highlightColor;
        result.opacity = opacity;
        return result;
    }

    public void animateTo(int x, int y, int steps) {
        animating = true;
        animationStep = 0;
        // x and y are the total offset reached at the last step, not per-step amounts.
        // Interpolation runs from (0, 0), not from the current position.
        animationDx = x;
        animationDy = y;
        animationSteps = steps;
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean step() {
        // Returns true when no animation is running, so stepping an idle sprite reports it as
        // finished.
        boolean result = true;
        if (animating) {
            animationStep = animationStep + 1;
            result = (animationStep == animationSteps);
            // Integer interpolation: a target of (100, 0) over 3 steps gives (33, 0), (66, 0) and
            // then exactly (100, 0).
            position.set(animationDx * animationStep / animationSteps, animationDy * animationStep / animationSteps);
            if (result) {
                animating = false;
            }
        }

        return result;
    }
}
