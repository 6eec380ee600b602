/*
 * Looks up UI text by key in the com.velnelin.stopwords.stopwords resource bundle, loaded once. A
 * missing key comes back wrapped as !key! instead of throwing.
 */
package com.velnelin.stopwords;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.velnelin.stopwords.stopwords"; //$NON-NLS-1$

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
