package com.valtevik.fluenta.translation.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label shown as a hyperlink; a click on it performs its action.
 */
public abstract class LinkLabel extends JLabel {

  protected LinkLabel(String text) {
    // The text goes into HTML unescaped, so "<" or "&" in it is read as markup.
    super("<html><u>" + text + "</u></html>");
    setForeground(Color.BLUE);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Every click runs the action, so a double click runs it twice.
        performAction();
      }
    });
  }

  public abstract void performAction();
}
