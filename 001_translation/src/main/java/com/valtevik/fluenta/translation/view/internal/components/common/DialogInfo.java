/*
 * Carries the content and button settings of one message dialog as package-visible fields, which
 * the builder fills and MessageDialog reads.
 */
package com.valtevik.fluenta.translation.view.internal.components.common;

import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * What a message dialog shows; filled by {@link MessageDialogBuilder}.
 */
public class DialogInfo {
  String title;
  String iconPath;
  String message;
  String questionMessage;
  String okButtonName;
  String cancelButtonName;
  List<Item> items;
  JComponent customComponent;
  /**
   * Both buttons show unless a builder turns them off.
   */
  boolean showOkButton = true;
  boolean showCancelButton = true;
  List<AbstractAction> additionalOkButtonActions;
  List<AbstractAction> additionalCancelButtonActions;
}
