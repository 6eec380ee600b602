package com.valtevik.fluenta.translation.preferences;

import com.valtevik.fluenta.translation.exceptions.NoTargetLanguageException;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.UIConstants;
import com.valtevik.fluenta.translation.view.internal.components.LanguagesPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Page in Oxygen XML preferences. 
 */
public class OxygenFluentaPreferencesPage extends OptionPagePluginExtension {

  /**
   * The panel containing all the languages. 
   */
  private LanguagesPanel languagesPanel;
  
  /**
   * Key that uniquely identifies this Options Page.
   */
  public static final String KEY = "Fluenta_Addon_preferences_page";

  /**
   * The title of the preferences page.
   */
  private static final String PAGE_TITLE = "Fluenta DITA Translation";
  
  /**
   * The translator.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();
  
  /**
   * Text field used for selecting the projects folder.
   */
  private JTextField projectsFolderTF;
  
  /**
   * Text field used for selecting the memories folder.
   */
  private JTextField memoriesFolderTF;
  
  /**
   * Inset for nested options.
   */
  private static final int NESTED_OPTION_INSET = 15;

  /**
   * Saves whatever the page shows, so this runs only after init has created the text fields and
   * the languages panel.
   */
  @Override
  public void apply(PluginWorkspace pluginWorkspace) {
    List<String> targetLanguages = null;
    // A NoTargetLanguageException from the panel is turned into an empty list, so the folders are
    // still saved even with no languages selected.
    try {
      targetLanguages = Arrays.asList(languagesPanel.getTargetLanguages());
    } catch (NoTargetLanguageException e) {
      targetLanguages = Collections.emptyList();
    } finally {
      // This sits in finally so the folder paths are written whether or not the languages could be
      // read.
      PreferencesManager.getInstance().savePreferences(
          projectsFolderTF.getText(), 
          memoriesFolderTF.getText(), 
          targetLanguages);
    }
  }

  @Override
  public void restoreDefaults() {
    // Resets only the fields on screen; nothing is stored until apply runs.
    this.projectsFolderTF.setText(PreferencesManager.getInstance().getDefaultProjectsFolder());
    this.memoriesFolderTF.setText(PreferencesManager.getInstance().getDefaultMemoriesFolder());
    this.languagesPanel.changeDefaultLanguages(
        PreferencesManager.getInstance().getInitialDefaultTargetLanguages());
  }

  @Override
  public String getTitle() {
    return PAGE_TITLE;
  }

  /**
   * The builder methods share one GridBagConstraints and each one moves gridy forward, so the
   * calls must stay in this order: projects row 0, memories row 1, languages row 2, filler row 3.
   */
  @Override
  public JComponent init(PluginWorkspace pluginWorkspace) {
    JPanel mainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    this.projectsFolderTF = OxygenUIComponentsFactory.createTextField();
    this.memoriesFolderTF = OxygenUIComponentsFactory.createTextField();
    
    addProjectsFolderComponent(mainPanel, gbc);
    addMemoriesFolderComponent(mainPanel, gbc);

    addTargetLanguagesPanel(gbc, mainPanel);

    // The filler is added last with weighty 1 so it takes the spare height and keeps the rows
    // above pinned to the top.
    addEmptyPanel(mainPanel, gbc);
    
    return mainPanel;
  }
  
  /**
   * Add the component for selecting the projects folder.
   * 
   * @param mainPanel The main panel
   * @param gbc Dimension constraints.
   */
  public void addProjectsFolderComponent(JPanel mainPanel, GridBagConstraints gbc) {
    // Projects Folder label
    gbc.weightx = 0;
    // The label gets zero weight so that the text field in the next column takes all extra width.
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 0;
    // gridy is set to 0 rather than incremented, so this must be the first row added to the panel.
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = UIConstants.getEmptyInsets();
    JLabel projectsFolderLabel = new JLabel(TRANSLATOR.getTranslation("Projects_Folder") + ":");
    mainPanel.add(projectsFolderLabel, gbc);
    
    // Projects Folder text field
    gbc.insets = new Insets(0, 5, 0, 0);  // left padding 5
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // Fills in the current projects value when the page is built, so the field shows what
    // PreferencesManager holds at that moment.
    this.projectsFolderTF.setText(PreferencesManager.getInstance().getProjectsFolder());
    mainPanel.add(this.projectsFolderTF, gbc);
    
    // Choose Folder button
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    mainPanel.add(
        UIComponentsUtil.createChooseDirectoryButton(this.projectsFolderTF), gbc);
  }

  /**
   * Add the component for choosing the memories folder.
   * 
   * @param mainPanel The main panel.
   * @param gbc Dimension constraints.
   */
  private void addMemoriesFolderComponent(JPanel mainPanel, GridBagConstraints gbc) {
    // Memories Folder label
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    // Moves down one row from the projects row because gbc is shared; running this before
    // addProjectsFolderComponent would put both rows on the same line.
    gbc.gridy++;
    gbc.insets = new Insets(5, 0, 0, 0);  // top padding 5
    JLabel memoriesFolderLabel = new JLabel(TRANSLATOR.getTranslation("Memories_Folder") + ":");
    mainPanel.add(memoriesFolderLabel, gbc);
    
    // Memories Folder text field
    gbc.insets = new Insets(5, 5, 0, 0);  // top padding 5, left padding 5
    gbc.gridx++;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    this.memoriesFolderTF.setText(PreferencesManager.getInstance().getMemoriesFolder());
    mainPanel.add(this.memoriesFolderTF, gbc);
    
    // Choose Folder button
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    mainPanel.add(
      UIComponentsUtil.createChooseDirectoryButton(this.memoriesFolderTF), gbc);

  }

  /**
   * Add an empty panel in order to leave free space 
   * 
   * @param mainPanel The main panel.
   * @param gbc Dimension constraints.
   */
  private void addEmptyPanel(JPanel mainPanel, GridBagConstraints gbc) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    // gridwidth 3 spans the label, field and button columns used by the folder rows.
    gbc.gridheight = 3;
    gbc.gridwidth = 3;
    mainPanel.add(new JPanel(), gbc);
  }
 
  /**
   * Adds the target languages components.
   * 
   * @param gbc       Grid bag constraints.
   * 
   * @param contentPanel Content panel.
   */
  private void addTargetLanguagesPanel(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1d;
    gbc.weighty = 0d;
    // gridheight and gridwidth stay set on the shared gbc, and addEmptyPanel overwrites both of
    // them afterwards.
    gbc.gridheight = 1;
    // Spans all three columns of the folder rows so the languages panel is as wide as they are.
    gbc.gridwidth = 3;
    gbc.insets     = new Insets( NESTED_OPTION_INSET, 0, 0, 5 );
    
    JPanel targetLangPanel = createTargetLanguagesPanel();
    contentPanel.add( targetLangPanel, gbc );
  }
  
  /**
   * Creates the target languages panel.
   * 
   * @return  The target languages panel.
   */
  private JPanel createTargetLanguagesPanel() {
    JPanel targetLanguagesPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    
    constr.gridwidth    = 1;
    constr.gridheight   = 1;
    constr.fill      = GridBagConstraints.HORIZONTAL;
    constr.gridx     = 0;
    constr.gridy     = 0;
    constr.weightx   = 1d;
    constr.weighty   = 0d;
    constr.insets   = new Insets( 0, 0, 5, 0 );
    
    // Add label for target languages panel.
    JLabel targetLabel = new JLabel(TRANSLATOR.getTranslation("Default_Target_Languages") + ":");
    targetLanguagesPanel.add(targetLabel, constr);
    
    constr.gridy++;
    // Only the languages list grows vertically; the label above it keeps weighty 0.
    constr.weighty = 1;
    constr.fill = GridBagConstraints.BOTH;
    
    // Starts from the saved default target languages, not the initial defaults; restoreDefaults is
    // what switches it to those.
    this.languagesPanel = 
        new LanguagesPanel(
            Arrays.asList(PreferencesManager.getInstance().getDefaultTargetLanguages()), 
            null);
    
    // Add languages panel.
    targetLanguagesPanel.add(this.languagesPanel, constr);

    return targetLanguagesPanel;
  }

  @Override
  public String[] getProjectLevelOptionKeys() {
    // These keys mark the page's options as ones that can be stored at project level.
    return new String[] {
        "com.valtevik.fluenta.translation.projects.folder",
        "com.valtevik.fluenta.translation.memories.folder",
        "com.valtevik.fluenta.translation.default.target.languages"};
  }

  @Override
  public String getKey() {
    return KEY;
  }

}
