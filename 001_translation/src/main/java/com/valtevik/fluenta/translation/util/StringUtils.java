/*
 * A null-safe check that a string has at least one character; both null and "" fail.
 */
package com.valtevik.fluenta.translation.util;

/**
 * String helpers.
 */
public class StringUtils {

  private StringUtils() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  public static boolean isNonNullOrEmpty(String text) {
    return text != null && !text.isEmpty();
  }
}
