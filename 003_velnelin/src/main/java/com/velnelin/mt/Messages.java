/*
 * Looks up localized strings from the com.velnelin.mt.mt bundle; a missing key comes back wrapped
 * in exclamation marks, for example !MTranslator.12!.
 */
package com.velnelin.mt;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.velnelin.mt.mt"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
		// this prevents the class from being instantiated
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
