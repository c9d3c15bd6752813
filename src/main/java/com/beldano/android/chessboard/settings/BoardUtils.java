/*
 * Static helpers that build game bundles with fixed keys, format numeric scores and evaluation
 * texts from resource arrays, join notation tables with bars, and split X-prefixed lines into
 * tokens.
 */
package com.beldano.android.chessboard.settings;

import android.content.Context;
import android.os.Bundle;

import com.beldano.android.resources.R;

import java.util.ArrayList;
import java.util.Locale;

public class BoardUtils {

	public static Bundle createGameBundle(String fen, int moveVisible, boolean allowed) {
		Bundle result = new Bundle();
		result.putString("game_pgn", fen);
		result.putInt("game_current_move", moveVisible);
		result.putBoolean("key_play_mode", allowed);
		// Analysis is always switched off here; createAnalysisBundle turns it on over this same
		// bundle.
		result.putBoolean("key_analyse_game", false);
		return result;
	}
	
	public static Bundle createInvertedGameBundle(String fen, int moveVisible, boolean allowed, boolean inverted) {
		Bundle result = createGameBundle(fen, moveVisible, allowed);
		result.putBoolean("key_invert_board", inverted);
		return result;
	}
	
	public static Bundle createAnalysisBundle(String pgn, boolean inverted) {
		Bundle result = createInvertedGameBundle(pgn, 0, false, inverted);
		result.putBoolean("key_analyse_game", true);
		return result;
	}
	
    /**
     * Scores of magnitude 29900 or more show score/100 with two decimals, so 29950 gives +299.50.
     * Other scores are first divided by 10 as an int, truncating toward zero, so 157 gives +1.5
     * and -157 gives -1.5. Zero prints 0.0 without a plus sign.
     */
    public static String formatScore(int score) {
        String result;
        if (Math.abs(score) >= 29900) {
            result = ((score > 0) ? "+" : "") + String.format(Locale.US, "%.2f", (score / 100.0));
        } else {
        	result = ((score > 0) ? "+" : "") + String.format(Locale.US, "%.1f", (score / 10 / 10.0));
        }
        return result;
    }
    
	public static String formatEvalText(Context context, int score, boolean isDescription) {
        String result = null;

        int values[] = context.getResources().getIntArray(R.array.eval_value_upper_bounds);
        String sides[] = context.getResources().getStringArray(R.array.eval_value_sides);
        String texts[];
        String text = "";
        String side;

        // The side name and the text array depend on the sign. A negative score is then made
        // positive, so one table of upper bounds serves both sides.
        if (score >= 0) {
            side = sides[0];
            texts = context.getResources().getStringArray(isDescription ? R.array.eval_value_descriptions : R.array.eval_value_signs);
        } else {
            side = sides[1];
            texts = context.getResources().getStringArray(isDescription ? R.array.eval_value_descriptions : R.array.eval_value_signs_negative);
            score = -score;
        }

        int index = 0;
        // At or above the last bound, the first text is returned unformatted. Otherwise the loop
        // stops at the first bound above the score, which this check guarantees exists. With
        // bounds 50, 150, 300 and 1000, a score of 200 stops at index 2, the second-to-last, and
        // gets 300 - 200 = 100; a score of 20 stops at index 0 and gets the side name.
        if (score >= values[values.length - 1]) {
            result = texts[0];
        } else {
            while (score >= values[index]) {
                index++;
            }
            if (index == values.length - 2) {
                text = String.format(texts[index], values[values.length - 2] - score);
            } else {
                text = String.format(texts[index], side);
            }
            result = text;
        }

        return result;
    }
    
    public static String getInternationalNotation(Context context) {
    	return joinWithBars(context.getResources().getStringArray(R.array.nota_nationalization_international));
    }
    
    public static String getNationalNotation(Context context) {
    	return joinWithBars(context.getResources().getStringArray(R.array.nota_nationalization_national));
    }
    
    public static String getFigurineNotation(Context context) {
    	return joinWithBars(context.getResources().getStringArray(R.array.nota_nationalization_figurine));
    }
    
    /**
     * Each entry is followed by a bar, including the last one: {K, Q} gives K|Q|, and an empty
     * array gives an empty string.
     */
    private static String joinWithBars(String[] arr) {
    	String result = "";
    	for (String s : arr) {
    		result += s + "|";
    	}
    	return result;
    }
    
	/**
	 * Only lines starting with X and a space are split; anything else yields an empty list. Spaces
	 * outside single quotes separate tokens and runs of spaces collapse, while the quotes stay in
	 * the tokens: X a 'b c' d gives a, 'b c' and d.
	 */
	public static ArrayList<String> parseTokens(String line) {

		ArrayList<String> result = new ArrayList<String> ();
		if (line.length() < 2 || line.charAt(0) != 'X' || line.charAt(1) != ' ') {
			return result;
		}
		
		boolean inQuote = false;
		int lastPos = 2;
		int maxn = line.length();
		for (int i = 2; i < maxn; ++i) {
			if (line.charAt(i) == ' ') {
				if (!inQuote) {
					// A space right after the X prefix yields an empty first token, because
					// lastPos starts at 2.
					result.add(line.substring(lastPos, i));
					while ((i + 1 < maxn) && (line.charAt(i+1) == ' ')) {
						++i;
					}
					lastPos = i + 1;
				}
			} else if (line.charAt(i) == '\'') {
				if (i + 1 < maxn) {
					// A doubled quote is stepped over without toggling the quote state.
					if (line.charAt(i+1) == '\'') {
						++i;
					} else {
						inQuote = !inQuote;
					}
				} else {
					// A lone quote as the last character ends the scan; the remaining text is
					// still added below.
					break;
				}
			}
		}
		// The trailing text becomes the last token unless the line ended in a separator.
		if (lastPos < maxn) {
			result.add(line.substring(lastPos));
		}

		return result;
	}
}
