/*
 * Looks up interface strings from a resource bundle that is loaded once, for the default locale
 * current at class initialization; a missing key returns the key wrapped in '!' rather than
 * throwing.
 */
package com.velnelin.propviewer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.velnelin.propviewer.propviewer"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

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
