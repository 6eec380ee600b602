/*
 * Shows a modal, fixed-size notice over the workspace's parent frame saying the add-on cannot work
 * with the current remote map. An info icon sits in the left grid column and a message panel in
 * the right one. The message panel stacks the translated multi-line message above a link that
 * opens the documentation page in the system browser. The OK button is hidden, so the renamed
 * Cancel button is the only button and the dialog is disposed when closed.
 */
package com.valtevik.fluenta.translation.view.dialogs;

import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.TextFormatUtil;
import com.valtevik.fluenta.translation.view.icons.Icons;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * This dialog is displayed when the add-on is not compatible with the current remote ditamap.
 */
public class FluentaNotCompatibleWithRemoteDitamapDialog extends OKCancelDialog {

  /**
   * Constructor.
   */
  public FluentaNotCompatibleWithRemoteDitamapDialog() {
    super(
        (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
        Translator.getTranslator().getTranslation("Fluenta_Title"), 
        true);

    // Runs after the superclass constructor, because it changes the OK and Cancel buttons that
    // OKCancelDialog creates.
    buildUI();
  }

  /**
   * Build the GUI of the dialog.
   */
  private void buildUI() {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    addComponents(contentPanel);

    getOkButton().setVisible(false);
    getCancelButton().setText(Translator.getTranslator().getTranslation("Close"));

    getContentPane().add(contentPanel);
    setResizable(false);
    // Packing after every component is added sizes the fixed, non-resizable dialog to its content.
    pack();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  /**
   * Add UI components to the dialog.
   * 
   * @param contentPanel The content panel where the components will be added.
   */
  private void addComponents(JPanel contentPanel) {
    GridBagConstraints gbc = new GridBagConstraints();

    // Icon label
    JLabel iconLabel = new JLabel();
    // If the icon resource is not found, the label stays empty but keeps its grid cell and insets.
    Icon errorIcon = Icons.getIcon("/images/Info32.png");
    if (errorIcon != null) {
      iconLabel.setIcon(errorIcon);
    }
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(20, 20, 0, 10);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    contentPanel.add(iconLabel, gbc);

    // Message panel
    JPanel messagePanel = new JPanel(new GridBagLayout());
    GridBagConstraints innerGbc = new GridBagConstraints();
    innerGbc.gridx = 0;
    innerGbc.gridy = 0;
    innerGbc.anchor = GridBagConstraints.WEST;
    innerGbc.insets = new Insets(0, 0, 10, 0);

    // Add multiline text instead of plain text
    JLabel messageLabel = new JLabel(
        TextFormatUtil
            .toHTML(Translator.getTranslator().getTranslation("Fluenta_Menu_Disabled_Tooltip"))
            .replace("\n", "<br>"));
    // The label's text is HTML with each newline replaced by <br>, since a JLabel shows several
    // lines only when its text is HTML.
    messagePanel.add(messageLabel, innerGbc);

    // Clickable link text
    innerGbc.gridy++;
    // The empty href only gives link styling; the mouse listener below does the actual navigation.
    JLabel linkLabel = new JLabel("<html><a href=''>"
        + Translator.getTranslator().getTranslation("Read_More_In_Documentation") + "</a></html>");
    linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    linkLabel.setForeground(Color.BLUE);
    linkLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        try {
          // Failures such as an unsupported desktop or a bad URI are caught and printed, and the
          // dialog stays open.
          Desktop.getDesktop().browse(new URI(
              "https://docs.example/doc/ug-addons/topics/fluenta-dita-translation-addon-work-with-remote-resources-topic.html"));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    messagePanel.add(linkLabel, innerGbc);

    // Add messagePanel to the content panel
    gbc.gridx = 1;
    gbc.gridy = 0;
    // Extra width goes to the message column, while fill NONE keeps the panel at its preferred
    // size in the top-left corner.
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(20, 0, 0, 20);
    contentPanel.add(messagePanel, gbc);
  }

}
