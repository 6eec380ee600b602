package com.velnelin.myspell;

import org.apache.lucene.analysis.hunspell.Hunspell;

/**
 * Looks words up in the dictionary with its affix rules applied.
 */
public class WordComposer {

	private Hunspell hunspell;

	WordComposer(Hunspell hunspell) {
		this.hunspell = hunspell;
	}

	/**
	 * @return an entry when the word, as written or with the case changes the dictionary allows,
	 *         is correct; null otherwise
	 */
	public DictionaryEntry lookup(String word) {
		// A new, empty entry each time. Callers can only test it against null.
		return hunspell.spell(word) ? new DictionaryEntry() : null;
	}
}
