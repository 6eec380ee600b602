/*
 * Looks up localized UI strings by key in one resource bundle that is loaded once when the class
 * initializes; a key the bundle lacks comes back wrapped in exclamation marks, as in
 * "!Uninstall.0!", instead of throwing.
 */
package com.velnelin.installer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.velnelin.installer.installer"; //$NON-NLS-1$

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
