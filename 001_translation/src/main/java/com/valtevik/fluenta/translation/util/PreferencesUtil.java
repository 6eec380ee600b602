package com.valtevik.fluenta.translation.util;

import com.velnelin.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Access to the Fluenta folders.
 */
public class PreferencesUtil {

  private PreferencesUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @return the Fluenta preferences folder, which holds the default projects and memories folders
   *         and the catalog, xmlfilter and srx configurations
   */
  public static File getFluentaDir() {
    try {
      // The IOException is rethrown unchecked, with the original as cause, so callers need no
      // throws clause.
      return Preferences.getInstance().getPreferencesFolder();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
