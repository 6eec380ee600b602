package com.velnelin.myspell;

import java.util.List;

import org.apache.lucene.analysis.hunspell.Hunspell;

/**
 * Suggests replacements for a misspelt word, best first.
 */
public class SpellingCorrector {

	private Hunspell hunspell;

	SpellingCorrector(Hunspell hunspell) {
		this.hunspell = hunspell;
	}

	/**
	 * @return the suggestions, none when the dictionary has nothing close
	 */
	public Correction[] suggest(String word) {
		// The order Hunspell gives is kept, so index 0 is its best suggestion.
		List<String> suggestions = hunspell.suggest(word);
		// An empty list gives an empty array, never null.
		Correction[] result = new Correction[suggestions.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Correction(suggestions.get(i));
		}
		return result;
	}
}
