package com.beldano.gamer;

import java.util.ArrayList;

/**
 * Java side of a native game. Nearly every method is a JNI call on the object that mNativeHandle
 * refers to.
 */
public class Game {
	/**
	 * The message is kept in a separate field instead of going to super. getMessage and toString
	 * both return it bare, with no class-name prefix, and toString gives null when the message is
	 * null.
	 */
	public class NativeGamerException extends RuntimeException {
		private static final long serialVersionUID = -995573293875811577L;
		
		private String mMessage;
		
		public NativeGamerException(String message) {
			super();
			mMessage = message;
		}
		
		@Override
		public String getMessage() {
			return mMessage;
		}
		
		@Override
		public String toString() {
			return mMessage;
		}
	}

	/**
	 * Only the native layer uses this handle. The Java code here never reads or writes it.
	 */
	private long mNativeHandle;

	public Game() {
		// Runs first so that every later native call finds the native object in place.
		initialize();
	}

	/**
	 * Return the chessboard size 
	 * 
	 * @return the board size
	 */
	public native static int getBoardSize();

	/**
	 * Set the native layer to use the specified notation table for text exchange.
	 * 
	 * @see Cells.CellCodec
	 * 
	 * @param tableName
	 *            name of the notation table
	 */
	public native static void setNationalTable(String tableName);

	/**
	 * Indicate which side has the current move
	 * 
	 * @return the move side
	 */
	public PlayerSide getPlayer() {
		// The native value is used as an index into PlayerSide.values(), so the enum order must
		// match the native numbering. A value outside 0..3 throws ArrayIndexOutOfBoundsException.
		return PlayerSide.values()[getPlayerJNI()];
	}

	/**
	 * Get the move that leads to the current position 
	 * 
	 * @return a Move object representing last made move, see @Move
	 */
	public Move getCurrentMove() {
		// The native string is in long algebraic form, which the Move(String) constructor parses.
		return new Move(getCurrentMoveString());
	}

	/**
	 * Make up a Move object from the specified cells
	 * 
	 * @param from
	 *            the source cell
	 * @param to
	 *            the target cell
	 * @return the move
	 */
	public Move createMove(byte from, byte to) {
		Move move = new Move(from, to);
		// Only the promoted flag is set here, and the promotion piece stays 0. isPromotion()
		// reports true, but toLongAlgebraic() adds no piece letter.
		move.setPromoted(isPromotion(from, to));
		return move;
	}
	
	/**
	 * Get the move number <tt>id</tt>
	 * 
	 * @param id
	 *            ordinal of the move
	 * @return the Move object
	 */
	public Move getLnMove(int id) {
		return new Move(getLnMoveString(id));
	}

	/**
	 * Check if a move from <tt>from</tt> to <tt>to</tt> is legal in the current position
	 */
	public boolean canMakeMove(byte from, byte to) {
		byte[] targets = generateMovesFromCell(from);
		if (targets != null)
			for (byte target : targets)
				if (target == to)
					return true;
		return false;
	}

	/**
	 * Add a move to the current line
	 * 
	 * @param move
	 *            the move to add
	 * @see lnAdd
	 */
	public void addMove(Move move) {
		// The move goes to the native layer as long algebraic text. A piece letter is appended
		// only when promotion is non-zero.
		lnAdd(move.toLongAlgebraic());
	}

	/**
	 * Add an annotation of the given type to a move
	 *
	 * @param idMove
	 *           index of the move
	 * @param type
	 *           annotation type
	 * @param value
	 *           string value
	 */
	public native void addAntDataType(int idMove, byte type, String value);

	/**
	 * Add a header tag to the current game
	 * 
	 * @param key
	 *            tag name
	 * @param value
	 *            text data
	 */	
	public native void addFieldToHeader(String key, String value);

	/**
	 * Add moves in a Long Algebraic string <tt>moves</tt> to the main line
	 * 
	 * @param moves
	 *            the moves to add
	 */	
	public native void addMovesInMainLine(String moves);

	public native void clear();

	/**
	 * Delete the annotations of a type
	 * 
	 * @param id
	 *            index of the move
	 * @param type
	 *            annotation type
	 */	
	public native void deleteAntDataType( int id, byte type);

	/**
	 * Delete moves of the current line
	 * 
	 */	
	public native void deleteMoveCurrentLine();

	public native void deleteMoveMainLine();

	/**
	 * Build a text representation of all lines of the current game
	 *
	 * @return list of moves in a game
	 */	
	public native String formFlashAllLines();

	/**
	 * Build a text representation of the main line
	 *
	 * @return list of moves in the main line
	 */	
	public native String formFlashMainLine();

	/**
	 * Build a HTML representation of the game annotation
	 *
	 * @return annotation HTML
	 */	
	public native String formHTMLGameAnnotation();

	public native String formHTMLGameResult();

	public native String formHTMLGameTermination();

	/**
	 * Build a HTML representation of the current pgn
	 *
	 * @return pgn string
	 */	
	public native String formHTMLPgn();

	/**
	 * Build a HTML representation of the last move
	 * @see formHTMLPgn
	 *
	 * @return HTML with last move
	 */	
	public native String formHTMLPgnOfLastMove();

	public native String formPgn();

	/**
	 * Build a PGN of the current line
	 * 
	 * @return PGN representation of the current line in the game
	 */	
	public native String formPgnCurrentLine( boolean isVarintList);

	public native String formPgnHeader();

	public native String formPgnMainLine();

	public native String formPgnMoves();
	/**
	 *  Create a list of moves starting from the given cell
	 *  
	 * @param coord - defines start of each move
	 * @return array of each move description 
	 */	
	public native byte[] generateMovesFromCell(byte coord);
	
	public native byte[] generatePreMovesFromCell(byte coord);

	public native int getAntComputerValue(int moveId);

	/**
	 * Get a list of a certain type of annotations for move number <tt>id</tt>
	 * @param type
	 *          annotation type
	 * @param id
	 *          index of the move
	 *
	 * @return list of texts
	 */	
	public native ArrayList<String>  getAntDataType(int id, byte type);

	/**
	 * Create an array of all currently captured pieces
	 * 
	 * @return captured pieces
	 */	
	public native byte[] getCapturedPieces();

	public native int  getCounter();

	public native int  getCurrentLineSize();

	public native String getFen();

	public native int getIdOfCurrentMove();

	public native int getIdOfLastMoveInCurrentLine();

	public native int getIdOfLastMoveInMainLine();

	public native int getLnDone();
	/**
	 * Get the move number <tt>id</tt>
	 * 
	 * @param id
	 *            ordinal of the move
	 * @return the move in a long algebraic format
	 */	
	public native String getLnMoveString(int id);

	public native int  getMainLineSize();

	/**
	 * Create an array of all pieces on board
	 * 
	 * @return the occupied cells of the board
	 */	
	public native byte[] getPieces();

	public native byte[] getPlaces();
	/**
	 * Get the value of a header tag
	 * 
	 * @param tagName
	 *            name of the tag
	 * @return the tag value
	 */	
	public native String getValueFromHeader(String tagName);

	public native void goToEnd();

	public native void goToMove(int ordinal);

	public native void goToPosition(int ordinal);

	public native void goToStart();

	/**
	 * Initialize native layer. The method is called in the constructor.
	 */	
	public native void initialize();

	public native void invertPlayer();

	public native boolean isDrawOnMaterial();

	public native boolean isEmpty();

	public native boolean isInitialPosition();
	
	public native boolean isMainLine();

	public native boolean isNewMoveAdded();

	public native boolean isPlayerMate();

	public native boolean isPlayerPiece(byte cell);

	/**
	 * Check if the specified move leads to promotion
	 * 
	 * @param from
	 *            the move source cell
	 * @param to
	 *            the move target cell
	 * @return true if the move is a promotion, false otherwise
	 */	
	public native boolean isPromotion(byte from, byte to);

	public native boolean isStalemate();

	/**
	 * Go to current line index = id
	 * 
	 * @param id
	 *            ordinal of the move
	 */	
	public native void lnGoTo(int id);

	/**
	 * Add a move in a Long Algebraic format to the current line
	 * 
	 * @param move
	 *            the move to add
	 * @see addMove
	 */
	private native void lnAdd(String move);

	/**
	 * Load a position in a compact notation.
	 * 
	 * @param fen
	 *            FEN string representing a position
	 */	
	public native int loadFen(String fen);
	
	public native int loadFenWithKings(String fen);

	/**
	 * Set current game to position loaded from text produced by @formFlashAllLines
	 * 
	 * @see formFlashAllLines
	 *
	 * @param flash
	 *            the position string
	 */	
	public native void loadFlashAllLines(String flash);
	
	/**
	 * Set the current position to that loaded from PGN string
	 * 
	 * @param pgn
	 *            the PGN string
	 */	
	public native void loadPgn(String pgn);

	/**
	 * Restore position data cached earlier with a @pushPosition
	 * 
	 * @see pushPosition
	 */	
	public native void popPosition();

	/**
	 * Cache the current position data
	 * 
	 * @see popPosition
	 */	
	public native void pushPosition();

	/**
	 * Create a text representation of the current position
	 *
	 * @return text representation of position
	 */	
	@Override
	public native String toString();

	/**
	 * Destroy native part handler 
	 */	
	public native void deInit();

	@Override
	public void finalize() throws Throwable {
		// Frees the native object before the superclass finalizer runs.
		deInit();
		super.finalize();
	}
	
	private native String getCurrentMoveString();

	private native int getPlayerJNI();
}
