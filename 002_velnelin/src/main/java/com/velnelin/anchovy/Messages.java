/*
 * Looks up localized strings for this package in a resource bundle; a missing key comes back
 * wrapped in exclamation marks, such as !GLSTableModel.1!, instead of throwing.
 */
package com.velnelin.anchovy;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.velnelin.anchovy.anchovy"; //$NON-NLS-1$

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
