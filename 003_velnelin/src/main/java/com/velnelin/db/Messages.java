/*
 * Looks up localized strings in the com.velnelin.db.db bundle, loaded once when the class
 * initializes.
 */
package com.velnelin.db;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.velnelin.db.db";//$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
		// do nothing
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as the key between exclamation marks, e.g. "x" gives "!x!".
			return '!' + key + '!';
		}
	}
}
