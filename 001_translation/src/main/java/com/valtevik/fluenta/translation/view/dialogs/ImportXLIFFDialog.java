package com.valtevik.fluenta.translation.view.dialogs;

import com.valtevik.fluenta.translation.options.OptionsManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.TextFormatUtil;
import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.UIConstants;
import com.valtevik.fluenta.translation.view.icons.Icons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Dialog used to import a XLIFF file.
 */
public class ImportXLIFFDialog extends OKCancelDialog {
  /**
   * The default width of this dialog.
   */
  private static final int DIALOG_WIDTH = 550;

  /**
   * The default height of this dialog.
   */
  private static final int DIALOG_HEIGHT = 250;
  
  /**
   * The translator of the plugin.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();

  
  /**
   * The text field for the given output location path.
   */
  private JTextField outputPathTF; 

  /**
   * The text path where XLIFF file will be imported from.
   */
  private JTextField xliffPathTF;

  /**
   * The default proposed output folder. Can be <code>null</code>.
   */
  private String defaultProposedOutputFolder = null;
  
  /**
   * Update the memory checkbox.
   */
  private JCheckBox updateMemoryCB;

  /**
   * Accept unapproved translations checkbox.
   */
  private JCheckBox acceptUnapprovedTranslationsCB;

  /**
   * Ignore errors for inline tags.
   */
  private JCheckBox ignoreInlineErrorsTagsCB;


  /**
   * The translation memory name. Can be <code>null</code> if no translation memory is used.
   */
  private final String memoryName;

  /**
   * True if the user manually set the output path.
   */
  private boolean userManuallySetOutputPath;
  
  /**
   * Default constructor.
   */
  public ImportXLIFFDialog() {
    this(null);
  }
  
  /**
   * Constructor. 
   * 
   * @param memoryName Can be <code>null</code>.
   */
  public ImportXLIFFDialog(@Nullable String memoryName) {
    super(
        (JFrame)PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(),
        TRANSLATOR.getTranslation("Import_XLIFF"), 
        true);
    this.memoryName = memoryName;
    
    buildUI();
  }

  /**
   * Builds the UI.
   */
  private void buildUI() {
    
    JPanel contentPanel = new JPanel(new GridBagLayout());

    addComponents(contentPanel);
    
    // The OK state is set once after both text fields exist, because at first the listeners have
    // not fired.
    updateOkButtonStatus();
    
    getContentPane().add(contentPanel);
    setOkButtonText(TRANSLATOR.getTranslation("Import"));
    setResizable(true);
    // The minimum size is set before pack, so the packed size is never smaller than 550 by 250.
    setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    pack();
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  }

  /**
   * Add the components to the UI.
   * 
   * @param contentPanel The content panel.
   */
  private void addComponents(JPanel contentPanel) {
    // One constraints object is shared in order; each add method advances gridy from the row the
    // previous one left, and the information row resets it to 0.
    GridBagConstraints gbc = new GridBagConstraints();
    addInformationComponent(gbc, contentPanel);
    addXLIFFFileComponent(gbc, contentPanel);
    addOutputFolderComponent(gbc, contentPanel);
    addConfigurableOptions(gbc, contentPanel);
    addEmptyPanel(gbc, contentPanel);
  }

  /**
   * Add the component with the output path for the imported XLIFF file.
   * 
   * @param gbc The layout constraints.
   * @param contentPanel The panel where the component is placed.
   */
  private void addOutputFolderComponent(GridBagConstraints gbc, JPanel contentPanel) {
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

    gbc.gridx ++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 0);
    outputPathTF = OxygenUIComponentsFactory.createTextField();
    UIComponentsUtil.installCoalescingDocumentListener(outputPathTF, this::updateOkButtonStatus);
    contentPanel.add(outputPathTF, gbc);

    ToolbarButton browseButton = new ToolbarButton(createBrowseFolderAction(), false);
    browseButton.setIcon(Icons.getIcon("/images/Open16.png"));
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx ++;
    gbc.weightx = 0;
    gbc.insets = new Insets(0, 0, 5, 3);
    contentPanel.add(browseButton, gbc);
  }
  

  /**
   * Add the component with the XLIFF file path.
   * 
   * @param gbc The layout constraints.
   * @param contentPanel The panel where the component is placed.
   */
  private void addXLIFFFileComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = 1;

    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 3);
    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("XLIFF_File") + ":"), gbc);

    gbc.gridx ++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 0);
    xliffPathTF = OxygenUIComponentsFactory.createTextField();
    // Typing in the XLIFF field recomputes the output proposal only while the output has not been
    // set by hand, and then refreshes the OK button.
    UIComponentsUtil.installCoalescingDocumentListener(xliffPathTF, () -> {
      if(!userManuallySetOutputPath) {
        computeOutputPathLocation();
      }
      updateOkButtonStatus();
    });
    UIComponentsUtil.installCoalescingDocumentListener(xliffPathTF, this::updateOkButtonStatus);
    contentPanel.add(xliffPathTF, gbc);

    ToolbarButton browseButton = new ToolbarButton(createBrowseXLIFFFileAction(), false);
    browseButton.setIcon(Icons.getIcon("/images/Open16.png"));
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx ++;
    gbc.weightx = 0;
    gbc.insets = new Insets(0, 0, 5, 3);
    contentPanel.add(browseButton, gbc);
  }
  
  /**
   * @return the action used to browse a directory.
   */
  private Action createBrowseFolderAction() {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String startPath = Optional.ofNullable(outputPathTF.getText()).orElse("");
        File startFolder = startPath.isEmpty() ? null : new File(startPath);
        // The chooser opens on the nearest existing ancestor of the typed path, or with null when
        // the field is empty or no ancestor exists.
        while(startFolder != null && !startFolder.exists()) {
          startFolder = startFolder.getParentFile();
        }
        File directory = PluginWorkspaceProvider.getPluginWorkspace().chooseDirectory(startFolder);
        if(directory != null) {
          outputPathTF.setText(directory.getPath());
          // Once a folder is chosen here, picking a new XLIFF file no longer changes the output
          // path.
          userManuallySetOutputPath = true;
        }
      }
    };
  }


  /**
   * @return the action used to browse the XLIFF path.
   */
  private Action createBrowseXLIFFFileAction() {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String[] xliffExt = new String[] {
            "*xlf"
        };

        File file = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(
            /* dialog title */ TRANSLATOR.getTranslation("Choose_XLIFF_File"),
            /* file extensions */ xliffExt,
            /* extension descriptions */ TRANSLATOR.getTranslation("XLIFF_Files"));

        // A cancelled chooser returns null and leaves both fields unchanged.
        if(file != null) {
          xliffPathTF.setText(file.getPath());
          // This call also checks whether the output was edited by hand, so an edited output path
          // is kept.
          computeOutputPathLocation();
          updateOkButtonStatus();
        }
      }
    };
  }

  /**
   * Add other configurable options.
   * 
   * @param gbc The UI constraints.
   * @param contentPanel The panel where to add the given options.
   */
  private void addConfigurableOptions(GridBagConstraints gbc, JPanel contentPanel) {   
    gbc.gridy++;
    gbc.gridx = 0;
    // The check boxes span only the label and field columns, leaving the browse column empty.
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.weighty = 0;
    gbc.insets = new Insets(7 , 0, 0, 3);

    OptionsManager optionsManager = OptionsManager.getInstance();
    boolean acceptUnapprovedPreference = optionsManager.getAcceptUnapprovedTranslationsOnImport();
    boolean updateMemoryPreference = optionsManager.getUpdateMemoryOnImport();
    
    acceptUnapprovedTranslationsCB = UIComponentsUtil.createCheckBoxWithMultilineTooltip();
    acceptUnapprovedTranslationsCB.setSelected(acceptUnapprovedPreference);
    acceptUnapprovedTranslationsCB.setBorder(new EmptyBorder(UIConstants.getEmptyInsets()));
    acceptUnapprovedTranslationsCB.setText(TRANSLATOR.getTranslation("Accept_Unapproved_Translations"));
    acceptUnapprovedTranslationsCB.setToolTipText(TRANSLATOR.getTranslation("Accept_Unapproved_Translations_Tooltip"));
    contentPanel.add(acceptUnapprovedTranslationsCB, gbc);

    gbc.gridy++;
    gbc.insets = new Insets(7 , 0, 0, 3);
    updateMemoryCB = UIComponentsUtil.createCheckBoxWithMultilineTooltip();
    // The box is selected only when a memory exists, so a stored preference cannot enable an
    // update with no memory behind it.
    updateMemoryCB.setSelected(memoryName != null && updateMemoryPreference);
    updateMemoryCB.setBorder(new EmptyBorder(UIConstants.getEmptyInsets()));
    
    if(memoryName == null) {
      updateMemoryCB.setText(TRANSLATOR.getTranslation("Update_Translation_Memory"));
      updateMemoryCB.setToolTipText(TRANSLATOR.getTranslation("No_Translation_Memory_Tooltip"));
      updateMemoryCB.setEnabled(false);
    } else {
      // Long memory names are shortened to 50 characters so the label does not widen the dialog.
      updateMemoryCB.setText(TextFormatUtil.formatText("Update_Translation_Memory_Param", TextFormatUtil.shortenText(memoryName , 50 , 0, "...")));
      updateMemoryCB.setToolTipText(TRANSLATOR.getTranslation("Update_Memory_Tooltip"));
    }
    contentPanel.add(updateMemoryCB, gbc);

    gbc.gridy++;

    ignoreInlineErrorsTagsCB = UIComponentsUtil.createCheckBoxWithMultilineTooltip();
    ignoreInlineErrorsTagsCB.setSelected(OptionsManager.getInstance().getIgnoreInlineTagsErrors());
    ignoreInlineErrorsTagsCB.setBorder(new EmptyBorder(UIConstants.getEmptyInsets()));
    ignoreInlineErrorsTagsCB.setText(TRANSLATOR.getTranslation("Ignore_Inline_Tag_Errors_Name"));
    ignoreInlineErrorsTagsCB.setToolTipText(TRANSLATOR.getTranslation("Ignore_Inline_Tag_Errors_Description"));
    contentPanel.add(ignoreInlineErrorsTagsCB, gbc);
  }

  /**
   * Adds an empty panel to keep this dialog in the vertical view.
   * 
   * @param gbc The layout constraints.
   * @param contentPanel The panel where the component is placed.
   */
  private void addEmptyPanel(GridBagConstraints gbc, JPanel contentPanel) {
    // Add empty panel so that the dialog is always aligned to the top.
    gbc.gridheight = 3;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = UIConstants.getEmptyInsets();
    contentPanel.add(new JPanel(), gbc);
  }

  /**
   * Add a component for providing necessary information to the person that uses this dialog.
   * 
   * @param gbc The layout constraints.
   * @param contentPanel The panel where the component is placed.
   */
  private void addInformationComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridheight = 1;
    gbc.gridwidth = 3;
    gbc.weightx = 1.0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 3);
    contentPanel.add(UIComponentsUtil.createMessageArea(TRANSLATOR.getTranslation("Import_XLIFF_Dialog_Info")), gbc);
  }
  
  /**
   * Enable or disable the OK button depending the enablement status of the values.
   */
  private void updateOkButtonStatus() {
    // Both paths must contain more than whitespace before the import can start.
    getOkButton().setEnabled(!xliffPathTF.getText().trim().isEmpty() && !outputPathTF.getText().trim().isEmpty());
  }
  
  /**
   * Compute the default output path location for the XLIFF file that will be imported.
   */
  private void computeOutputPathLocation() {
    // Check to see if the user made the output path fully by hand.
    if(!Objects.equals(Optional.ofNullable(defaultProposedOutputFolder).orElse(""), outputPathTF.getText())) {
      userManuallySetOutputPath = true;
    }
    
    // Proceed with the default scenario.
    if(!userManuallySetOutputPath) {
      // An empty output field gives an empty name and a null parent, so the base is the empty
      // string and the result is resolved against the working directory.
      File currentOutputFolder = new File(outputPathTF.getText());
      String currentOutputLocation = null; 
      File parentFolder = currentOutputFolder.getParentFile();
      
      // When the last segment of the current output is itself a known language code, the parent
      // folder is used as the base, so picking a new XLIFF file replaces the language folder
      // instead of appending another one.
      boolean isLanguageCode = LanguagesManager.getInstance().getLanguageByCode(currentOutputFolder.getName()) != null;

      if(!isLanguageCode) {
        currentOutputLocation = parentFolder != null ? 
            new File(parentFolder, currentOutputFolder.getName()).getAbsolutePath() : 
              currentOutputFolder.getName();
      } else {
        // With no parent the base is the empty string, and the language folder is then resolved
        // against the working directory by getAbsolutePath.
        currentOutputLocation = parentFolder != null ? 
            parentFolder.getAbsolutePath() : 
              "";
      }
  
      // The proposal keys off the language code in the XLIFF name: for "/w/proj_de-DE.xlf" with
      // output "/w/out/fr-FR", the trailing language folder is dropped, so the base becomes
      // "/w/out" and the result is "/w/out/fluenta-translations-out/de-DE".
      String xliffLangCode = extractLanguageCodeFromXLIFFPath(xliffPathTF.getText());
      
      // If no language code can be read from the XLIFF name, the output field and the last
      // proposal are left unchanged.
      if(xliffLangCode != null) {
        String newPath = new File(currentOutputLocation, xliffLangCode).getAbsolutePath();
        File currentOut = new File(currentOutputLocation);
        // The "fluenta-translations-out" segment is added only when the base does not already end
        // with it, so repeated proposals reuse that folder instead of nesting a second copy of it.
        if (!currentOut.getName().equalsIgnoreCase("fluenta-translations-out") && 
            !currentOutputLocation.endsWith(File.separator + "fluenta-translations-out")) {
          newPath = new File(currentOutputLocation, "fluenta-translations-out" + File.separator + xliffLangCode).getAbsolutePath();
        }
        outputPathTF.setText(newPath);
        // Storing the proposal lets later calls tell this value apart from text typed by the user.
        defaultProposedOutputFolder = newPath;
      }
    }
  }

  /**
   * @return the output path.
   */
  @Nonnull
  public String getOutputPath() {
    return Optional.ofNullable(outputPathTF.getText()).orElse("");
  }
  
  /**
   * Gets the XLIFF file path.
   * 
   * @return The XLIFF file path.
   */
  @Nonnull
  public String getXLIFFFilePath() {
    return Optional.ofNullable(xliffPathTF.getText()).orElse("");
  }
  
  
  /**
   * Sets the default proposed output folder.
   * 
   * @param defaultProposedOutputFolder The default proposed output folder. Can be <code>null</code>.
   * @param userManuallySetOutputPath <code>true</code> if the user manually set the output path.
   */
  public void setDefaultProposedOutputFolder(@Nullable String defaultProposedOutputFolder, boolean userManuallySetOutputPath) {
    this.defaultProposedOutputFolder = defaultProposedOutputFolder;
    this.userManuallySetOutputPath = userManuallySetOutputPath;
    if(defaultProposedOutputFolder != null) {
      outputPathTF.setText(defaultProposedOutputFolder);
    }
  }
  
  /**
   * @return <code>true</code> to update the translation memory.
   */
  public boolean shouldUpdateMemory() {
    return updateMemoryCB.isSelected();
  }

  /**
   * @return <code>true</code> to accept unapproved translations.
   */
  public boolean shouldAcceptUnapprovedTranslations() {

    return acceptUnapprovedTranslationsCB.isSelected();
  }
  
  /**
   * @return <code>true</code> to ignore the translation errors for inline tags.
   */
  public boolean shouldIgnoreInlineTagsErrors() {
    return ignoreInlineErrorsTagsCB.isSelected();
  }

  
  /**
   * Extract the language code from a XLIFF file path.
   * 
   * @param xliffFilePath The XLIFF file path.
   * 
   * @return The language code or <code>null</code> if the language can't be extracted or the code provided is wrong.
   */
  @Nullable
  static String extractLanguageCodeFromXLIFFPath(@Nullable String xliffFilePath) {
    if (xliffFilePath == null || xliffFilePath.trim().isEmpty()) {
      return null;
    } else {
      String xliffLocation = xliffFilePath;
      // In case a ditamap was given.
      xliffLocation = xliffLocation.replace(".ditamap", "");
      xliffLocation = xliffLocation.replace(".xlf", "");
      // A name without '_' yields the whole path as the only part, which is normally not a known
      // code, so the result is null.
      String[] pathNodes = xliffLocation.split(String.valueOf('_'));
      if (pathNodes.length > 0) {
        String xliffLangCode = pathNodes[pathNodes.length - 1]; 
        if (LanguagesManager.getInstance().getLanguageByCode(xliffLangCode) != null) {
          return xliffLangCode;
        }
      }
      return null;
    }
  }
  
  /**
   * @return <code>true</code> if the output path was set by the user.
   */
  public boolean isUserManuallySetOutputPath() {
    // Check to see if the user made the output path fully by hand.
    boolean proposedOutputFolderWasChanged = !Objects.equals(defaultProposedOutputFolder, outputPathTF.getText());

    return userManuallySetOutputPath || proposedOutputFolderWasChanged;
  }
  
  @Override
  protected void doOK() {
    // The options are stored only when the dialog is confirmed; cancelling keeps the earlier
    // preferences.
    super.doOK();
    OptionsManager optionsManager = OptionsManager.getInstance();
    optionsManager.setAcceptUnapprovedTranslationsOnImport(acceptUnapprovedTranslationsCB.isSelected());
    // Disabled when memory is null.
    if (updateMemoryCB.isEnabled()) {
      optionsManager.setUpdateMemoryOnImport(updateMemoryCB.isSelected());
    }
    optionsManager.setIgnoreInlineTagsErrors(ignoreInlineErrorsTagsCB.isSelected());
  }

  /**
   * Get the dialog help id page.
   */
	public String getHelpPageID() {
		return "https://help.example/doc/ug-addons/topics/fluenta-dita-translation-add-on.html#fluenta-dita-translation-add-on__section_ygy_11x_bvb";
	}

}
