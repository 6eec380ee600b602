package com.valtevik.fluenta.translation.view.dialogs;

import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.view.internal.LanguagesItemsList;
import com.valtevik.fluenta.translation.view.internal.components.common.FilterTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.annotation.Nonnull;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * A dialog is used to add new languages for a project.
 * 
 */
public class AddLanguagesDialog extends OKCancelDialog {
  /**
   * Minimum width.
   */
  private static final int DIALOG_MINIMUM_WIDTH = 250;
  /**
   * Minimum height.
   */
  private static final int DIALOG_MINIMUM_HEIGHT = 375;
  /**
   * Languages names.
   */
  private final String[] languagesName;
  /**
   * A list of languages items.
   */
  private LanguagesItemsList languagesList;

  /**
   * Constructor.
   * 
   * @param languages The list of languages.
   */
  public AddLanguagesDialog(@Nonnull String[] languages) {
    // The parent frame is cast to JFrame, so this dialog can only be opened where the workspace
    // parent frame is a JFrame; the third argument makes the dialog modal.
    super((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
        Translator.getTranslator().getTranslation("Add_Languages"), true);
    // The array is kept as given, not copied, and is handed to the languages list when the UI is
    // built.
    languagesName = languages;
    // Build components on the dialog.
    buildUI();
  }

  /**
   * Build and layout the dialog components.
   */
  private void buildUI() {
    // The components are added before pack() so the packed size accounts for them.
    JPanel contentPanel = new JPanel(new GridBagLayout());
    addComponents(contentPanel);
    getContentPane().add(contentPanel);
    setOkButtonText(Translator.getTranslator().getTranslation("Add"));
    // By default disable the OK button.
    getOkButton().setEnabled(false);
    setResizable(false);
    // Set minimum width and height.
    setMinimumSize(new Dimension(DIALOG_MINIMUM_WIDTH, DIALOG_MINIMUM_HEIGHT));
    // pack() runs after the minimum size is set, so the packed dialog is never smaller than 250 by
    // 375.
    pack();
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  }

  /**
   * Adds components on the dialog.
   * 
   * @param contentPanel - The content panel of the dialog.
   */
  private void addComponents(JPanel contentPanel) {
    GridBagConstraints gbc = new GridBagConstraints();
    // The order matters: the label sets gridy to 0 and each later step increments it, giving rows
    // 0, 1 and 2.
    addInfoLabelComponent(gbc, contentPanel);
    addFilterText(gbc, contentPanel);
    addLanguagesPanel(gbc, contentPanel);
  }

  /**
   * Adds the text field used to filter the languages from the list.
   * 
   * @param gbc          - Grid bag constraints.
   * @param contentPanel - The content panel of the dialog.
   */
  private void addFilterText(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 3, 3);
    // The filter callback reads languagesList when the text changes; the list is created in the
    // next row's step, so the callback must not fire while the UI is still being built.
    contentPanel.add(new FilterTextField(Translator.getTranslator().getTranslation("Filter_hint")) {
      @Override
      public void filterChanged(String text) {
        languagesList.applyFilter(text);
      }
    }, gbc);
  }

  /**
   * Adds the list of available translated languages.
   * 
   * @param gbc          - Grid bag constraints.
   * @param contentPanel - The content panel of the dialog.
   */
  private void addLanguagesPanel(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    // Only this row gets vertical weight, so the list takes all extra height when the dialog
    // grows.
    gbc.weighty = 1;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(3, 0, 0, 0);
    // Create languages panel
    contentPanel.add(createLanguagesPanel(), gbc);
  }
  
  /**
   * Creates a Component that displays the translated languages list.
   * 
   * @return a panel with a list.
   */
  private JPanel createLanguagesPanel() {
    JPanel translatedLanguagesPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.fill = GridBagConstraints.BOTH;
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.insets = new Insets(0, 0, 3, 0);
    
    translatedLanguagesPanel.add(createLanguagesScrollPane(), constr);
    return translatedLanguagesPanel;
  }

  /**
   * @return Scroll pane that contains the languages list.
   */
  private JScrollPane createLanguagesScrollPane() {
    // The list is built from languagesName; the anonymous subclass couples its selection state to
    // the OK button.
    languagesList = new LanguagesItemsList(languagesName, false, true) {
      /**
       * @see com.valtevik.fluenta.translation.view.internal.LanguagesItemsList#updateItemsSelectionStatusChanged(boolean)
       */
      @Override
      protected void updateItemsSelectionStatusChanged(boolean hasItemsSelected) {
        getOkButton().setEnabled(hasItemsSelected);
      }
    };
    return new JScrollPane(languagesList);
  }

  /**
   * Adds a label which provides information about the languages list.
   * 
   * @param gbc          - Grid bag constraints.
   * @param contentPanel - The content panel of the dialog.
   */
  private void addInfoLabelComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 3, 3);
    contentPanel.add(
        new JLabel(Translator.getTranslator().getTranslation("Select_Languages_Info_Message") + ":"), gbc);
  }

  /**
   * @return The selected languages from the languages list.
   */
  @Nonnull
  public String[] getSelectedLanguages() {
    // Returns an empty array when nothing is selected; OK is disabled in that case.
    return languagesList.getSelectedLanguages().toArray(new String[0]);
  }
}
