package com.valtevik.fluenta.translation.view.internal.components.common;

import com.valtevik.fluenta.translation.view.UIComponentsUtil;

/**
 * A text field with a hint that reports each change of its text, once typing pauses.
 */
public class FilterTextField extends PlaceHolderTextField {

  public FilterTextField(String hint) {
    setPlaceHolder(hint);
    // getText() is read each time the listener fires, not here, so filterChanged always gets the
    // text of that moment.
    UIComponentsUtil.installCoalescingDocumentListener(this, () -> filterChanged(getText()));
  }

  /**
   * Called with the text to filter by; empty when the field shows its hint.
   */
  public void filterChanged(String text) {
    // nothing to do by default
  }
}
