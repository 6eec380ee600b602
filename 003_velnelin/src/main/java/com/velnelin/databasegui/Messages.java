/*
 * Looks up user-interface strings in the databasegui resource bundle. A missing key returns the
 * key wrapped in exclamation marks, for example "!GLSImporter.0!", instead of throwing.
 */
package com.velnelin.databasegui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME = "com.velnelin.databasegui.databasegui"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
      .getBundle(BUNDLE_NAME);

  private Messages() {
    // do nothing
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
