package com.valtevik.fluenta.translation.view.dialogs;

import com.velnelin.languages.Language;
import com.valtevik.fluenta.translation.exceptions.NoNameOnProjectException;
import com.valtevik.fluenta.translation.exceptions.NoTargetLanguageException;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.TextFormatUtil;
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
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * A dialog to make possible to user to set the name of the project and his target languages. 
 * One dialog is used for all the options of the project.
 * 
 *
 */
public class EditProjectDialog extends OKCancelDialog {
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
   * Project name supplier.
   */
  private Supplier<String> projectNameSupplier;
  /**
   * Panel containing target languages list.
   */
  private LanguagesPanel languagesPanel;
  /**
   * Source language.
   */
  private final String initialSourceLanguage;
  /**
   * Initial target languages.
   */
  private final String[] initialTargetLanguages;
  /**
   * Project name.
   */
  private final String initialProjectName;

  /**
   * Constructor.
   * 
   * @param projectName          The name of the project.
   * @param sourceLanguage       The source language.
   * @param initialTargetLanguages The target languages.
   */
  public EditProjectDialog(@Nonnull String projectName,
      @Nonnull String sourceLanguage, @Nonnull String[] initialTargetLanguages) {
    super((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
        MessageFormat.format(TRANSLATOR.getTranslation("Edit_Project_Param"),
            TextFormatUtil.shortenText(projectName, 50, 0, "...")),
        true);
    // The arrays and strings are stored as given; areSameTargetLanguages compares against this
    // array later.
    this.initialTargetLanguages = initialTargetLanguages;
    this.initialSourceLanguage = sourceLanguage;
    this.initialProjectName = projectName;
    // Build UI.
    buildUI();
  }

  /**
   * Build and layout the dialog components.
   */
  private void buildUI() {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    addComponents(contentPanel);
    // Enable/disable OK button.
    updateOkButtonStatus();
    getContentPane().add(contentPanel);
    setResizable(true);
    // Set minimum size.
    setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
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
   * @param gbc - Grid bag constraints.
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
    PlaceHolderTextField projectNameTF = new PlaceHolderTextField();
    // The text is set before the listener is installed, so filling in the initial name does not
    // trigger a status update.
    projectNameTF.setText(initialProjectName);
    projectNameTF.setPlaceHolder(TRANSLATOR.getTranslation("Enter_Project_Name_Placeholder"));
    // The supplier reads the field live, so the getters always see the current text.
    projectNameSupplier = projectNameTF::getText;
    UIComponentsUtil.installCoalescingDocumentListener(projectNameTF,
        this::updateOkButtonStatus);
    // Selecting the whole initial name lets the user overwrite it by typing.
    projectNameTF.selectAll();
    inputPanel.add(projectNameTF, inputGbc);
    inputGbc.gridx++;
    inputGbc.weightx = 0;
    inputGbc.fill = GridBagConstraints.NONE;
    inputGbc.insets = new Insets(0, 0, 0, 0);
    // Adding a tool tip with full explanation of this option.
    JLabel infoIcon = new JLabel(Icons.getIcon("/images/Info12.png")) {
      @Override
      public JToolTip createToolTip() {
        return (JToolTip) UIComponentsUtil.createMultilineTooltip(this)
            .orElseGet(() -> super.createToolTip());
      }
    };
    infoIcon.setToolTipText(TRANSLATOR.getTranslation("Project_Name_Tooltip"));
    inputPanel.add(infoIcon, inputGbc);
    contentPanel.add(inputPanel, gbc);
  }

  /**
   * Add target languages panel.
   * 
   * @param gbc - Grid bag constraints.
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
   * Create the target languages panel.
   * 
   * @return panel.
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
    targetLanguagesPanel.add(
        new JLabel(TRANSLATOR.getTranslation("Target_Languages") + ":"), constr);
    
    constr.gridy++;
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    // Starts from the project's current targets; each model change re-checks the OK button.
    languagesPanel = new LanguagesPanel(Arrays.asList(initialTargetLanguages),
        languagesListModel -> updateOkButtonStatus(), true, true);
    targetLanguagesPanel.add(languagesPanel, constr);
    
    return targetLanguagesPanel;
  }

  /**
   * Add panel that displays the source language.
   * 
   * @param gbc - Grid bag constraints.
   * @param contentPanel - The panel containing components.
   */
  private void addSourceLanguageComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 5);
    // Adding a label with the source language name.
    contentPanel.add(
        new JLabel(TRANSLATOR.getTranslation("Source_Language") + ": " + initialSourceLanguage), gbc);
  }

  /**
   * Verify if the OK button should be enabled based on the project name and languages.
   */
  private void updateOkButtonStatus() {
    // OK requires a non-blank name, at least one selected language and an actual change. For
    // example, renaming "A" to "A " trims back to "A", so the name counts as unchanged.
    final boolean shouldEnableOkBtn = !projectNameSupplier.get().trim().isEmpty()
        && languagesPanel.hasSelectedLanguages()
        && (!Objects.equals(initialProjectName, projectNameSupplier.get().trim())
            || !areSameTargetLanguages());
    getOkButton().setEnabled(shouldEnableOkBtn);
  }

  /**
   * @return <code>true</code> if the target languages are the same as the initial ones.
   */
  private boolean areSameTargetLanguages() {
    DefaultListModel<String> modelList = languagesPanel.getLanguagesListModel();
    // The comparison is order-sensitive: the same languages in a different order count as a
    // change.
    if (modelList.size() != initialTargetLanguages.length) {
      return false;
    }
    for (int i = 0; i < initialTargetLanguages.length; i++) {
      // The initial languages are codes, while the model holds their names.
      Language initialLanguage = LanguagesManager.getInstance().getLanguageByCode(initialTargetLanguages[i]);
      if (initialLanguage == null || !Objects.equals(initialLanguage.getDescription(), modelList.elementAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return The project name.
   * 
   * @throws NoNameOnProjectException If no name was set.
   */
  @Nonnull
  public String getProjectName() throws NoNameOnProjectException {
    final String projectName = projectNameSupplier.get();
    // Unlike the enable check, this returns the untrimmed text.
    if (projectName == null || projectName.trim().isEmpty()) {
      throw new NoNameOnProjectException();
    }
    return projectName;
  }

  /**
   * @return Get the target languages. The array is not empty.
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
    return "https://docs.example/doc/ug-addons/topics/fluenta-dita-translation-add-on.html#fluenta-dita-translation-add-on__section_ygy_11x_bvc";
  }
}
