/*
 * Returns translated UI text from one resource bundle, and turns a missing key into a visible
 * marker instead of failing.
 */
package com.velnelin.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.velnelin.gui.rtfcleanergui"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // Missing keys come back wrapped in exclamation marks, so Cleaner.0 shows as
            // !Cleaner.0! on screen.
            return '!' + key + '!';
        }
    }
}
