package com.beldano.rtf;

import java.io.UnsupportedEncodingException;

public class RtfParser {
	public static String toPlainText(String rtfString) {
		if (rtfString == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// The lookahead split keeps each space, brace or backslash at the start of its token.
		String[] tokens = rtfString.split("(?=[ {}\\\\])");

		Boolean previousTokenWasPlaintText = false;
		Boolean skipToken = false;
		int cr = 0;

		for (String token: tokens) {
			// Tokens are dropped from here until the next one that starts with "}", regardless of
			// nesting.
			if (token.startsWith("\\*"))
				skipToken = true;
			else if (token.startsWith("\\pict"))
				skipToken = true;
			else if (token.startsWith("\\colortbl"))
				skipToken = true;
			else if (token.startsWith("\\fnil"))
				skipToken = true;
			else if (token.startsWith("}")) {
				skipToken = false;
				cr = 0;
			} else {
				if (skipToken)
					continue;

				// The untrimmed token is needed below to detect a lone space
				String rawToken = token;
				token = token.trim();
				if (token.startsWith("\\'")) {
					String code = token.substring(2, 4);
					byte[] latin1data = {(byte)Integer.parseInt(code, 16)};

					try {
						token = new String(latin1data, "Cp1251");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Escaped chars join with no space unless a lone space token came between
					// them: "\'e0\'e1" gives two adjacent chars, "\'e0 \'e1" separates them.
					previousTokenWasPlaintText = cr == 2;
					cr = 1;
				}

				if (!token.startsWith("\\")) {
					if (token.startsWith("{"))
						token = token.substring(1);

					if (token.length() > 0) {
						if (previousTokenWasPlaintText)
							sb.append(" ");

						sb.append(token);
						previousTokenWasPlaintText = true;
					}

					if ((cr > 0) && rawToken.equals(" "))
						cr = 2;
				}
			}
		}

		return sb.toString();
	}
}
