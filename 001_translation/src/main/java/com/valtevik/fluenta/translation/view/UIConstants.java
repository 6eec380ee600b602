/*
 * Layout values: getEmptyInsets returns a new zero Insets on each call, so a caller may change it.
 */
package com.valtevik.fluenta.translation.view;

import java.awt.Insets;

/**
 * Layout constants.
 */
public class UIConstants {

  private UIConstants() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  public static Insets getEmptyInsets() {
    return new Insets(0, 0, 0, 0);
  }
}
