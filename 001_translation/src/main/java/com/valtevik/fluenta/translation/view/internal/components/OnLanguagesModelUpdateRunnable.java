package com.valtevik.fluenta.translation.view.internal.components;

import javax.swing.DefaultListModel;

/**
 * Interface used to check for updates on the languages model. When the update is detected, the {@link OnLanguagesModelUpdateRunnable#update(DefaultListModel)} is invoked.
 */
public interface OnLanguagesModelUpdateRunnable {
  /**
   * Receives a snapshot of language names, not codes.
   */
  void update(DefaultListModel<String> model);
}
