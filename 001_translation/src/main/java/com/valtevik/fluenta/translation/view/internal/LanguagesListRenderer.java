/*
 * Supplies the component that draws each language cell. A LanguagesItemsList with check boxes
 * turned off gets a plain label showing the item's text. Any other list is drawn with the
 * LanguageListItem check box itself.
 */
package com.valtevik.fluenta.translation.view.internal;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws the items of a languages list: as check boxes when the list uses them, else as plain
 * selectable names.
 */
public class LanguagesListRenderer implements ListCellRenderer<LanguageListItem> {

  private final DefaultListCellRenderer labelRenderer = new DefaultListCellRenderer();

  @Override
  public Component getListCellRendererComponent(JList<? extends LanguageListItem> list, LanguageListItem item,
      int index, boolean isSelected, boolean cellHasFocus) {
    // Only a LanguagesItemsList that reports no check boxes takes this path; any other JList gets
    // the check box.
    if (list instanceof LanguagesItemsList && !((LanguagesItemsList) list).usesCheckboxes()) {
      return labelRenderer.getListCellRendererComponent(list, item.getText(), index, isSelected, cellHasFocus);
    }
    // The item itself is the cell component, so on each call its colours, enabled state and font
    // are reset from the list.
    item.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
    item.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
    item.setEnabled(list.isEnabled());
    item.setFont(list.getFont());
    return item;
  }
}
