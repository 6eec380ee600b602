package com.velnelin.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two strings word by word and marks what differs: each run of words that is not common
 * to both strings is wrapped in U+F000 ... U+F001. Runs are found with a longest common
 * subsequence of the words, so the n-th run of one string pairs with the n-th run of the other.
 */
public class DifferenceTagger {

	private static final char OPEN = '\uF000';
	private static final char CLOSE = '\uF001';
	private static final String TRAILING = ".,;:!?)]}\"'";
	private static final String LEADING = "([{\"'";

	private String xDifferences;
	private String yDifferences;

	public DifferenceTagger(String x, String y) {
		List<String> xTokens = tokenize(x);
		List<String> yTokens = tokenize(y);
		int n = xTokens.size();
		int m = yTokens.size();
		// lcs[i][j] is the length of the longest common subsequence of the x tokens from i and the
		// y tokens from j. The extra row and column stay 0 for the empty suffix.
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				lcs[i][j] = xTokens.get(i).equals(yTokens.get(j)) ? lcs[i + 1][j + 1] + 1
						: Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		boolean[] xCommon = new boolean[n];
		boolean[] yCommon = new boolean[m];
		int i = 0;
		int j = 0;
		// Equal tokens are always taken. Otherwise the walk follows the larger table value, and on
		// a tie it skips the x token.
		while (i < n && j < m) {
			if (xTokens.get(i).equals(yTokens.get(j))) {
				xCommon[i++] = true;
				yCommon[j++] = true;
			} else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
				i++;
			} else {
				j++;
			}
		}
		xDifferences = mark(xTokens, xCommon);
		yDifferences = mark(yTokens, yCommon);
	}

	public String getXDifferences() {
		return xDifferences;
	}

	public String getYDifferences() {
		return yDifferences;
	}

	/**
	 * Splits into words and whitespace runs; leading and trailing punctuation stands apart from
	 * its word, so "5." compares as "5" and ".".
	 */
	private static List<String> tokenize(String text) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			boolean space = Character.isWhitespace(text.charAt(i));
			int j = i + 1;
			while (j < text.length() && Character.isWhitespace(text.charAt(j)) == space) {
				j++;
			}
			if (!space) {
				// An opening bracket or quote becomes a token of its own, so "(5" gives "(" and
				// "5".
				if (LEADING.indexOf(text.charAt(i)) != -1) {
					j = i + 1;
				}
				// The loop always keeps the first character, so a run of punctuation such as "..."
				// splits into single marks.
				while (j - 1 > i && TRAILING.indexOf(text.charAt(j - 1)) != -1) {
					j--;
				}
			}
			tokens.add(text.substring(i, j));
			i = j;
		}
		return tokens;
	}

	/**
	 * Wraps each run of differing words; whitespace belongs to a run only between two of its words.
	 */
	private static String mark(List<String> tokens, boolean[] common) {
		StringBuilder b = new StringBuilder();
		boolean open = false;
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			// Whitespace joins a run only while the run is open and the next token also differs.
			// So "a b c" against "a x c" marks just "b", with both spaces left outside.
			boolean differs = token.trim().isEmpty() ? open && i + 1 < tokens.size() && !common[i + 1] : !common[i];
			if (differs && !open) {
				b.append(OPEN);
			} else if (!differs && open) {
				b.append(CLOSE);
			}
			open = differs;
			b.append(token);
		}
		// Closes a run that reaches the end of the string.
		if (open) {
			b.append(CLOSE);
		}
		return b.toString();
	}
}
