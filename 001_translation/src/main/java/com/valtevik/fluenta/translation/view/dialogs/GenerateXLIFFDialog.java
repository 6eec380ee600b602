package com.valtevik.fluenta.translation.view.dialogs;

import com.velnelin.languages.Language;
import com.valtevik.fluenta.translation.constants.Constants;
import com.valtevik.fluenta.translation.options.OptionsManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.TextFormatUtil;
import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.UIConstants;
import com.valtevik.fluenta.translation.view.internal.LanguagesItemsList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Dialog used for generating XLIFF files.
 *
 */
public class GenerateXLIFFDialog extends OKCancelDialog {

  /**
   * Dialog width.
   */
  private static final int DIALOG_WIDTH = 600;

  /**
   * Dialog height.
   */
  private static final int DIALOG_HEIGHT = 375;

  /**
   * Translator.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();

  /**
   * The codes of the languages to choose from.
   */
  private final String[] languagesCodes;

  /**
   * The path where the generated XLIFF file will be saved.
   */
  private JTextField outputPathTF;

  /**
   * The path to the DITAVAL file to be used for filtering the source DITA topic or map.
   */
  private JTextField ditavalInputTF;

  /**
   * The default output path.
   */
  private final String defaultOutputPath;

  /**
   * Reuse ICE matches.
   */
  private JCheckBox reuseIceMatchesCB;

  /**
   * Use translation memories.
   */
  private JCheckBox useTranslationMemoriesCB;

  /**
   * Segment by paragraphs.
   */
  private JCheckBox segmentByParagraphsCB;

  /**
   * Ignore SVG files.
   */
  private JCheckBox ignoreSVGFilesCB;

  /**
   * Selected translation memory name.
   */
  private final String memoryName;

  /**
   * The languages list.
   */
  private LanguagesItemsList languagesList;

  /**
   * The XLIFF versions combo box.
   */
  private JComboBox<String> xliffVersionsComboBox;

  /**
   * Constructor.
   * 
   * @param languages - an array list of languages codes.
   * @param defaultOutputPath - the default output path.
   */
  public GenerateXLIFFDialog(@Nonnull final String[] languages, final String defaultOutputPath) {
    this(languages, defaultOutputPath, null);
  }

  /**
   * Constructor.
   * 
   * @param languages - an array list of languages.
   * @param defaultOutputPath - the default output path.
   * @param memoryName - the name of the selected memory.
   */
  public GenerateXLIFFDialog(@Nonnull final String[] languages, @Nullable String defaultOutputPath,
      @Nullable String memoryName) {
    super((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
        TRANSLATOR.getTranslation("Generate_XLIFF"), true);

    this.languagesCodes = languages;
    this.defaultOutputPath = defaultOutputPath;
    this.memoryName = memoryName;

    buildUI();
  }

  /**
   * Builds the entire user interface for the dialog. This includes setting up the layout, adding UI components,
   * configuring the OK button, and setting the dialog size and behavior.
   */
  private void buildUI() {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    addComponents(contentPanel);

    // This call must come after addComponents, because it reads the languages list and output
    // field that addComponents creates.
    updateOkButtonStatus();

    getContentPane().add(contentPanel);
    setOkButtonText(TRANSLATOR.getTranslation("Generate"));
    // The OK button is disabled here regardless of the check above, so it only becomes enabled
    // once a later selection or path change triggers an update.
    getOkButton().setEnabled(false);

    // Equal minimum, preferred and maximum sizes give pack a fixed 600 by 375 starting size even
    // though the dialog is marked resizable.
    setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    setMaximumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    setResizable(true);
    pack();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  @Override
  protected void doOK() {
    // Preferences are saved after the base handling so that every confirmed run stores the current
    // choices as defaults for the next one.
    super.doOK();

    // Save user preferences
    OptionsManager optionsManager = OptionsManager.getInstance();
    optionsManager.setPreferredXLIFFVersion((String) xliffVersionsComboBox.getSelectedItem());
    optionsManager.setIgnoreSvgFilesOnGenerate(ignoreSVGFilesCB.isSelected());
    optionsManager.setSegmentByParagraphsOnGenerate(segmentByParagraphsCB.isSelected());

    // Disabled check boxes are always unselected, so skipping them keeps the stored preference
    // from being overwritten with false when no memory was chosen.
    if (reuseIceMatchesCB.isEnabled()) {
      // The "reuseIceMatchesCB" is only enabled when a translation memory is selected.
      optionsManager.setReuseIceMatchesOnGenerate(reuseIceMatchesCB.isSelected());
    }

    if (useTranslationMemoriesCB.isEnabled()) {
      // The "useTranslationMemoriesCB" is only enabled when a translation memory is selected.
      optionsManager.setUseTranslationMemoriesOnGenerate(useTranslationMemoriesCB.isSelected());
    }

    // The DITAVAL path is stored trimmed, so a field holding only spaces is saved as an empty
    // path.
    String ditavalText = ditavalInputTF.getText() != null ? ditavalInputTF.getText().trim() : "";
    optionsManager.setGenerateXliffDitavalPath(ditavalText);
  }

  /**
   * Adds and configures all the UI components in the dialog.
   *
   * @param contentPanel The panel where the UI components are added, expected to use GridBagLayout.
   */
  private void addComponents(final JPanel contentPanel) {
    GridBagConstraints gbc = new GridBagConstraints();

    // These helpers share one constraints object and each advances gridy, so their call order is
    // the row order of the layout.
    addInformationComponent(gbc, contentPanel);
    addOutputFolderComponent(gbc, contentPanel);
    addDitavalFileComponent(gbc, contentPanel);
    addChooseXLIFFVersionComponent(gbc, contentPanel);
    addSelectLanguagesLabelComponent(gbc, contentPanel);
    addLanguagesPanel(gbc, contentPanel);
    addConfigurableOptions(gbc, contentPanel);
  }

  /**
   * Adds the information component to the GridBagLayout of a JPanel, setting the text and adjusting weights and fills
   * for adaptive resizing.
   *
   * @param gbc GridBagConstraints to control the component layout.
   * @param contentPanel JPanel where the component is added.
   */
  private void addInformationComponent(GridBagConstraints gbc, final JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridheight = 1;
    gbc.gridwidth = 3;
    gbc.weightx = 1D;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 3);

    contentPanel.add(
        UIComponentsUtil.createMessageArea(TRANSLATOR.getTranslation("Generate_XLIFF_Dialog_Info")), gbc);
  }

  /**
   * Adds the panel containing the languages list to the content panel using GridBagConstraints.
   *
   * @param gbc GridBagConstraints for component layout.
   * @param contentPanel The main panel to which the languages panel is added.
   */
  private void addLanguagesPanel(GridBagConstraints gbc, final JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1D;
    gbc.weighty = 1D;
    gbc.gridheight = 1;
    gbc.gridwidth = 3;
    gbc.insets = new Insets(0, 0, 3, 0);
    contentPanel.add(createLanguagesPanel(), gbc);
  }

  /**
   * Creates and configures a panel containing a scrollable languages list.
   * 
   * @return The panel containing the languages list.
   */
  private JPanel createLanguagesPanel() {
    JPanel translatedLanguagesPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();

    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.fill = GridBagConstraints.BOTH;
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1D;
    constr.weighty = 1D;
    constr.insets = new Insets(0, 0, 3, 0);

    translatedLanguagesPanel.add(createLanguagesScrollPane(), constr);
    return translatedLanguagesPanel;
  }

  /**
   * Creates a scroll pane containing the languages list.
   * 
   * @return The scroll pane containing the languages list.
   */
  private JScrollPane createLanguagesScrollPane() {
    List<String> languagesNames = new ArrayList<>();
    for (String langCode : languagesCodes) {
      // Each code must be known to the languages manager; the list shows descriptions, and
      // getSelectedLanguages maps those names back to codes.
      languagesNames.add(LanguagesManager.getInstance().getLanguageByCode(langCode).getDescription());
    }

    // Every change in checked items re-evaluates the OK button, keeping it disabled while no
    // language is checked.
    this.languagesList = new LanguagesItemsList(languagesNames.toArray(new String[0]), false, true) {
      @Override
      protected void updateItemsSelectionStatusChanged(boolean hasItemsSelected) {
        GenerateXLIFFDialog.this.updateOkButtonStatus();
      }
    };

    JScrollPane languagesSP = new JScrollPane(languagesList);
    // A small preferred size lets the scroll pane shrink, while the grid weights make it take the
    // remaining vertical space.
    final Dimension scrollPaneDim = new Dimension(100, 50);
    languagesSP.setPreferredSize(scrollPaneDim);

    return languagesSP;
  }

  /**
   * Updates the OK button status based on the checked languages and the output path.
   */
  private void updateOkButtonStatus() {
    // OK requires at least one checked language and an output path that is not blank after
    // trimming.
    getOkButton()
        .setEnabled(languagesList.hasCheckedItems() && !outputPathTF.getText().trim().isEmpty());
  }

  /**
   * Adds the label prompting the user to select languages to the content panel using GridBagConstraints.
   * 
   * @param gbc GridBagConstraints for component layout.
   * @param contentPanel The main panel to which the label is added.
   */
  private void addSelectLanguagesLabelComponent(GridBagConstraints gbc, final JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;
    gbc.gridwidth = 3;
    gbc.weightx = 1D;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(7, 0, 3, 3);

    contentPanel.add(new JLabel(Translator.getTranslator().getTranslation("Target_Languages") + ":"), gbc);
  }

  /**
   * Adds the component for selecting the output folder to the dialog using GridBagConstraints.
   * 
   * @param gbc GridBagConstraints for component layout.
   * @param contentPanel The main panel to which the components are added.
   */
  private void addOutputFolderComponent(GridBagConstraints gbc, final JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 3);

    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("Output_Folder") + ":"), gbc);

    gbc.gridx++;
    gbc.weightx = 1D;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 0);

    this.outputPathTF = OxygenUIComponentsFactory.createTextField();
    if (defaultOutputPath != null) {
      this.outputPathTF.setText(defaultOutputPath);
      // Selecting the default path lets the user replace it by typing straight away.
      this.outputPathTF.selectAll();
    }

    // Update the OK button whenever the output path changes
    UIComponentsUtil.installCoalescingDocumentListener(outputPathTF, this::updateOkButtonStatus);
    contentPanel.add(outputPathTF, gbc);

    JButton browseButton = UIComponentsUtil.createChooseDirectoryButton(outputPathTF);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.insets = new Insets(0, 0, 5, 3);

    contentPanel.add(browseButton, gbc);
  }

  /**
   * Adds the component for selecting the DITAVAL file to the dialog using GridBagConstraints.
   * 
   * @param gbc GridBagConstraints for component layout.
   * @param contentPanel The main panel to which the components are added.
   */
  private void addDitavalFileComponent(GridBagConstraints gbc, final JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 3);

    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("DITAVAL_File") + ":"), gbc);

    gbc.gridx++;
    gbc.weightx = 1D;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 0);

    this.ditavalInputTF = OxygenUIComponentsFactory.createTextField();
    String storedDitavalPath = OptionsManager.getInstance().getGenerateXliffDitavalPath();
    // Only a stored path that is non-null and non-empty is shown, so the field starts empty
    // otherwise.
    if (storedDitavalPath != null && !storedDitavalPath.isEmpty()) {
      this.ditavalInputTF.setText(storedDitavalPath);
    }

    contentPanel.add(ditavalInputTF, gbc);

    JButton browseButton = 
        UIComponentsUtil.createChooseFileButton(
            TRANSLATOR.getTranslation("Import_DITAVAL"),
            ditavalInputTF, 
            new String[] { "*ditaval" });

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.insets = new Insets(0, 0, 5, 3);

    contentPanel.add(browseButton, gbc);
  }


  /**
   * Adds the component for selecting the XLIFF version to the dialog using GridBagConstraints.
   * 
   * @param gbc GridBagConstraints for component layout.
   * @param contentPanel The main panel to which the components are added.
   */
  private void addChooseXLIFFVersionComponent(GridBagConstraints gbc, final JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 3);

    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("XLIFF_Version") + ":"), gbc);

    gbc.gridx++;
    gbc.weightx = 1D;
    // The combo box spans two columns because this row has no browse button in the third column.
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 0);

    xliffVersionsComboBox = OxygenUIComponentsFactory.createComboBox(new JComboBox<>().getModel());

    // Populate the JComboBox with existing XLIFF versions.
    Constants.XLIFF_VERSIONS.forEach(xliffVersionsComboBox::addItem);

    // Set the selected item from user preference
    xliffVersionsComboBox.setSelectedItem(OptionsManager.getInstance().getPreferredXLIFFVersion());

    contentPanel.add(xliffVersionsComboBox, gbc);
  }

  /**
   * Adds the panel with the check box options to the dialog using GridBagLayout.
   *
   * @param gbc GridBagConstraints to control how the component is resized and positioned.
   * @param contentPanel The JPanel to which this component is added.
   */
  private void addConfigurableOptions(GridBagConstraints gbc, final JPanel contentPanel) {
    gbc.gridy ++;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1;
    gbc.weighty = 0;
    // A height of two rows is used for the option panel since it holds two rows of check boxes.
    gbc.gridheight = 2;
    gbc.insets = new Insets(5, 0, 5, 3);
    contentPanel.add(createCheckOptionsPanel(), gbc);
  }

  /**
   * Creates a panel containing all the options.
   * 
   * @return The panel containing all the check boxes.
   */
  private JPanel createCheckOptionsPanel() {
    // Memory-related options can only be used when a memory name was passed; without one they stay
    // disabled and unselected whatever the stored preference.
    final boolean enableCheckBoxes = memoryName != null;
    OptionsManager optionsManager = OptionsManager.getInstance();
    boolean reuseIceMatchesPreference = optionsManager.getReuseIceMatchesOnGenerate();
    boolean useTranslationMemoriesPreference = optionsManager.getUseTranslationMemoriesOnGenerate();
    boolean ignoreSvgPreference = optionsManager.getIgnoreSvgFilesOnGenerate();
    boolean segmentByParagraphsPreference =optionsManager.getSegmentByParagraphsOnGenerate(); 

    ignoreSVGFilesCB = UIComponentsUtil.createCheckBoxWithMultilineTooltip();
    ignoreSVGFilesCB.setBorder(new EmptyBorder(UIConstants.getEmptyInsets()));
    ignoreSVGFilesCB.setText(TRANSLATOR.getTranslation("Ignore_SVG_Files_Option_Name"));
    ignoreSVGFilesCB.setToolTipText(TRANSLATOR.getTranslation("Ignore_SVG_Files_Option_Tooltip"));

    segmentByParagraphsCB = UIComponentsUtil.createCheckBoxWithMultilineTooltip();
    segmentByParagraphsCB.setBorder(new EmptyBorder(UIConstants.getEmptyInsets()));
    segmentByParagraphsCB.setText(TRANSLATOR.getTranslation("Segment_By_Paragraphs_Option_Name"));
    segmentByParagraphsCB.setToolTipText(TRANSLATOR.getTranslation("Segment_By_Paragraphs_Option_Tooltip"));

    useTranslationMemoriesCB = UIComponentsUtil.createCheckBoxWithMultilineTooltip();
    useTranslationMemoriesCB.setBorder(new EmptyBorder(UIConstants.getEmptyInsets()));
    useTranslationMemoriesCB.setText(memoryName == null ? TRANSLATOR.getTranslation("Use_Translation_Memory")
        : TextFormatUtil.formatText("Use_Translation_Memory_Param",
            TextFormatUtil.shortenText(memoryName, 50, 0, "...")));
    useTranslationMemoriesCB.setToolTipText(TRANSLATOR
        .getTranslation(memoryName == null ? "No_Translation_Memory_Tooltip" : "Use_Translation_Memories_Tooltip"));

    reuseIceMatchesCB = UIComponentsUtil.createCheckBoxWithMultilineTooltip();
    reuseIceMatchesCB.setBorder(new EmptyBorder(UIConstants.getEmptyInsets()));
    reuseIceMatchesCB.setText(TRANSLATOR.getTranslation("Reuse_ICE_Matches"));
    reuseIceMatchesCB.setToolTipText(TRANSLATOR
        .getTranslation(memoryName == null ? "No_Translation_Memory_Tooltip" : "Reuse_ICE_Matches_Tooltip"));

    useTranslationMemoriesCB.setEnabled(enableCheckBoxes);
    reuseIceMatchesCB.setEnabled(enableCheckBoxes);
    useTranslationMemoriesCB.setSelected(enableCheckBoxes && useTranslationMemoriesPreference);
    reuseIceMatchesCB.setSelected(enableCheckBoxes && reuseIceMatchesPreference);
    ignoreSVGFilesCB.setSelected(ignoreSvgPreference);
    segmentByParagraphsCB.setSelected(segmentByParagraphsPreference);

    JPanel contentPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0D;
    gbc.weighty = 0D;
    gbc.anchor = GridBagConstraints.WEST;

    // First row
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 0, 7, 0);
    contentPanel.add(reuseIceMatchesCB, gbc);

    // The empty panel used to push the first check box to the left and the second one to the right without
    // letting the first check box to come further left or the second one to come further right.
    gbc.gridx ++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    contentPanel.add(new JPanel(), gbc);

    // For the second check box/row in options panel
    gbc.gridx++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0D;
    contentPanel.add(ignoreSVGFilesCB, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0D;
    contentPanel.add(useTranslationMemoriesCB, gbc);

    // The empty panel used to push the first check box to the left and the second one to the right without
    // letting the first check box to come further left or the second one to come further right.
    gbc.gridx ++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    contentPanel.add(new JPanel(), gbc);
    
    // For the second check box/row in options panel
    gbc.gridx++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0D;
    contentPanel.add(segmentByParagraphsCB, gbc);
       
    return contentPanel;
  }

  /**
   * Returns an array of language codes corresponding to the selected languages in the languages list.
   * <p>
   * More information here: {@link LanguagesItemsList#getSelectedLanguages()}
   * </p>
   * 
   * @return an array of language codes selected by the user in the languages list
   */
  @Nonnull
  public String[] getSelectedLanguages() {
    List<String> selectedLanguagesList = languagesList.getSelectedLanguages().stream()
        .map(languageName -> LanguagesManager.getInstance().getLanguageByName(languageName))
        .filter(Objects::nonNull)
        .map(Language::getCode)
        .collect(Collectors.toList());

    return selectedLanguagesList.toArray(new String[0]);
  }


  /**
   * Gets the path where the generated XLIFF file will be saved.
   * 
   * @return The path where the generated XLIFF file will be saved.
   */
  @Nonnull
  public String getOutputPath() {
    // The text is returned untrimmed, although the OK button check trims it.
    return outputPathTF.getText();
  }

  /**
   * Determines if existing ICE matches should be reused.
   * 
   * @return true if existing ICE matches should be reused, false otherwise.
   */
  public boolean shouldReuseICEMatches() {
    return reuseIceMatchesCB.isSelected();
  }

  /**
   * Determines if translation memories should be used.
   * 
   * @return true if translation memories should be used, false otherwise.
   */
  public boolean shouldUseTranslationMemories() {
    return useTranslationMemoriesCB.isSelected();
  }

  /**
   * Determines if SVG files should be ignored.
   * 
   * @return true if SVG files should be ignored, false otherwise.
   */
  public boolean shouldIgnoreSVGFiles() {
    return ignoreSVGFilesCB.isSelected();
  }

  /**
   * Determines if the generated XLIFF file should be segmented by paragraphs.
   * 
   * @return true if the generated XLIFF file should be segmented by paragraphs, false otherwise.
   */
  public boolean shouldSegmentByParagraphs() {
    return segmentByParagraphsCB.isSelected();
  }
  
  /**
   * Retrieves the currently selected XLIFF version from the combo box.
   *
   * @return The selected XLIFF version as a String, or null if no version is selected.
   */
  public String getXLIFFVersion() {
    return (String) xliffVersionsComboBox.getSelectedItem();
  }

  /**
   * Gets the path of the DITAVAL file.
   * 
   * @return The DITAVAL file path, or null if the file does not exist.
   */
  @Nullable
  public String getDitavalFilePath() {
    String ditavalPath = ditavalInputTF.getText();

    if (ditavalPath != null) {
      File ditavalFile = new File(ditavalPath);
      // A path to a file that does not exist yields null, so callers skip DITAVAL filtering; an
      // empty field resolves to a non-existent file and also yields null.
      if (!ditavalFile.exists()) {
        ditavalPath = null;
      }
    }

    return ditavalPath;
  }

  public String getHelpPageID() {
    return HelpConstants.UG_TOPIC_URL + "#fluenta-dita-translation-add-on__section_fjy_sww_bvb";
  }
}
