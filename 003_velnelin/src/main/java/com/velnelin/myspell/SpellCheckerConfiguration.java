package com.velnelin.myspell;

/**
 * One loaded spelling dictionary: a word composer to look words up and a corrector to suggest
 * replacements.
 */
public interface SpellCheckerConfiguration {

	public SpellingCorrector getSpellingCorrector();

	public WordComposer getWordComposer();
}
