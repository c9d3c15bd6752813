package com.beldano.android.chessboard.positionsetup.board;

import com.beldano.gamer.PieceCodec;
import com.beldano.gamer.Cells.CellCodec;

/**
 * Holds chessboard state and all board related actions.
 */
public class Board {

    private byte[][] squares = new byte[8][8];
    private char sideToMove = 'w';
    private String castling = "-";
    private String enPassant = "-";
    // byte representations of cells for en-passant capture
    private byte epLeftSquare = 0, epRightSquare = 0;
    // selected square
    private int selectedFile = 0, selectedRank = 0;

    /**
     * Resets castling variable based on the current board state. It makes losing castling
     * rights possible if king or rook has been moved/removed in setup mode.
     */
    private void updateCastling() {

        String hasCastling = "";
        // A right is kept only while its flag is set and the king square (file 4) and the matching
        // corner rook square hold the expected codes. Black codes are the white ones plus 16. The
        // result is always rebuilt in KQkq order, or "-" when empty.
        if (castling.contains("K") && (squares[0][4] == 6) && (squares[0][7] == 4))
            hasCastling += "K";

        if (castling.contains("Q") && (squares[0][4] == 6) && (squares[0][0] == 4))
            hasCastling += "Q";

        if (castling.contains("k") && (squares[7][4] == 22) && (squares[7][7] == 20))
            hasCastling += "k";

        if (castling.contains("q") && (squares[7][4] == 22) && (squares[7][0] == 20))
            hasCastling += "q";

        if (hasCastling.isEmpty())
            hasCastling = "-";

        castling = hasCastling;
    }

    /**
     * Checks if piece is white
     * @param piece to check color
     * @return true if white, false otherwise
     */
    private boolean isWhitePiece(byte piece) {
        // White pieces use codes 1..6 and black pieces use 17..22; 0 is an empty square.
        // flipPieceColor, charToPiece and pieceToChar rely on this offset of 16.
        return piece >= 1 && piece <= 6;
    }

    /**
     * Checks if piece is black
     * @param piece to check color
     * @return true if black, false otherwise
     */
    private boolean isBlackPiece(byte piece) {
        return piece >= 17 && piece <= 22;
    }

    /**
     * Flips piece color
     * @param piece byte representation of the piece
     * @return same piece of different color or zero if no piece
     */
    private byte flipPieceColor(byte piece) {
        if (isWhitePiece(piece)) {
            return (byte)(piece + 16);
        } else if (isBlackPiece(piece)) {
            return (byte)(piece - 16);
        } else
            return 0;
    }

    /**
     * Converts piece character representation to byte code
     * @param c piece represented by character symbol
     * @return piece represented by byte
     */
    public byte charToPiece(char c) {
        byte piece = PieceCodec.decodePiece(c);
        // Lowercase letters get the black offset of 16.
        if (!Character.isUpperCase(c))
            piece += 16;
        return piece;
    }

    /**
     * Gets a piece from the board by specified coordinates
     * @param file file of the piece
     * @param rank rank of the piece
     * @return byte code of the piece or zero if there isn't any
     */
    public byte getPiece(int file, int rank) {
        return squares[rank][file];
    }

    /**
     * Converts byte piece representation to character code
     * @param piece piece represented by byte
     * @return piece represented by character symbol
     */
    public char pieceToChar(byte piece) {
        char c = PieceCodec.encodePiece(piece);
        // Codes below 16 are white and are written in uppercase.
        if (piece < 16)
            c = Character.toUpperCase(c);

        return c;
    }

    /**
     * Puts a piece to a point represented by its coordinates
     * @param piece to be added to the board
     * @param file file of the place where piece should be added to
     * @param rank rank of the place where piece should be added to
     */
    public void setPiece(byte piece, int file, int rank) {
        squares[rank][file] = piece;
    }

    /**
     * Selects the en-passant square on the given file for the side to move
     * @param file of the en-passant square
     */
    public void selectPawnFile(int file) {
        if (isWhiteToMove())
            this.selectSquare(5, file);
        else
            this.selectSquare(2, file);
    }

    /**
     * Parses a FEN string and updates position on chessboard
     * @param fen string with board position as FEN
     */
    public void setFen(String fen) {
        // The board is cleared first. An empty string leaves an empty board, while the side,
        // castling and en-passant fields keep their old values.
        clear();
        if (!fen.isEmpty()) {
            // At least four fields are required. Any move counters are split off and ignored.
            String[] fenData = fen.split(" ", 6);
            int x = 0, y = 0;
            for (int i = 0; i < fenData[0].length(); i++) {
                int p = fenData[0].charAt(i);
                if (p == '/') { // switch to next line
                    y++;
                    x = 0;
                } else if (p <= '8' && p >= '0') { // skip another couple of positions
                    p -= '0';
                    x += p;
                } else {
                    // FEN lists the 8th rank first, so row y maps to squares[7 - y]; squares[0] is
                    // the 1st rank.
                    squares[7 - y][x] = charToPiece((char) p);
                    x++;
                }
            }
            sideToMove = fenData[1].charAt(0);
            castling = fenData[2];
            // Castling flags that the placed pieces do not support are dropped here.
            updateCastling();
            enPassant = fenData[3];
            // This must run after enPassant is set, because it reselects the target square from
            // that value.
            updateSelection();
        }
    }

    /**
     * Toggles castling rights for the piece specified
     * @param castling character indicating the castling right available. Use upper case for white and lower case for black.
     */
    public void toggleCastling(char castling) {
        if (!this.castling.contains(castling + ""))
            this.castling += castling;
        else
            this.castling = this.castling.replace(castling + "", "");

        updateCastling();
    }

    /**
     * Clears up a cell
     * @param file file of the place where piece should be removed from
     * @param rank rank of the place where piece should be removed from
     */
    public void removePiece(int file, int rank) {
        squares[rank][file] = 0;
    }

    /**
     * Shifts all pieces on a board by specified number of ranks and files
     * @param ranks - number of squares to shift position on in vertical axis
     * @param files - number of squares to shift position on in horizontal axis
     */
    public void shift(int ranks, int files) {
        byte[][] newSquares = new byte[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (squares[i][j] != 0)
                    newSquares[(i + ranks + 8) % 8][(j + files + 8) % 8] = squares[i][j];
            }
        }
        squares = newSquares;
    }

    /**
     * Puts the cursor to the specified square and updates the board according to it
     * @param rank of the square
     * @param file of the square
     */
    public void selectSquare(int rank, int file) {

        // File 0 maps to 'a', so file 4 gives 'e'.
        char ep = (char)((char) file + 'a');
        selectedFile = file;
        selectedRank = rank;
        // With white to move, rank index 5 (the 6th rank) is a target only when a black pawn
        // stands on the 5th rank and the 6th and 7th ranks of that file are empty. For example,
        // file 4 gives "e6".
        if (isWhiteToMove() && rank == 5 && squares[4][file] == 17 && squares[5][file] == 0 && squares[6][file] == 0) {
            enPassant = ep + "6";
            epLeftSquare = CellCodec.toCell(file, rank + 1);
            epRightSquare = CellCodec.toCell(file, rank - 1);
        } else if (!isWhiteToMove() && rank == 2 && squares[3][file] == 1 && squares[2][file] == 0 && squares[1][file] == 0) {
            enPassant = ep + "3";
            epLeftSquare = CellCodec.toCell(file, rank - 1);
            epRightSquare = CellCodec.toCell(file, rank + 1);
        } else {
            // Any square that does not qualify clears both the selection and the en-passant state.
            selectedFile = selectedRank = 0;
            epRightSquare = epLeftSquare = 0;
            enPassant = "-";
        }
    }

    /**
     * Generates a string representation of the board
     * @return FEN code of the current position
     */
    public String toFen() {
        // The en-passant and castling fields are rechecked so that edits made since the last
        // selection are reflected.
        selectSquare(selectedRank, selectedFile);
        updateCastling();
        StringBuilder fen = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            int cnt = 0;
            for (int j = 0; j < 8; j++) {
                if (squares[i][j] == 0)
                    cnt++;
                else {
                    // Empty squares are run-length counted, so an empty rank becomes "8".
                    if (cnt != 0)
                        fen.append(cnt);
                    fen.append(pieceToChar(squares[i][j]));
                    cnt = 0;
                }
            }
            if (cnt != 0)
                fen.append(cnt);
            if (i != 0)
                fen.append("/");
        }

        // Only four fields are written; there are no move counters.
        fen.append(" ").append(sideToMove).append(" ").append(castling).append(" ").append(enPassant);

        return fen.toString();
    }

    /**
     * Clears board from the pieces
     */
    public void clear() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++)
                squares[i][j] = 0;
        }
    }

    /**
     * @return number of pieces currently on chessboard
     */
    public int countPieces() {
        int numPieces = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (squares[i][j] != 0) {
                    numPieces++;
                }
            }
        }
        return numPieces;
    }

    /**
     * Mirrors position over vertical axis. For example b2b4 will transform
     * to g2g4.
     */
    public void mirrorHorizontal() {
        // Only the first four files are iterated so that each pair is swapped exactly once.
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 4; j++) {
                byte a = squares[i][j];
                byte b = squares[i][7 - j];
                squares[i][j] = b;
                squares[i][7 - j] = a;
            }

        // The target is reselected on the mirrored file and is cleared if it no longer qualifies.
        selectSquare(selectedRank, 7 - selectedFile);
    }

    /**
     * Mirrors position over horizontal axis, changing piece colors and side to move.
     * For example b2b4 will transform to b7b5.
     */
    public void flipVertically() {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 8; j++) {

                // flip piece color;
                byte a = flipPieceColor(squares[i][j]);
                byte b = flipPieceColor(squares[7 - i][j]);

                // swap position
                squares[i][j] = b;
                squares[7 - i][j] = a;
            }

        // update other side values
        toggleSideToMove();
        selectSquare(7 - selectedRank, selectedFile);
    }

    /**
     * Updates board state based on current position
     */
    public void updateSelection() {
        if (!enPassant.equals("-")) {
            // "e6" parses to rank 5, file 4. A two-character value is expected.
            selectSquare(enPassant.charAt(1) - '1', enPassant.charAt(0) - 'a');
        } else {
            selectedRank = selectedFile = 0;
            epRightSquare = epLeftSquare = 0;
        }
    }

    /**
     * Checks if white player has Queenside castling right
     * @return true if Queenside castling right is available for white player
     */
    public boolean hasWhiteQueenside() {
        // Each getter below reapplies updateCastling so that rights lost to piece edits are not
        // reported.
        updateCastling();
        return castling.contains("Q");
    }

    /**
     * Checks if black player has Queenside castling right
     * @return true if Queenside castling right is available for black player
     */
    public boolean hasBlackQueenside() {
        updateCastling();
        return castling.contains("q");
    }

    /**
     *  Checks if white player has Kingside castling right
     * @return true if Kingside castling right is available for white player
     */
    public boolean hasWhiteKingside() {
        updateCastling();
        return castling.contains("K");
    }

    /**
     * Checks if black player has Kingside castling right
     * @return true if Kingside castling right is available for black player
     */
    public boolean hasBlackKingside() {
        updateCastling();
        return castling.contains("k");
    }

    /**
     * Updates en-passant capture information
     */
    protected void refreshSelection() {
        selectSquare(selectedRank, selectedFile);
    }

    /**
     * Checks if an en-passant capture possibility exists
     * @return true if if en-passant capture is available
     */
    public boolean hasEnPassant() {
        selectSquare(selectedRank, selectedFile);
        return !enPassant.equals("-");
    }

    /**
     * @return array of pieces that are on board at the moment
     */
    public byte[] getPieces() {
        // Both arrays are sized by countPieces and filled in the same rank-then-file order, so
        // equal indexes refer to the same piece.
        byte[] pieces = new byte[countPieces()];
        int p = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                if (squares[i][j] != 0) {
                    pieces[p] = squares[i][j];
                    p++;
                }
            }

        return pieces;
    }

    /**
     * @return coordinates of pieces that are currently on board
     */
    public byte[] getPieceSquares(){
        byte[] pieceSquares = new byte[countPieces()];
        int p = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                if (squares[i][j] != 0) {
                    // The cell is encoded from the file and rank indexes.
                    pieceSquares[p] = CellCodec.toCell(j, i);
                    p++;
                }
            }

        return pieceSquares;
    }

    /**
     * Toggles side to move
     */
    public void toggleSideToMove() {
        if (sideToMove == 'w')
            sideToMove = 'b';
        else
            sideToMove = 'w';
    }

    public boolean isWhiteToMove() {
        return sideToMove == 'w';
    }

    public byte getEpLeftSquare() {
        return epLeftSquare;
    }

    public byte getEpRightSquare() {
        return epRightSquare;
    }
}
