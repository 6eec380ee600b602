/*
 * Looks up UI texts by key in a resource bundle that is loaded once, when the class is first used;
 * if the bundle cannot be found, that first use fails with an initialization error.
 */
package com.velnelin.termextract;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.velnelin.termextract.termextract";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private Messages() {
        // do nothing
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key never throws; key X comes back as "!X!" so the gap is visible in the
            // UI.
            return '!'+key+'!';
        }
    }
}
