/*
 * Looks up text by key in the com.velnelin.segmenter.segmenter resource bundle, which is loaded
 * once when the class initializes; a key missing from the bundle comes back wrapped in exclamation
 * marks, so key "x" gives "!x!".
 */
package com.velnelin.segmenter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.velnelin.segmenter.segmenter";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
		// nothing
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
