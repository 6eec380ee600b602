/*
 * A modal dialog that collects a translation memory's name, source language and description,
 * either to create a new memory or to edit an existing one. The constructor stores the initial
 * values, using empty text or "English" when one is null. It then has buildUI lay out three
 * GridBag rows (name, source language, description) that share one constraints object, whose gridy
 * moves down row by row. The OK button stays disabled while the trimmed name is empty and is
 * rechecked on every name edit. Once the dialog closes with OK, callers read the getters, which
 * return what the components currently hold.
 */
package com.valtevik.fluenta.translation.view.dialogs.tmx;

import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.internal.components.common.PlaceHolderTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

public class AddEditMemoryDialog extends OKCancelDialog {

  /**
   * Translator access.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();
  
  /**
   * Translation memory name.
   */
  private String name;
  
  /**
   * Languages combo.
   */
  private JComboBox<String> languagesCombo;
  
  /**
   * Source language
   */
  private String sourceLanguage;
  
  /**
   * The memory description.
   */
  private String memoryDescription;
  
  /**
   * Place holder text field of memory name.
   */
  private PlaceHolderTextField memoryNameTF;
  
  /**
   * <code>true</code> if is in edit mode.
   */
  private boolean isEditMode;
  
  /**
   * Editable area for the description, created in addMemoryDescriptionComponent and read back by
   * getMemoryDescription.
   */
  private JTextArea descriptionTextArea;
  
  /**
   * Dialog width.
   */
  private static final int DIALOG_WIDTH = 400;
  
  /**
   * Dialog height.
   */
  private static final int DIALOG_HEIGHT = 275;

  
  /**
   * Create. 
   * @throws IOException 
   */
  public AddEditMemoryDialog() throws IOException {
    // Add mode, with an empty name and description and English preselected in the language combo.
    this(false, "", "English", "");
  }

  /**
   * Constructor.
   * 
   * @param editMode <code>true</code> if in edit mode. <code>false</code> if in add mode.
   * @param name The memory name.
   * @param sourceLangauge The source language.
   * @param memoryDescription The memory description.
   */
  public AddEditMemoryDialog(boolean editMode, String name, String sourceLangauge, String memoryDescription) {
    // The parent frame comes from the plugin workspace, the title key depends on the mode, and the
    // final true makes the dialog modal.
    super(
        (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), 
        TRANSLATOR.getTranslation(editMode ? "Edit_Memory" : "Create_Memory"),
        true
        );
    this.name = name != null ? name : "";
    // A null language falls back to English, the same default the no-argument constructor passes.
    this.sourceLanguage = sourceLangauge != null ? sourceLangauge : "English";
    this.memoryDescription = memoryDescription != null ? memoryDescription : "";
    this.isEditMode = editMode;
    // The fields must be assigned before buildUI, because the row builders read name,
    // sourceLanguage and memoryDescription.
    buildUI();
  }

  /**
   * Build-up the UI.
   */
  private void buildUI() {
    // Only add mode relabels OK as Create; edit mode keeps the default OK label.
    if (!this.isEditMode) {
      setOkButtonText(TRANSLATOR.getTranslation("Create"));
    }

    JPanel contentPanel = new JPanel(new GridBagLayout());
    
    addComponents(contentPanel);
    // Has to run after addComponents because it reads memoryNameTF; with an empty initial name the
    // button starts disabled.
    updateOkButtonStatus();
    
    getContentPane().add(contentPanel);
    
    setResizable(true);
    // pack sizes the dialog to its preferred size, but not below this minimum of 400 by 275.
    setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    
    pack();
    
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  }
  
  /**
   * Add components.
   * 
   * @param contentPanel Parent.
   */
  private void addComponents(JPanel contentPanel) {
    // The three helpers share this constraints object and each sets gridy relative to the previous
    // row, so the call order fixes the row order.
    GridBagConstraints gbc = new GridBagConstraints();
    
    addMemoryNameComponent(gbc, contentPanel);
    addSourceLanguageComponent(gbc, contentPanel);
    addMemoryDescriptionComponent(gbc, contentPanel);
    
  }
  
  private void addMemoryDescriptionComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    // Name is row 0 and language row 1, so the description label lands on row 2 and the text area
    // on row 3; gridwidth 2 spans both columns.
    gbc.gridy ++;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0; 
    gbc.weighty = 0.0;
    gbc.insets = new Insets(0, 0, 5, 5);
    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("Description") + ":"), gbc);
    
    gbc.gridy ++;
    gbc.weightx = 1.0; 
    // Only this row gets vertical weight, so extra height from resizing goes to the description
    // area.
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    this.descriptionTextArea = UIComponentsUtil.createMessageArea(memoryDescription);
    // Made editable and focusable so the user can type into the area returned by
    // createMessageArea.
    this.descriptionTextArea.setEditable(true);
    this.descriptionTextArea.setFocusable(true);
    JScrollPane descriptionSP = new JScrollPane(descriptionTextArea);
    contentPanel.add(descriptionSP, gbc);    
  }

  /**
   * Add memory name components.
   * @param gbc Grid bag constraints. 
   * @param contentPanel Parent.
   */
  private void addMemoryNameComponent(GridBagConstraints gbc, JPanel contentPanel) {
    // Resets gridy to 0, so this helper must add the first row.
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0; 
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 5);
    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("Name") + ":"), gbc);
    
    gbc.gridx ++;
    gbc.weightx = 1.0; 
    gbc.fill = GridBagConstraints.HORIZONTAL;
    memoryNameTF = new PlaceHolderTextField();
    // The initial name is shown only when it is non-empty; otherwise the field is left empty under
    // its placeholder.
    if (!"".equals(this.name)) {
      memoryNameTF.setText(this.name);
      // Selecting the whole name lets typing replace it right away in edit mode.
      memoryNameTF.selectAll();
    }
    memoryNameTF.setPlaceHolder(TRANSLATOR.getTranslation("Enter_Memory_Name_Placeholder"));
    // Each change to the name reruns updateOkButtonStatus through the coalescing listener.
    UIComponentsUtil.installCoalescingDocumentListener(memoryNameTF, this::updateOkButtonStatus);
    
    contentPanel.add(memoryNameTF, gbc);
 
  }
  
  private void updateOkButtonStatus() {
    // Whitespace-only names count as empty: "  " disables OK, while " a " enables it.
    getOkButton().setEnabled(!this.memoryNameTF.getText().trim().isEmpty());
  }

  /**
   * Add source language components.
   * 
   * @param gbc Grid bag constraints.
   * @param contentPanel Parent.
   */
  private void addSourceLanguageComponent(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy ++;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0; 
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 7, 5);
    contentPanel.add(new JLabel(TRANSLATOR.getTranslation("Source_Language") + ":"), gbc);
    
    gbc.gridx ++;
    gbc.weightx = 1.0; 
    gbc.fill = GridBagConstraints.HORIZONTAL;
    List<String> languagesNames = Arrays.asList(LanguagesManager.getInstance().getLanguagesNames());
    this.languagesCombo = OxygenUIComponentsFactory.createComboBox(new JComboBox<String>().getModel());
    UIComponentsUtil.installAutoCompletion(languagesCombo);
    languagesNames.forEach(this.languagesCombo::addItem);
    // The stored language is preselected by name, so it must match one of the strings from
    // getLanguagesNames.
    languagesCombo.setSelectedItem(this.sourceLanguage);
    contentPanel.add(languagesCombo, gbc);
  }

  /**
   * @return The memory name
   */
  public String getMemoryName() {
    // Returned untrimmed; only the OK-button check trims the text.
    return memoryNameTF.getText();
  }
  
  /**
   * @return The selected source language.
   */
  public String getMemorySourceLanguage() {
    // The entry is returned as a language name string, or null if nothing is selected.
    return (String) languagesCombo.getSelectedItem();
  }
  
  /**
   * @return the description of memory.
   */
  public String getMemoryDescription() {
    return this.descriptionTextArea.getText();
  }
  
}
