/*
 * Reads UI strings from the com.velnelin.dialogs.dialogs bundle; a missing key yields the key
 * between exclamation marks, so "NoteEditor.0" becomes "!NoteEditor.0!".
 */
package com.velnelin.dialogs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "com.velnelin.dialogs.dialogs"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
