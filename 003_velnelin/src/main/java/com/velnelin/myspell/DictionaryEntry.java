package com.velnelin.myspell;

/**
 * What WordComposer.lookup finds for a word the dictionary knows.
 */
public class DictionaryEntry {

	/**
	 * Carries no data. Only whether lookup returns one or null matters.
	 */
	DictionaryEntry() {
	}
}
