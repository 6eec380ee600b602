package com.velnelin.tmserver;

/**
 * How alike two texts are, from the edit distance between them.
 */
public class MatchQuality {

	private MatchQuality() {
	}

	/**
	 * @return 100 for equal texts, else 100 less the share of characters that must change, rounded
	 *         down so that any difference stays below 100
	 */
	public static int similarity(String x, String y) {
		// Equal texts return early, which also keeps two empty strings from dividing by zero.
		if (x.equals(y)) {
			return 100;
		}
		int longest = Math.max(x.length(), y.length());
		int[] previous = new int[y.length() + 1];
		int[] current = new int[y.length() + 1];
		for (int j = 0; j <= y.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= x.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= y.length(); j++) {
				int cost = x.charAt(i - 1) == y.charAt(j - 1) ? 0 : 1;
				// Only two rows of the edit-distance table are kept and swapped, so memory grows
				// with y alone.
				current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1, previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		// For example, "kitten" and "sitting" have distance 3 and longest 7, so floor(100 * 4 / 7)
		// = 57.
		return (int) Math.floor(100.0 * (longest - previous[y.length()]) / longest);
	}
}
