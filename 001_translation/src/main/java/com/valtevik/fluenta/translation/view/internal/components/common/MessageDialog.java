/*
 * Builds a modal dialog over the workspace's parent frame from a DialogInfo. Whichever of the
 * message, item list, custom component and question are set are stacked top to bottom beside the
 * icon. Button texts and visibility come from the same info. On either button, that button's extra
 * actions run first, and only then does the base dialog close.
 */
package com.valtevik.fluenta.translation.view.internal.components.common;

import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.icons.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.BorderFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * A modal message dialog: an icon beside the message, then the items, the custom component and
 * the question, above the OK and Cancel buttons. Each button runs its additional actions before
 * the dialog closes.
 */
public class MessageDialog extends OKCancelDialog {

  /**
   * Kept after construction because doOK and doCancel read the action lists when a button is
   * pressed.
   */
  private final transient DialogInfo info;

  public MessageDialog(DialogInfo info) {
    // The workspace's parent frame must be a JFrame for this cast, and the true argument makes the
    // dialog modal.
    super((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), info.title, true);
    this.info = info;
    JPanel center = new JPanel();
    center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
    if (info.message != null) {
      center.add(left(UIComponentsUtil.createMessageArea(info.message)));
    }
    if (info.items != null && !info.items.isEmpty()) {
      JList<Item> list = new JList<Item>(info.items.toArray(new Item[0])) {
        @Override
        public String getToolTipText(MouseEvent event) {
          int index = locationToIndex(event.getPoint());
          // locationToIndex gives the nearest row, or -1 when there is none, so each row shows its
          // own item's tooltip.
          return index == -1 ? null : getModel().getElementAt(index).getTooltipText();
        }
      };
      list.setCellRenderer(new DefaultListCellRenderer());
      // Shows at most six rows and scrolls the rest: 10 items give 6 visible rows, while 3 items
      // give 3.
      list.setVisibleRowCount(Math.min(6, info.items.size()));
      center.add(left(new JScrollPane(list)));
    }
    if (info.customComponent != null) {
      center.add(left(info.customComponent));
    }
    if (info.questionMessage != null) {
      center.add(left(new JLabel(info.questionMessage)));
    }
    JPanel panel = new JPanel(new BorderLayout(12, 0));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JLabel icon = new JLabel(Icons.getIcon(info.iconPath));
    icon.setVerticalAlignment(JLabel.TOP);
    panel.add(icon, BorderLayout.WEST);
    panel.add(center, BorderLayout.CENTER);
    getContentPane().add(panel);
    if (info.okButtonName != null) {
      setOkButtonText(info.okButtonName);
    }
    if (info.cancelButtonName != null) {
      setCancelButtonText(info.cancelButtonName);
    }
    getOkButton().setVisible(info.showOkButton);
    getCancelButton().setVisible(info.showCancelButton);
    // With OK hidden, Cancel becomes the default button, so Enter still closes the dialog.
    if (!info.showOkButton) {
      getRootPane().setDefaultButton(getCancelButton());
    }
    // Packing comes after all content and button texts are set, so the fixed size fits them.
    pack();
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  /**
   * BoxLayout lines children up by alignmentX, so each one must be left-aligned. The empty 7-pixel
   * bottom border spaces the rows and wraps any border the component already had.
   */
  private static Component left(javax.swing.JComponent component) {
    component.setAlignmentX(Component.LEFT_ALIGNMENT);
    component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 7, 0),
        component.getBorder()));
    return component;
  }

  @Override
  protected void doOK() {
    run(info.additionalOkButtonActions);
    super.doOK();
  }

  @Override
  protected void doCancel() {
    run(info.additionalCancelButtonActions);
    super.doCancel();
  }

  /**
   * A null list means no extra actions. Each action gets an event whose source is this dialog and
   * whose command is null.
   */
  private void run(List<AbstractAction> actions) {
    if (actions != null) {
      for (AbstractAction action : actions) {
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
      }
    }
  }
}
