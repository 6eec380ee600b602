/*
 * Looks up user-interface strings by key in this package's swordfish resource bundle, loaded once
 * when the class initializes.
 */
package com.velnelin.swordfish;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME = "com.velnelin.swordfish.swordfish"; 
  private static final ResourceBundle RESOURCE_BUNDLE = 
                                ResourceBundle.getBundle(BUNDLE_NAME);
  private Messages() {
    //do not instantiate
  }
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key comes back wrapped in exclamation marks instead of throwing.
      return '!' + key + '!';
    }
  }
}
