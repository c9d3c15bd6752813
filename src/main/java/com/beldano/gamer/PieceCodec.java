package com.beldano.gamer;

/**
 * The supported piece syms are 'r', 'n', 'b', 'q', 'k', 'p'
 * 
 */
public class PieceCodec {

	/**
	 * Decode a piece from a ASCII symbol representation
	 * 
	 * @param ch
	 *            the symbol to decode
	 * @return the piece value
	 * @throws IllegalArgumentException
	 *             if <tt>ch</tt> is not a piece symbol
	 */
	public static byte decodePiece(char ch) {
		// Case-insensitive, and always returns a code from 1 to 6. Any other character throws
		// IllegalArgumentException carrying its numeric code.
		switch (Character.toLowerCase(ch)) {
		case 'r':
			return 4;
		case 'n':
			return 2;
		case 'b':
			return 3;
		case 'q':
			return 5;
		case 'k':
			return 6;
		case 'p':
			return 1;
		default:
			throw new IllegalArgumentException("Can not decode character=#"
					+ (int) (ch));
		}
	}

	/**
	 * Encode a piece to ASCII symbol representation
	 * 
	 * @param piece
	 *            the piece to encode
	 * @return the piece ASCII symbol
	 */
	public static char encodePiece(byte piece) {
		// Accepts more codes than decodePiece returns, and maps several of them to the same
		// lowercase letter. A round trip can therefore change the code: 21 gives 'q', which
		// decodes to 5.
		switch (piece) {
		case 4:
		case 7:
		case 20:
		case 23:
			return 'r';
		case 2:
		case 18:
			return 'n';
		case 3:
		case 19:
			return 'b';
		case 5:
		case 21:
			return 'q';
		case 6:
		case 22:
			return 'k';
		case 1:
		case 17:
			return 'p';
		default:
			throw new IllegalArgumentException("Can not encode piece=#" + piece);
		}
	}

}
