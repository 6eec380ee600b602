package com.valtevik.fluenta.translation.view.internal.components;

import com.velnelin.languages.Language;
import com.valtevik.fluenta.translation.exceptions.NoTargetLanguageException;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.dialogs.AddLanguagesDialog;
import com.valtevik.fluenta.translation.view.internal.LanguageListItem;
import com.valtevik.fluenta.translation.view.internal.LanguagesItemsList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import ro.sync.exml.workspace.api.standalone.ui.Button;

/**
 * A {@link LanguagesPanel} is a panel that may be used to display an editable list of languages. It is customizable and can be used whenever it is required to allow a user to add new languages
 * or to select from a list of languages. Languages can be added using the 'Add more languages' button and, if they are not selected as checkboxes, they can be removed using the 'Remove
 * selected languages' button.
 */
public class LanguagesPanel extends JPanel {

  /**
   * List containing all the languages names.
   */
  private LanguagesItemsList languagesList;
  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerUtil.createLogger(LanguagesPanel.class);
  /**
   * Function to be run when the languages list model is updated. Can be <code>null</code>.
   */
  private final OnLanguagesModelUpdateRunnable updateRunnable;
  /**
   * List of languages codes to initially display in the panel. Can be <code>null</code>.
   */
  private final List<String> initialLanguages;
  /**
   * If <code>true</code>, the languages may be selected using checkboxes.
   */
  private final boolean useCheckboxes;
  /**
   * If <code>true</code>, all the languages are initially selected.
   */
  private final boolean selectAllLanguagesByDefault;

  /**
   * Create a new panel containing a list with all the added languages.
   * 
   * @param initialLanguages             List of initially displayed languages, represented by their codes. Can be <code>null</code>.
   * @param updateRunnable               Runnable to be executed whenever the languages list model is updated. Can be <code>null</code> if there is no action to be executed after the model has been
   *                                     updated.
   * @param selectAllLanguagesByDefault  If <code>true</code>, the languages are initially selected.
   * @param useCheckboxes                If <code>true</code>, the languages are displayed as checkboxes (the above param selects or unselects the checkboxes).
   */
  public LanguagesPanel(@Nullable List<String> initialLanguages, @Nullable OnLanguagesModelUpdateRunnable updateRunnable, boolean selectAllLanguagesByDefault, boolean useCheckboxes) {
    super(new GridBagLayout());
    this.updateRunnable = updateRunnable;
    this.initialLanguages = initialLanguages;
    this.selectAllLanguagesByDefault = selectAllLanguagesByDefault;
    this.useCheckboxes = useCheckboxes;
    // createUI reads the four fields above, so they must be assigned before this call.
    createUI();
  }

  /**
   * See {@link LanguagesPanel#LanguagesPanel(List, OnLanguagesModelUpdateRunnable, boolean, boolean)}.
   * @param initialLanguages  List of initially displayed languages, represented by their codes. Can be <code>null</code>.
   * @param updateRunnable    Runnable to be executed whenever the languages list model is updated. Can be <code>null</code> if there is no action to be executed after the model has been
   *                          updated.
   */
  public LanguagesPanel(@Nullable List<String> initialLanguages, @Nullable OnLanguagesModelUpdateRunnable updateRunnable) {
    this(initialLanguages, updateRunnable, false, false);
  }

  /**
   * Create the UI.
   */
  private void createUI() {
    // Prepare grid bag constraints.
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.insets = new Insets(0, 0, 5, 0);

    // Add languages list.
    constr.fill = GridBagConstraints.BOTH;
    // The list row keeps weighty 1 and fills both ways, so it takes all extra vertical space while
    // the button row below stays at its preferred height.
    add(createLanguagesScrollPane(), constr);

    // Add languages buttons panel.
    constr.gridy++;
    constr.weighty = 0;
    constr.fill =GridBagConstraints.HORIZONTAL;
    add(createTargetLanguagesButtonsPanel(), constr);
  }

  /**
   * Create the scroll pane containing the languages list.
   * 
   * @return  The scroll pane.
   */
  private JScrollPane createLanguagesScrollPane() {
    // Get initial languages list.
    List<String> languagesNames = initialLanguages != null
        ? initialLanguages.stream()
            .map(langCode -> LanguagesManager.getInstance().getLanguageByCode(langCode))
            .filter(Objects::nonNull)
            .map(Language::getDescription)
            .collect(Collectors.toList())
        : new ArrayList<>();

    // Create languages list.
    languagesList = new LanguagesItemsList(languagesNames.toArray(new String[0]), selectAllLanguagesByDefault, useCheckboxes) {
      // Called by the list when item selection status changes; the runnable receives a freshly
      // built model each time, never the list's own model.
      @Override
      protected void updateItemsSelectionStatusChanged(boolean hasItemsSelected) {
        // Languages model was changed.
        if(updateRunnable != null) {
          // In checkbox mode the model passed on holds only the checked languages, so unchecking
          // everything sends an empty model.
          updateRunnable.update(getLanguagesListModel());
        }
      }
    };

    return new JScrollPane(languagesList);
  }

  /**
   * Create the panel containing the 'Add more languages' and 'Remove selected languages' buttons, if the languages are initially displayed as list items and not as checkboxes. Otherwise,
   * only the 'Add more languages' button is displayed.
   * 
   * @return  The panel.
   */
  private JPanel createTargetLanguagesButtonsPanel() {
    JPanel targetLanguagesButtonsPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();

    // Create 'Add language' button.
    Button addLanguageButton = new Button(
        new AbstractAction(Translator.getTranslator().getTranslation("Add_More_Languages") + "...") {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Only languages not already in the list are offered, so one dialog cannot add a
            // duplicate entry.
            AddLanguagesDialog dialog = new AddLanguagesDialog(getLanguagesNamesWithoutSelectedLanguages());
            dialog.setVisible(true);
            // A result of 1 is treated as confirmation; any other result leaves the list and the
            // runnable untouched.
            if(dialog.getResult() == 1) {
              String[] selectedLanguages = dialog.getSelectedLanguages();
              for(String languageName: selectedLanguages) {
                LanguageListItem item = new LanguageListItem(languageName);
                if(useCheckboxes) {
                  // New items follow the same default selection as the initial ones, so added
                  // checkboxes match the constructor flag.
                  item.setSelected(selectAllLanguagesByDefault);
                }
                languagesList.addLanguageItem(item);
              }
              
              // Fired once after the whole batch is added, not once per language.
              if(updateRunnable != null) {
                // Languages model was changed.
                updateRunnable.update(getLanguagesListModel());
              }
            }
          }
        });
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.fill =GridBagConstraints.NONE;
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 0;
    constr.insets = new Insets(0, 0, 0, 5);
    targetLanguagesButtonsPanel.add(addLanguageButton, constr);

    // Create 'Remove languages' button if the languages are displayed as list items. Otherwise do not create it.
    if(!useCheckboxes) {
      // Create 'Remove selected languages' button.
      constr.gridx = constr.gridx + 1;
      Button removeLanguageButton = new Button(new AbstractAction(Translator.getTranslator().getTranslation("Remove_Selected")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          removeSelectedLanguages();
        }
      });
      // Starts disabled because nothing is selected when the panel is built.
      removeLanguageButton.setEnabled(false);
      languagesList.addListSelectionListener(arg0 -> {
        //If no item is selected disable remove button.
        if(!arg0.getValueIsAdjusting()) {
          removeLanguageButton.setEnabled(languagesList.getSelectedIndex() != -1);
        }
      });

      // Install DEL pressed listener.
      UIComponentsUtil.installListenerOnDeleteKey(languagesList, this::removeSelectedLanguages);

      targetLanguagesButtonsPanel.add(removeLanguageButton, constr);
    }

    constr.weightx = 1;
    // In checkbox mode there is no remove button, so the filler lands in column 1 instead of 2.
    constr.gridx = constr.gridx + 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    // Empty filler with weightx 1 absorbs the spare width, keeping the buttons packed to the left.
    targetLanguagesButtonsPanel.add(new JPanel(), constr);

    return targetLanguagesButtonsPanel;
  }

  /**
   * Remove the selected languages from the languages list if the languages are displayed as list items and not as checkboxes. Otherwise, do nothing.
   */
  private void removeSelectedLanguages() {
    // Guard kept here as well because the DEL key listener is the second caller besides the
    // button.
    if(useCheckboxes) {
      // Do nothing because languages cannot be removed in checkbox mode.
      return;
    }

    // Get current languages model.
    int selectionStartIndex = languagesList.getSelectedIndex();
    // getSelectedIndex returns the lowest selected index, or -1 when nothing is selected.
    if(selectionStartIndex < 0) {
      // Return immediately if there are no elements to be removed.
      return;
    }
    // Selected values are captured before removal, since removing elements changes the indices.
    List<LanguageListItem> selectedItems = languagesList.getSelectedValuesList();
    DefaultListModel<LanguageListItem> model = (DefaultListModel<LanguageListItem>) languagesList.getModel();
    // Remove language/languages.
    selectedItems.forEach(model::removeElement);

    // Select an element after the selected element(s) was/were removed.
    // A languages list which used to contain 10 elements will contain 9 after the remove, the selected element index being 3
    // 'newSelectedIndex' == selectionStartIndex == 3 <= noOfLanguages
    // A languages list which used to contain 10 elements will contain 9 after the remove, the selected element index being 9
    // 'newSelectedIndex' == noOfLanguages - 1 < selectionStartIndex
    int noOfLanguages = model.size();
    // With an empty list there is nothing to select, and setSelectedIndex(-1) would be pointless.
    if(noOfLanguages > 0) {
      // Keeps the selection at the first removed position, clamped to the last element, so
      // repeated DEL presses keep removing.
      languagesList.setSelectedIndex(noOfLanguages <= selectionStartIndex ? noOfLanguages - 1 : selectionStartIndex);
    }
    if(updateRunnable != null) {
      // Languages model was changed.
      updateRunnable.update(getLanguagesListModel());
    }
  }

  /**
   * @return  An array containing the selected languages, represented by their codes.
   * 
   * @throws NoTargetLanguageException  If no language is displayed in the languages list or no checkbox is selected.
   */
  @Nonnull
  public String[] getTargetLanguages() throws NoTargetLanguageException {
    // Get languages names.
    List<String> languagesNames;
    // Checkbox mode returns only checked languages; list mode returns every displayed language
    // regardless of row selection.
    if(useCheckboxes) {
      // Get selected languages.
      languagesNames = languagesList.getSelectedLanguages();
    } else {
      // Get all languages.
      languagesNames = new ArrayList<>();
      int size = languagesList.getModel().getSize();
      for(int i = 0; i < size; i++) {
        languagesNames.add((languagesList.getModel().getElementAt(i)).getText());
      }
    }

    List<String> languagesCodes = new ArrayList<>();
    // Get languages codes.
    for(String languageName: languagesNames) {
      // Names are mapped back to codes by description; a name with no matching language is only
      // logged at debug level and skipped.
      Language language = LanguagesManager.getInstance().getLanguageByName(languageName);
      if(language != null) {
        languagesCodes.add(language.getCode());
      } else {
        LoggerUtil.debugIfEnabled(LOGGER, new Exception(languageName + " not found."));
      }
    }

    // Also thrown when names exist but none resolve to a code, not only when the list is empty.
    if(languagesCodes.isEmpty()) {
      throw new NoTargetLanguageException();
    }

    return languagesCodes.toArray(new String[0]);
  }

  /**
   * @return  An array containing the names of all the known languages that are not already present in {@link LanguagesPanel#languagesList}.
   */
  @Nonnull
  private String[] getLanguagesNamesWithoutSelectedLanguages() {
    // Get languages names.
    List<String> allLanguagesInList = new ArrayList<>();
    int size = languagesList.getModel().getSize();
    for(int i = 0; i < size; i++) {
      // Comparison is by display text, so a known language whose name equals an item's text is
      // hidden from the add dialog.
      allLanguagesInList.add(((LanguageListItem) languagesList.getModel().getElementAt(i)).getText());
    }
    return Arrays.asList(LanguagesManager.getInstance().getLanguagesNames()).stream()
            .filter(lang -> !allLanguagesInList.contains(lang)).collect(Collectors.toList())
            .toArray(new String[0]);
  }

  /**
   * Change the default languages to be displayed in the languages list.
   * 
   * @param defaultLanguages  List of languages codes to be displayed as default.
   */
  public void changeDefaultLanguages(@Nonnull List<String> defaultLanguages) {
    // Unknown codes are dropped silently, the same way as for the initial languages.
    List<String> languagesNames = defaultLanguages.stream()
        .map(langCode -> LanguagesManager.getInstance().getLanguageByCode(langCode))
        .filter(Objects::nonNull)
        .map(Language::getDescription)
        .collect(Collectors.toList());

    // The list is rebuilt later on the event thread, so callers see the old contents until then;
    // the runnable is not invoked here.
    SwingUtilities.invokeLater(() -> {
      languagesList.clearLanguages();
      languagesNames.forEach(langName -> {
        LanguageListItem item = new LanguageListItem(langName);
        if(useCheckboxes) {
          item.setSelected(selectAllLanguagesByDefault);
        }
        languagesList.addLanguageItem(item);
      });
    });
  }

  /**
   * Create a fake {@link DefaultListModel} with the languages names to be able to communicate with the client code. The method should be run every time the languages list is updated.
   * 
   * @return The languages list model.
   */
  public DefaultListModel<String> getLanguagesListModel() {
    // Create a compatibility model to maintain the code compile.
    DefaultListModel<String> compatibilityModel = new DefaultListModel<>();
    // A new model is built on every call; changes to it do not reach the panel.
    if(useCheckboxes) {
      List<String> selectedLanguages = languagesList.getSelectedLanguages();
      selectedLanguages.forEach(compatibilityModel::addElement);
    } else {
      int size = languagesList.getModel().getSize();
      for(int i = 0; i < size; i++) {
        compatibilityModel.addElement((languagesList.getModel().getElementAt(i)).getText());
      }
    }

    return compatibilityModel;
  }

  /**
   * @return  <code>true</code> if selected languages exist. <code>false</code> otherwise.
   */
  public boolean hasSelectedLanguages() {
    if(useCheckboxes) {
      return languagesList.hasCheckedItems();
    }

    // In list mode any displayed language counts as selected, even with no row highlighted.
    return languagesList.getModel().getSize() > 0;
  }
}
