/*
 * Builds overlays in two ways: createOverlay maps fixed numeric keys to arrow, square, frame or
 * empty overlays in set colours, while parseOverlay picks an overlay class from the first letter
 * of a serialized element and hands it the whole string to parse.
 */
package com.beldano.android.chessboard.drawing;

public final class OverlayFactory {

    /**
     * Create new overlay object by its numeric type.
     *
     * @param key overlay type
     * @return overlay object
     */
    public static BoardOverlay createOverlay(int key) {
        // Keys 0–9 and 100–102 are recognised; any other key, negative ones included, returns the
        // same lime arrow as key 0.
        switch (key) {
            case 0:
                return new ArrowAnnotation(Colors.LIME);
            case 1:
                return new ArrowAnnotation(Colors.VIOLET);
            case 2:
                return new ArrowAnnotation(Colors.BROWN);
            case 3:
                return new SquareAnnotation(Colors.GREEN);
            case 4:
                return new SquareAnnotation(Colors.BLUE);
            case 5:
                return new SquareAnnotation(Colors.RED);
            case 6:
                return new MoveFrame(Colors.GREEN);
            case 7:
                return new MoveFrame(Colors.BLUE);
            case 8:
                return new MoveFrame(Colors.RED);
            // Key 9 is the only key whose overlay draws nothing.
            case 9:
                return new NullOverlay();
            case 100:
                return new ArrowAnnotation(Colors.GREEN);
            case 101:
                return new ArrowAnnotation(Colors.RED);
            case 102:
                return new SquareAnnotation(Colors.YELLOW);
            default:
                return new ArrowAnnotation(Colors.LIME);
        }
    }

    /**
     * Create new overlay object based on the drawing element code.
     *
     * @param elementCode drawing element code
     * @return overlay object
     */
    public static BoardOverlay parseOverlay(String elementCode) {
        // An empty string makes charAt throw, and an unknown first letter returns null, so callers
        // must check the result before use.
        switch(elementCode.charAt(0)) {
            case 'A':
                return new ArrowAnnotation(elementCode);
            case 'C':
                return new TextAnnotation(elementCode);
            case 'S':
                return new SymbolAnnotation(elementCode);
            case 'P':
                return new DiamondMarker(elementCode);
            case 'R':
                return new RangeHighlight(elementCode);
            case 'T':
                return new TextLabel(elementCode);
            default:
                return null;
        }
    }
}
