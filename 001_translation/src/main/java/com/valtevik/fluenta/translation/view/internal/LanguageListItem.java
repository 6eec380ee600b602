package com.valtevik.fluenta.translation.view.internal;

import javax.swing.JCheckBox;

/**
 * A language in a languages list, which can be checked.
 */
public class LanguageListItem extends JCheckBox {

  public LanguageListItem(String languageName) {
    super(languageName);
  }

  /**
   * @return the new state: true when the item is now checked
   */
  public boolean toggleSelection() {
    // Returns the state after the toggle.
    setSelected(!isSelected());
    return isSelected();
  }
}
