package com.valtevik.fluenta.translation.view.dialogs;

import com.valtevik.fluenta.translation.exceptions.NoNameOnProjectException;
import com.valtevik.fluenta.translation.exceptions.NoTargetLanguageException;
import com.valtevik.fluenta.translation.preferences.PreferencesManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.icons.Icons;
import com.valtevik.fluenta.translation.view.internal.components.LanguagesPanel;
import com.valtevik.fluenta.translation.view.internal.components.common.PlaceHolderTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * A dialog to make possible to user to create a new project by selecting the source and
 * target languages and the name of the project. One dialog is used for all the options
 * of the project.
 * 
 */
public class CreateProjectDialog extends OKCancelDialog {
  /**
   * Translation manager.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();
  /**
   * Dialog minimum width.
   */
  private static final int DIALOG_WIDTH = 450;
  /**
   * Dialog minimum height.
   */
  private static final int DIALOG_HEIGHT = 250;
  /**
   * Combo used for source language.
   */
  private JComboBox<String> languagesCombo;
  /**
   * Panel containing the languages.
   */
  private LanguagesPanel languagesPanel;
  /**
   * Text field for project name.
   */
  private PlaceHolderTextField projectNameTF;
  /**
   * Default source language.
   */
  private final String defaultSelectedLanguageName;

  /**
   * Constructor.
   * 
   * @param defaultSelectedLanguageName The default selected source language.
   */
  public CreateProjectDialog(String defaultSelectedLanguageName) {
    // The title is the translated pattern with the product name substituted; as in the other
    // dialogs, the parent frame must be a JFrame and the dialog is modal.
    super((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
        MessageFormat.format(
            TRANSLATOR.getTranslation("Create_A_New_Project_Param"),
            "Fluenta"), true);
    this.defaultSelectedLanguageName = defaultSelectedLanguageName;
    // Build UI.
    buildUI();
  }

  /**
   * Build and layout the dialog components.
   */
  private void buildUI() {
    // Set text for OK button.
    setOkButtonText(Translator.getTranslator().getTranslation("Create_Project"));
    JPanel contentPanel = new JPanel(new GridBagLayout());
    // The components must exist before updateOkButtonStatus runs, because it reads languagesPanel
    // and projectNameTF and would fail on null.
    addComponents(contentPanel);
    // Enable/disable OK button according to project name and target languages.
    // The OK button is disabled if no target languages are selected or the
    // project name is not set.
    updateOkButtonStatus();
    getContentPane().add(contentPanel);
    setResizable(true);
    // Set minimum size.
    setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    // pack() comes after the minimum size is set, so the dialog is never smaller than 450 by 250.
    pack();
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  }

  /**
   * Add components on the dialog.
   * 
   * @param contentPanel - The panel containing components.
   */
  private void addComponents(JPanel contentPanel) {
    GridBagConstraints gbc = new GridBagConstraints();
    // The row order is name, source language, target languages: the first step sets gridy to 0 and
    // each later step increments it.
    addProjectNameComponent(gbc, contentPanel);
    addSourceLanguageComponent(gbc, contentPanel);
    addTargetLanguagesPanel(gbc, contentPanel);
  }

  /**
   * Add project name component.
   * 
   * @param gbc          - Grid bag constraints.
   * @param contentPanel - The panel containing components.
   */
  private void addProjectNameComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 5);
    
    // Adding a label with the name of this component.
    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("Project_Name") + ":"), gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    
    JPanel inputPanel = new JPanel(new GridBagLayout());
    GridBagConstraints inputGbc = new GridBagConstraints();
    inputGbc.gridx = 0;
    inputGbc.gridy = 0;
    inputGbc.weightx = 1;
    inputGbc.fill = GridBagConstraints.HORIZONTAL;
    inputGbc.insets = new Insets(0, 0, 0, 5);
    
    projectNameTF = new PlaceHolderTextField();
    projectNameTF.setPlaceHolder(TRANSLATOR.getTranslation("Enter_Project_Name_Placeholder"));
    // Each edit of the name re-evaluates the OK button through a coalescing document listener.
    UIComponentsUtil.installCoalescingDocumentListener(projectNameTF,
        this::updateOkButtonStatus);
    inputPanel.add(projectNameTF, inputGbc);
    inputGbc.gridx++;
    inputGbc.weightx = 0;
    inputGbc.fill = GridBagConstraints.NONE;
    inputGbc.insets = new Insets(0, 0, 0, 0);
    
    // Add an information icon with a tooltip.
    JLabel infoIcon = new JLabel(Icons.getIcon("/images/Info12.png")) {
      @Override
      public JToolTip createToolTip() {
        // Uses the multiline tooltip when one can be created, and falls back to the default
        // tooltip otherwise.
        return (JToolTip) UIComponentsUtil.createMultilineTooltip(this)
            .orElseGet(() -> super.createToolTip());
      }
    };
    infoIcon.setToolTipText(TRANSLATOR.getTranslation("Project_Name_Tooltip"));
    inputPanel.add(infoIcon, inputGbc);
    contentPanel.add(inputPanel, gbc);
  }
  
  /**
   * Update OK button status.
   */
  private void updateOkButtonStatus() {
    // OK is enabled only when the target list has at least one language and the name is non-blank;
    // a name of only spaces counts as empty.
    getOkButton().setEnabled(
        !languagesPanel.getLanguagesListModel().isEmpty()
        && !projectNameTF.getText().trim().isEmpty());
  }

  /**
   * Add source language combo.
   * 
   * @param gbc          - Grid bag constraints.
   * @param contentPanel - The panel containing components.
   */
  private void addSourceLanguageComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 5);
    
    // Adding a label with the name of this component.
    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("Source_Language") + ":"), gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // Get all the languages names.
    List<String> languagesNames = Arrays.asList(LanguagesManager.getInstance().getLanguagesNames());
    languagesCombo = OxygenUIComponentsFactory.createComboBox(new JComboBox<String>().getModel());
    UIComponentsUtil.installAutoCompletion(languagesCombo);
    languagesNames.forEach(languagesCombo::addItem);
    // If the default name is not among the combo items, the selection may be left unchanged.
    languagesCombo.setSelectedItem(defaultSelectedLanguageName);
    contentPanel.add(languagesCombo, gbc);
  }

  /**
   * Add target languages panel to the dialog.
   * 
   * @param gbc          - Grid bag constraints.
   * @param contentPanel - The panel containing components.
   */
  private void addTargetLanguagesPanel(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(5, 0, 0, 5);
    contentPanel.add(createTargetLanguagesPanel(), gbc);
  }

  /**
   * Create the panel containing the target languages.
   * 
   * @return a panel with a list.
   */
  private JPanel createTargetLanguagesPanel() {
    JPanel targetLanguagesPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.weighty = 0;
    constr.insets = new Insets(0, 0, 5, 0);
    
    // Adding a label with the name of this component.
    targetLanguagesPanel.add(new JLabel(TRANSLATOR.getTranslation("Target_Languages") + ":"), constr);
    constr.gridy++;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    // The list starts with the default target languages from preferences, and every model change
    // re-checks the OK button.
    languagesPanel = new LanguagesPanel(
        Arrays.asList(PreferencesManager.getInstance().getDefaultTargetLanguages()),
        languagesListModel -> updateOkButtonStatus(), true, true);
    targetLanguagesPanel.add(languagesPanel, constr);
    
    return targetLanguagesPanel;
  }

  /**
   * @return The project name. Should not be empty.
   * 
   * @throws NoNameOnProjectException If the project name is empty.
   */
  @Nonnull
  public String getProjectName() throws NoNameOnProjectException {
    String projectName = projectNameTF.getText();
    // Blankness is checked on the trimmed text, but the untrimmed text is returned, so surrounding
    // spaces are kept.
    if (projectName.trim().isEmpty()) {
      throw new NoNameOnProjectException();
    }
    return projectName;
  }

  /**
   * @return The selected source language.
   */
  @Nonnull
  public String getSourceLanguage() {
    // The combo is filled from the language list, so the selection is normally one of those names.
    return (String) languagesCombo.getSelectedItem();
  }

  /**
   * @return Target languages. The list should not be empty.
   * 
   * @throws NoTargetLanguageException If no target language is selected.
   */
  @Nonnull
  public String[] getTargetLanguages() throws NoTargetLanguageException {
    return languagesPanel.getTargetLanguages();
  }
  
  /**
   * URL to the help page.
   * 
   * @return The URL to the help page.
   */
  public String getHelpPageID() {
    return "https://docs.example/doc/ug-addons/topics/fluenta-dita-translation-add-on.html#fluenta-dita-translation-add-on__section_afb_nsw_bvb";
  }
}
