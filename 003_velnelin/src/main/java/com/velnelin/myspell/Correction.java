package com.velnelin.myspell;

/**
 * A replacement offered for a misspelt word; it may be two words separated by a space.
 */
public class Correction {

	private String suggestion;

	/**
	 * Package-private, so corrections are only created within this package.
	 */
	Correction(String suggestion) {
		this.suggestion = suggestion;
	}

	public String getSuggestion() {
		return suggestion;
	}
}
