/*
 * Creates message dialog builders through one static factory; the class holds no state and cannot
 * be instantiated.
 */
package com.valtevik.fluenta.translation.view.internal;

import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;
import com.valtevik.fluenta.translation.view.internal.components.common.MessageDialogBuilder;

/**
 * Gives the builders of the plug-in's message dialogs.
 */
public class MessagePresenterProvider {

  /**
   * Throws, so even a reflective call to this constructor fails.
   */
  private MessagePresenterProvider() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  public static MessageDialogBuilder getBuilder(String title, DialogType type) {
    return new MessageDialogBuilder(title, type);
  }
}
