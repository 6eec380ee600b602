/*
 * Looks up UI strings in the tmxextract resource bundle, which is loaded once with the class; a
 * missing key returns the key wrapped in exclamation marks, e.g. "!X.0!", rather than throwing.
 */
package com.velnelin.tmxextract;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.velnelin.tmxextract.tmxextract"; //$NON-NLS-1$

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
