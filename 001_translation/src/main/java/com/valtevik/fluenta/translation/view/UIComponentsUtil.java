package com.valtevik.fluenta.translation.view;

import com.valtevik.fluenta.translation.view.icons.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Builds the plug-in's common components and installs their listeners.
 */
public class UIComponentsUtil {

  /** Milliseconds of quiet after an edit before a coalescing listener runs. */
  private static final int COALESCING_DELAY = 150;

  /** Width in pixels at which long tooltips wrap. */
  private static final int TOOLTIP_WIDTH = 350;

  private UIComponentsUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @return a button that lets the user choose a folder and puts its path into the field
   */
  public static JButton createChooseDirectoryButton(JTextField field) {
    return createBrowseButton(() -> {
      // Walks up to the nearest existing ancestor so the chooser opens there; an empty field, or a
      // path with no existing ancestor, passes null.
      File start = field.getText().isEmpty() ? null : new File(field.getText());
      while (start != null && !start.exists()) {
        start = start.getParentFile();
      }
      return PluginWorkspaceProvider.getPluginWorkspace().chooseDirectory(start);
    }, field);
  }

  /**
   * @param extensions the extensions offered, such as "*ditaval"
   * @return a button that lets the user choose a file and puts its path into the field
   */
  public static JButton createChooseFileButton(String title, JTextField field, String[] extensions) {
    // The field's current text does not decide where this chooser opens.
    return createBrowseButton(() -> PluginWorkspaceProvider.getPluginWorkspace().chooseFile(title, extensions, ""),
        field);
  }

  private static JButton createBrowseButton(java.util.function.Supplier<File> chooser, JTextField field) {
    Action action = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        File chosen = chooser.get();
        // A null choice leaves the field as it was.
        if (chosen != null) {
          field.setText(chosen.getPath());
        }
      }
    };
    JButton button = new ToolbarButton(action, false);
    // getIcon gives null when the image is missing, and the button then shows no icon.
    button.setIcon(Icons.getIcon("/images/Open16.png"));
    return button;
  }

  /**
   * Runs the task on the event dispatch thread once the text has not changed for a short while,
   * so a burst of edits runs it once.
   */
  public static void installCoalescingDocumentListener(JTextComponent component, Runnable task) {
    // A Swing Timer fires on the event dispatch thread, so the task always runs there.
    Timer timer = new Timer(COALESCING_DELAY, e -> task.run());
    // One shot, restarted by every edit: edits 100 ms apart keep postponing the task until a 150
    // ms gap follows.
    timer.setRepeats(false);
    component.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        timer.restart();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        timer.restart();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Attribute changes restart the countdown too.
        timer.restart();
      }
    });
  }

  /**
   * @return a tooltip for the component that wraps long texts over several lines
   */
  public static Optional<JToolTip> createMultilineTooltip(JComponent component) {
    JToolTip tooltip = new JToolTip() {
      @Override
      public void setTipText(String text) {
        // Only plain texts wider than 350 px are wrapped; texts already in HTML are left to the
        // caller. The width is measured with a JLabel's font, which may differ from the tooltip's.
        boolean wrap = text != null && !text.startsWith("<html>")
            && new JLabel(text).getPreferredSize().width > TOOLTIP_WIDTH;
        // "&" is replaced first so the "&" of the inserted "&lt;" is not escaped again; newlines
        // become line breaks.
        super.setTipText(wrap ? "<html><div style='width:" + TOOLTIP_WIDTH + "px'>"
            + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</div></html>" : text);
      }
    };
    tooltip.setComponent(component);
    // Always present; callers may still fall back to the default tooltip.
    return Optional.of(tooltip);
  }

  /**
   * Makes the combo editable and completes what the user types with the first item that starts with
   * it; the whole text is selected when the combo gets the focus, so typing replaces it. A text that
   * names no item is not kept: the combo returns to the last item chosen.
   */
  public static void installAutoCompletion(JComboBox<String> combo) {
    combo.setEditable(true);
    // The cast requires the combo's editor component to be a text component.
    JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
    editor.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Everything is selected so that typing replaces the whole text.
        editor.selectAll();
      }
    });
    editor.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        // Control characters such as backspace are skipped, so deleting does not complete the text
        // again.
        if (!Character.isISOControl(e.getKeyChar())) {
          // Posted later so the typed character is already in the editor and the caret past it.
          SwingUtilities.invokeLater(() -> complete(combo, editor));
        }
      }
    });
    // An array so the listener can update the last chosen item.
    Object[] chosen = { combo.getSelectedItem() };
    combo.addActionListener(e -> {
      // Index -1 means the editor text names no item.
      if (combo.getSelectedIndex() != -1) {
        chosen[0] = combo.getSelectedItem();
      } else if (chosen[0] != null) {
        // Posted later so the selection is not changed inside the combo's own action event. Before
        // any item is chosen the typed text is kept.
        SwingUtilities.invokeLater(() -> combo.setSelectedItem(chosen[0]));
      }
    });
  }

  private static void complete(JComboBox<String> combo, JTextComponent editor) {
    // Only the text before the caret counts, so the selected completion tail is ignored.
    String typed = editor.getText().substring(0, editor.getCaretPosition());
    // An empty prefix completes nothing. The match ignores case and the first item in list order
    // wins.
    for (int i = 0; i < combo.getItemCount() && !typed.isEmpty(); i++) {
      String item = combo.getItemAt(i);
      if (item.toLowerCase().startsWith(typed.toLowerCase())) {
        // Selecting fires the action listener, which records this item as the last chosen.
        combo.setSelectedIndex(i);
        editor.setText(item);
        // Typing "fr" against "French" shows "French" with "ench" selected, so further typing
        // replaces the tail.
        editor.select(typed.length(), item.length());
        return;
      }
    }
  }

  /**
   * @return a read-only area that shows the message wrapped, on the background of its container
   */
  public static JTextArea createMessageArea(String message) {
    JTextArea area = new JTextArea(message);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setEditable(false);
    area.setFocusable(false);
    area.setOpaque(false);
    area.setBorder(null);
    area.setFont(UIManager.getFont("Label.font"));
    // Forty-five columns set the preferred width at which the text wraps.
    area.setColumns(45);
    // sized once so that the preferred height counts the wrapped lines
    area.setSize(area.getPreferredSize().width, Short.MAX_VALUE);
    return area;
  }

  public static JCheckBox createCheckBoxWithMultilineTooltip() {
    return new JCheckBox() {
      @Override
      public JToolTip createToolTip() {
        return createMultilineTooltip(this).orElseGet(super::createToolTip);
      }
    };
  }

  public static void installListenerOnDeleteKey(JComponent component, Runnable task) {
    installListenerOnKey(component, KeyEvent.VK_DELETE, task);
  }

  public static void installListenerOnEnterKey(JTable table, Runnable task) {
    installListenerOnKey(table, KeyEvent.VK_ENTER, task);
  }

  private static void installListenerOnKey(JComponent component, int key, Runnable task) {
    // One action name per key code, so a second task installed for the same key on the same
    // component replaces the first.
    String name = "fluenta.key." + key;
    // No modifiers: the binding fires on the plain key only.
    component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, 0), name);
    // Bound in both maps so the key works whether the component itself or one of its descendants
    // has the focus.
    component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), name);
    component.getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        task.run();
      }
    });
  }

  /**
   * Runs the task on a double click on a row of the table.
   */
  public static void installListenerOnDoubleClick(JTable table, Runnable task) {
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly 2 on a row; clicks below the last row are ignored.
        if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) != -1) {
          task.run();
        }
      }
    });
  }

  /**
   * Shows the menu on the table's popup trigger, after selecting the row under the mouse.
   */
  public static void addPopupMenu(JTable table, JPopupMenu menu) {
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // The popup trigger comes on press on some platforms and on release on others, so both
        // events are checked.
        show(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        show(e);
      }

      private void show(MouseEvent e) {
        if (e.isPopupTrigger()) {
          int row = table.rowAtPoint(e.getPoint());
          if (row != -1) {
            // The row under the mouse is selected first so menu actions apply to it; outside the
            // rows the selection is kept.
            table.setRowSelectionInterval(row, row);
          }
          menu.show(table, e.getX(), e.getY());
        }
      }
    });
  }
}
