/*
 * Looks up this package's user-interface texts in the com.velnelin.csv.csv bundle, loaded once,
 * and returns a missing key wrapped in exclamation marks, such as "!key!".
 */
package com.velnelin.csv;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.velnelin.csv.csv"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
