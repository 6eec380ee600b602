package com.valtevik.fluenta.translation.view.internal;

import com.valtevik.fluenta.translation.util.LoggerUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * A list of checkable language items where clicking or pressing space toggles an item's check
 * state, separately from the list selection.
 */
public class LanguagesItemsList extends JList<LanguageListItem> {

  /**
   * Static logger.
   */
  private static final Logger LOGGER = LoggerUtil.createLogger(LanguagesItemsList.class);
  
  /**
   * List with all supported languages.
   */
  private final List<LanguageListItem> allLanguages = new ArrayList<>();
  
  /**
   * List model holding languages items. 
   */
  private final DefaultListModel<LanguageListItem> languagesListModel;

  /**
   * True when the items are check boxes; otherwise they are plain names that clicks do not check.
   */
  private final boolean useCheckboxes;
	
	/**
 * Constructor.
 * @param languagesNames The names of languages available to be displayed in the list.
 * @param selectAllByDefault True to check every item at first.
 * @param useCheckboxes True to show the items as check boxes.
 */
public LanguagesItemsList(@Nonnull final String[] languagesNames, boolean selectAllByDefault, boolean useCheckboxes){
    this.useCheckboxes = useCheckboxes;
    // JList's constructor calls getModel() before this field is set, and the override below
    // returns the field, so the check here sees null and a new model is created.
    this.languagesListModel = this.getModel() instanceof DefaultListModel 
        ? (DefaultListModel<LanguageListItem>) this.getModel() 
        : new DefaultListModel<>();
    for(String languageName : languagesNames) {
        final LanguageListItem languageListItem = new LanguageListItem(languageName);
        languageListItem.setSelected(selectAllByDefault);
        this.languagesListModel.addElement(languageListItem);
        // All items are kept apart from the model so that filtering can remove items from the
        // model without losing their checked state.
        this.allLanguages.add(languageListItem);
    }

    this.setModel(this.languagesListModel);
    this.setCellRenderer(new LanguagesListRenderer());

    // Add listeners...
    this.addListeners();
}

	/**
	 * Add listeners to the list.
	 */
	private void addListeners() {
	    this.addKeyListener(new KeyAdapter() {
          @Override
          public void keyReleased(KeyEvent e) {
            // Space toggles the item at the current list selection; with nothing selected nothing
            // happens.
            if (e.getKeyChar() == ' ') {
              final int index = LanguagesItemsList.this.getSelectedIndex();
              if (index != -1) {
                LanguagesItemsList.this.toggleItemSelection(index);
              }
            }
          }
        });
	    
		this.addMouseListener(new MouseAdapter() {
		  /**
           * {@inheritDoc}
           */
          @Override
          public void mouseReleased(MouseEvent event) {
            this.updateListStatus(event);
          }
		    /**
			 * Called after a mouse click.
			 * Updates the list status (toggles the selection of an item).
			 * 
			 * @param event Initial event.
			 */
			private void updateListStatus(MouseEvent event) {
				// locationToIndex returns the nearest item even for clicks below the last one, and
				// -1 only for an empty list.
				int index = LanguagesItemsList.this.locationToIndex(event.getPoint());
				if(index != -1) {
					LanguagesItemsList.this.toggleItemSelection(index);
				}
			}
		});
	}

	/**
	 * Called each time an item of the list is checked or unchecked.
	 * 
	 * @param hasItemsSelected <code>true</code> if the list has at least an item 
	 * selected, <code>false</code> otherwise.
	 */
	protected void updateItemsSelectionStatusChanged(boolean hasItemsSelected) {
	  // To be overridden
	}

	/**
	 * Checks whether or not the list has any selections made (at least one item must be checked).
	 * 
	 * @return <code>true</code> if the list has at least an item checked, <code>false</code> otherwise.
	 */
	public boolean hasCheckedItems() {
        // Only items in the current, possibly filtered, model are counted, whereas
        // getSelectedLanguages reads every language.
        return this.hasCheckedItems(this.getModel());
	}
	
	/**
	 * Get selected languages names.
	 * 
	 * @return The selected languages names. If no languages are selected,
	 * an empty list is returned.
	 */
	@Nonnull
	public List<String> getSelectedLanguages(){
      return this.allLanguages
            .stream()
            .filter(AbstractButton::isSelected)
            .map(AbstractButton::getText)
            .collect(Collectors.toList());
	}
	
	/**
	 * Toggle the selection of an item.
	 * 
	 * @param index Index of selected element.
	 */
	private void toggleItemSelection(final int index) {
      if (!useCheckboxes) {
        return;
      }
      // Always true here, since getModel() returns the DefaultListModel created in the
      // constructor.
      if (this.getModel() instanceof DefaultListModel) {
        @SuppressWarnings("unchecked")
        final DefaultListModel<LanguageListItem> languagesListModel = (DefaultListModel<LanguageListItem>) this.getModel();
        final LanguageListItem langElem = languagesListModel.getElementAt(index);
        
        // Deselection later... Otherwise, the checkbox is displayed off when clicking the item...
        SwingUtilities.invokeLater(() -> {
            // The toggle is deferred so the item is not shown unchecked during the click.
            langElem.toggleSelection();
            // Setting the same element again fires a change event so the list repaints the
            // checkbox.
            languagesListModel.setElementAt(langElem, index);

            // Every toggle is reported, with whether any item is still checked, so that listeners
            // that compare the checked languages see each change.
            LanguagesItemsList.this.updateItemsSelectionStatusChanged(
                !LanguagesItemsList.this.getSelectedLanguages().isEmpty());
        });
      } else {
          final Exception ex = new Exception("The list model should be an instance of DefaultListModel");
          LOGGER.error(ex.getMessage(), ex);
      }
	}
	
	/**
	 * Check if the given list model contains any selected items.
	 * 
	 * @param listModel List model to be checked.
	 * 
	 * @return <code>true</code> if the list has at least an item checked, <code>false</code> otherwise.
	 */
	private boolean hasCheckedItems(final ListModel<LanguageListItem> listModel) {
	  final int size = listModel.getSize();
	  boolean hasSelection = false;
	  for(int i=0; i<size; i++) {
	    if(listModel.getElementAt(i).isSelected()) {
	      hasSelection = true;
	      break;
	    }
	  }
	  
	  return hasSelection;
	}

	/**
   * Apply a filter to the list (via search).
   * @param text Input text.
   */
  public void applyFilter(final String text) {
    // Matching is a case-insensitive prefix test on the item text, with surrounding blanks
    // ignored.
    final String preprocessedText = text != null ? 
          text.trim()
          .toUpperCase() 
          : text;
    final List<LanguageListItem> filteredLanguages = text != null && !text.isBlank() 
          ? this.allLanguages.stream()
            .filter(lang -> lang.getText() != null 
              && lang.getText().toUpperCase().startsWith(preprocessedText))
            .collect(Collectors.toList()) 
          : this.allLanguages;
    // The model is rebuilt later on the event thread; a null or blank text restores every language
    // in the original order.
    SwingUtilities.invokeLater(() -> {
	  languagesListModel.clear();
      filteredLanguages.stream().forEach(languagesListModel::addElement);
	});
  }
  

  /**
   * {@inheritDoc}
   */
  @Override
  public ListModel<LanguageListItem> getModel() {
	  // Returns the field, which is null while the superclass constructor is still running.
	  return this.languagesListModel;
  }

  public boolean usesCheckboxes() {
    return useCheckboxes;
  }

  /**
   * Adds the item at the end of the list.
   */
  public void addLanguageItem(LanguageListItem item) {
    allLanguages.add(item);
    languagesListModel.addElement(item);
  }

  /**
   * Removes every item.
   */
  public void clearLanguages() {
    allLanguages.clear();
    languagesListModel.clear();
  }
}
