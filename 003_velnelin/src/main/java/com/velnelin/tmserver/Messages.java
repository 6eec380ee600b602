/*
 * Looks up strings in the com.velnelin.tmserver.tmserver resource bundle.
 */
package com.velnelin.tmserver;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "com.velnelin.tmserver.tmserver"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
		// unused
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in '!', for example "!X!".
			return '!' + key + '!';
		}
	}

}
