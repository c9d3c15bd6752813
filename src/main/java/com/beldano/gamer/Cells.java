package com.beldano.gamer;

/**
 * Cells of the native board: bytes in the 0x88 layout, {@code rank * 16 + file}, so a1 is 0.
 */
public final class Cells {

	private Cells() {
	}

	public static final class CellCodec {

		private CellCodec() {
		}

		public static byte toCell(int file, int rank) {
			return (byte) (rank * 16 + file);
		}

		public static int getFile(byte cell) {
			return cell & 7;
		}

		public static int getRank(byte cell) {
			return (cell >> 4) & 7;
		}

		/** "e4" to its cell. */
		public static byte parseCell(String square) {
			return toCell(square.charAt(0) - 'a', square.charAt(1) - '1');
		}

		public static String formatCell(byte cell) {
			return "" + (char) ('a' + getFile(cell)) + (char) ('1' + getRank(cell));
		}

		/** The piece code whose bitmap shows the given one: the rook variant (7, 23) is a rook. */
		public static byte getPiece(byte piece) {
			return piece == 7 || piece == 23 ? (byte) (piece - 3) : piece;
		}
	}
}
