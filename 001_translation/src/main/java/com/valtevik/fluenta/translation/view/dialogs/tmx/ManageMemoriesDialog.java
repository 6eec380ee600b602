/*
 * A modal dialog that lists translation memories in a table and lets the user create, edit and
 * delete them, import a TMX file into one and export one to TMX. buildUI hides OK and relabels
 * Cancel as Close, then places the table above a row of buttons backed by five AbstractAction
 * fields. The popup menu, the Delete key, double-click and Enter reuse those same actions. Each
 * action except Create reads the single selected row, gets its Memory from MemoriesTableModel,
 * calls APIAccess to change the stored data and then updates the model. Failures go to
 * ExceptionHandler. The table has to exist before the buttons panel is built, because the panel's
 * listeners attach to it.
 */
package com.valtevik.fluenta.translation.view.dialogs.tmx;

import com.velnelin.fluenta.models.Memory;
import com.velnelin.languages.Language;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.cache.CacheManager;
import com.valtevik.fluenta.translation.exceptions.ExceptionHandler;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.FluentaOperationScheduler;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.TextFormatUtil;
import com.valtevik.fluenta.translation.view.UIComponentsUtil;
import com.valtevik.fluenta.translation.view.UIConstants;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.Button;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

@SuppressWarnings("serial")
public class ManageMemoriesDialog extends OKCancelDialog {

  /**
   * Translator access.
   */
  private static final Translator TRANSLATOR = Translator.getTranslator();

  /**
   * Dialog width.
   */
  private static final int DIALOG_WIDTH = 600;

  /**
   * Dialog height.
   */
  private static final int DIALOG_HEIGHT = 300;

  /**
   * Signals no selection in the memories table.
   */
  private static final int NO_SELECTION = -1;

  /**
   * Memories table.
   */
  private JTable memoriesTable;

  /**
   * Memories model.
   */
  private MemoriesTableModel memoriesModel;

  /**
   * Create memory action.
   */
  private AbstractAction createAction;
  
  /**
   * Delete memory action.
   */
  private AbstractAction deleteAction;
  
  /**
   * Edit memory action.
   */
  private AbstractAction editAction;
  
  /**
   * Import a TMX file into the memory.
   */
  private AbstractAction importTmxAction;
  
  /**
   * Export the memory to a TMX file.
   */
  private AbstractAction exportTmxAction;


  /**
   * Constructor.
   * 
   * @param memories Initial memories.
   */
  public ManageMemoriesDialog(@Nonnull List<Memory> memories) throws IOException {
    // The parent frame comes from the plugin workspace, and true makes the dialog modal.
    super(
        (JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), 
        TRANSLATOR.getTranslation("Translation_Memories"),
        true);

    buildUI(memories);
  }

  /**
   * Build-up the UI.
   * @throws IOException 
   */
  private void buildUI(List<Memory> memories) throws IOException {
    // Only Close is shown, because each action applies its change as soon as it runs and nothing
    // is left to confirm at the end.
    getOkButton().setVisible(false);
    setCancelButtonText(TRANSLATOR.getTranslation("Close"));
    JPanel contentPanel = new JPanel(new GridBagLayout());
    
    addComponents(contentPanel, memories);
    
    getContentPane().add(contentPanel);
    
    setResizable(true);
    setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
    
    pack();
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

  }

  /**
   * Add components.
   * 
   * @param contentPanel Parent.
   * @param memories Initial memories
   * @throws IOException 
   */
  private void addComponents(JPanel contentPanel, List<Memory> memories) throws IOException {
    GridBagConstraints gbc = new GridBagConstraints();
    // The table comes first: it creates memoriesTable, which createButtonsPanel then reads, so
    // swapping these calls would leave the listeners without a table.
    addMemoriesTable(gbc, contentPanel, memories);
    addButtonsPanel(gbc, contentPanel);
  }

  /**
   * Add buttons panel.
   * 
   * @param gbc Grid bag constraints.
   * @param contentPanel Parent.
   */
  private void addButtonsPanel(GridBagConstraints gbc, JPanel contentPanel) {
    gbc.gridx = 0; 
    // gridy goes from the table's row 0 to row 1, and the gridwidth of 2 left over from the table
    // spans the buttons panel across.
    gbc.gridy ++;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = UIConstants.getEmptyInsets();
    contentPanel.add(createButtonsPanel(), gbc);
  }


  /**
   * Create buttons panel.
   * 
   * @return Created panel.
   */
  private JPanel createButtonsPanel() {
    JPanel contentPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    // The actions must exist before the buttons, the key listeners and the popup menu below refer
    // to them.
    initActions();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 3, 0, 5);
    // Create is never disabled, since it needs no selected memory.
    JButton createButton = new Button(createAction);
    createButton.setToolTipText(TRANSLATOR.getTranslation("Create_TM_Tooltip"));
    contentPanel.add(createButton, gbc);

    gbc.gridx ++;
    gbc.insets = new Insets(0, 0, 0, 5);
    JButton editButton = new Button(editAction);
    editButton.setToolTipText(TRANSLATOR.getTranslation("Edit_TM_Tooltip"));
    contentPanel.add(editButton, gbc);
    
    
    gbc.gridx ++;
    JButton deleteButton = new Button(deleteAction);
    deleteButton.setToolTipText(TRANSLATOR.getTranslation("Delete_TM_Tooltip"));
    contentPanel.add(deleteButton, gbc);
    
    gbc.gridx ++;
    JButton importTmxButton = new Button(importTmxAction);
    importTmxButton.setToolTipText(TRANSLATOR.getTranslation("Import_TMX_Tooltip"));
    contentPanel.add(importTmxButton, gbc);
    
    gbc.gridx ++;
    JButton exportTmxButton = new Button(exportTmxAction);
    exportTmxButton.setToolTipText(TRANSLATOR.getTranslation("Export_TMX_Tooltip"));
    contentPanel.add(exportTmxButton, gbc);
    
    // The filler panel takes all the horizontal weight, which pushes the five buttons to the left
    // edge.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridx ++;
    JPanel dummyPanel = new JPanel();
    contentPanel.add(dummyPanel, gbc);

    // Sets the four selection-based buttons from the table's selection; Create is left out because
    // it works without one.
    Runnable updateButtonsStatusRunnable = () -> {
      boolean tableHasSelection = memoriesTable.getSelectedRowCount() > 0;
      deleteButton.setEnabled(tableHasSelection);
      editButton.setEnabled(tableHasSelection);
      importTmxButton.setEnabled(tableHasSelection);
      exportTmxButton.setEnabled(tableHasSelection);
    };

    memoriesTable.getSelectionModel().addListSelectionListener(e -> {
        // Skips the intermediate events sent while a selection change is still in progress.
        if (!e.getValueIsAdjusting()) {
          updateButtonsStatusRunnable.run();
        }
    });
    // Runs once now so the buttons match the row preselected in initMemoriesTable.
    updateButtonsStatusRunnable.run();
    UIComponentsUtil.installListenerOnDeleteKey(memoriesTable, () -> {
      // The actions never read their event, so null is passed; the button refresh follows because
      // a deletion changes the selection.
      deleteAction.actionPerformed(null);
      updateButtonsStatusRunnable.run();
    });
    // Double-click and Enter both open the edit dialog for the selected row.
    UIComponentsUtil.installListenerOnDoubleClick(memoriesTable, () -> editAction.actionPerformed(null));
    UIComponentsUtil.installListenerOnEnterKey(memoriesTable, () -> editAction.actionPerformed(null));
    addContextualActions();

    return contentPanel;
  }

  /**
   * Add contextual actions
   */
  private void addContextualActions() {
    JPopupMenu contextualActions = new JPopupMenu();
    // The popup reuses the button actions but has no Create entry; each of these actions does
    // nothing when no row is selected.
    contextualActions.add(editAction);
    contextualActions.add(deleteAction);
    contextualActions.addSeparator();
    contextualActions.add(importTmxAction);
    contextualActions.add(exportTmxAction);
    UIComponentsUtil.addPopupMenu(memoriesTable, contextualActions);
  }

  /**
   * Add memories table.
   * 
   * @param gbc Grid bag constraints.
   * @param contentPanel Parent.
   * @param memories Initial memories.
   * @throws IOException 
   */
  private void addMemoriesTable(GridBagConstraints gbc, JPanel contentPanel, List<Memory> memories) throws IOException {
    // gridwidth 2 and both weights at 1.0 let the table fill the dialog and take up any resizing.
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(5, 3, 5, 3);
    
    initMemoriesTable(memories);
    
    JScrollPane memoriesSP = new JScrollPane(memoriesTable);
    // A zero preferred, minimum and maximum size keeps the table's own size out of pack, so the
    // GridBag fill and the 600 by 300 dialog minimum decide the table's area.
    Dimension emptyDimension = new Dimension(0, 0);
    memoriesSP.setMinimumSize(emptyDimension);
    memoriesSP.setMaximumSize(emptyDimension);
    memoriesSP.setPreferredSize(emptyDimension);
    
    contentPanel.add(memoriesSP, gbc);
  }

  /**
   * Initialize memones table
   * @param memories
   * @throws IOException 
   */
  private void initMemoriesTable(List<Memory> memories) throws IOException {
    this.memoriesModel = new MemoriesTableModel(memories);
    this.memoriesTable = OxygenUIComponentsFactory.createTable(memoriesModel);
    this.memoriesTable.setFillsViewportHeight(true);
    // Single selection means each action works on exactly one row, found through getSelectedRow.
    this.memoriesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.memoriesTable.getTableHeader().setReorderingAllowed(false);
    this.memoriesTable.getTableHeader().setVisible(true);
    
    
    TableColumnModel columnModel = this.memoriesTable.getColumnModel();
    // One renderer serves all three columns and gets the memory list through a supplier that asks
    // the model on each call.
    DefaultTableCellRenderer render = new MemoryCellRender(() -> this.memoriesModel.getMemories());
    columnModel.getColumn(1).setCellRenderer(render);
    columnModel.getColumn(2).setCellRenderer(render);
    columnModel.getColumn(0).setCellRenderer(render);

    // Preselects the first row when there are memories, so the row-based buttons start enabled.
    if (memoriesModel.getRowCount() > 0) {
      this.memoriesTable.setRowSelectionInterval(0, 0);
    }
  }

  /**
   * Init all actions.
   */
  private void initActions() {
    this.deleteAction = createDeleteAction();
    this.editAction = createEditAction();
    this.createAction = createAddMemoryAction();
    this.exportTmxAction = createExportTMXAction();
    this.importTmxAction = createImportTMXAction();
  }

  /**
   * Export tmx action.
   * @return the export  action.
   */
  private AbstractAction createExportTMXAction() {
    return new AbstractAction(TRANSLATOR.getTranslation("Export_Tmx") + "...") {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        int selection = memoriesTable.getSelectedRow();
        // When no row is selected the action does nothing.
        if (selection != NO_SELECTION) {
          Memory memory = memoriesModel.getMemoryAt(selection);
          try {
            String tmxExt[] = new String[] {"tmx"};
            // The true argument asks for a file to save, limited to the tmx extension; a null
            // result means the user cancelled.
            File tmxFile = PluginWorkspaceProvider.getPluginWorkspace()
                .chooseFile(TRANSLATOR.getTranslation("Export_Tmx"), tmxExt, "", true);
            if(tmxFile != null) {
              // Export runs inline on the calling thread, so the success message appears only
              // after APIAccess returns.
              APIAccess.exportTMX(memory, tmxFile.getAbsolutePath());
              PluginWorkspaceProvider.getPluginWorkspace()
              .showInformationMessage(TextFormatUtil.formatText("Export_Tmx_Success",
                  memory.getName(),
                  tmxFile.getAbsolutePath()));
            }
          } catch (Exception ex) {
            // Any failure, from the chooser or the export, goes to ExceptionHandler.
            ExceptionHandler.getInstance().handle(ex);
          }
        }
      }
    };
  }
  
  /**
   * A Import TMX action.
   * @return Import TMX action.
   */
  private AbstractAction createImportTMXAction() {
    return new AbstractAction(TRANSLATOR.getTranslation("Import_Tmx") + "...") {

      @Override
      public void actionPerformed(ActionEvent e) {
        int selection = memoriesTable.getSelectedRow();
        if (selection != NO_SELECTION) {
          Memory memory = memoriesModel.getMemoryAt(selection);
          
          String tmxExt[] = new String[] {"tmx"};
          // The false argument asks for an existing file to open.
          File tmxFile = PluginWorkspaceProvider.getPluginWorkspace().chooseFile(TRANSLATOR.getTranslation("Import_Tmx"), tmxExt, "", false);
          if (tmxFile != null) {
            // Unlike export, the import is handed to FluentaOperationScheduler; the memory and
            // file are captured first, and the task itself shows the success message or passes on
            // the error.
            FluentaOperationScheduler.getInstance().execute(() -> {
              try {
                APIAccess.importTMX(memory, tmxFile.getAbsolutePath());
                // The message takes the file path first and the memory name second, the reverse of
                // the export message's order.
                PluginWorkspaceProvider.getPluginWorkspace()
                .showInformationMessage(TextFormatUtil.formatText("Import_Tmx_Success",
                    tmxFile.getAbsolutePath(),
                    memory.getName()));
              } catch (Exception ex) {
                ExceptionHandler.getInstance().handle(ex);
              }
            });
          }
        }
        
      }
    };
  }

  /**
   * An edit action.
   * 
   * @return Edit memory action.
   */
  private AbstractAction createEditAction() {
    return new AbstractAction(TRANSLATOR.getTranslation("Edit")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        int selection = memoriesTable.getSelectedRow();
        if (selection != NO_SELECTION) {
          Memory memory = memoriesModel.getMemoryAt(selection);
          try {
            // The language is passed as its description so it can match the combo's entries.
            AddEditMemoryDialog editDialog = new AddEditMemoryDialog(
                true, 
                memory.getName(),
                memory.getSrcLanguage().getDescription(),
                memory.getDescription()
                );
            // Blocks until the dialog closes, because AddEditMemoryDialog is modal.
            editDialog.setVisible(true);
            if (editDialog.getResult() == AddEditMemoryDialog.RESULT_OK) {
              memory.setName(editDialog.getMemoryName());
              // Name and description are set on the existing object first, so the rebuilt Memory
              // below copies them.
              memory.setDescription(editDialog.getMemoryDescription());
              // The source language chosen in the dialog replaces the memory's.
              Language language = LanguagesManager.getInstance().getLanguageByName(editDialog.getMemorySourceLanguage());
              // If getLanguageByName returns null, the existing object, with its old source
              // language, is what gets saved.
              if (language != null) {
                // The rebuilt Memory keeps the id, creation date and last update and takes the
                // chosen language.
                memory = new Memory(memory.getId(), memory.getName(), memory.getDescription(),
                    memory.getCreationDate(), memory.getLastUpdate(), language);
              }
              // The stored data is updated before the model; if updateMemory throws, the model
              // update is skipped and the error is handled below.
              APIAccess.updateMemory(memory);
              memoriesModel.updateMemory(selection, memory);
            };
          } catch (Exception ex) {
            ExceptionHandler.getInstance().handle(ex);
          }
        }
      }
    };
  }

  /**
   * Add memory action.
   * @return Add memory action.
   */
  private AbstractAction createAddMemoryAction() {
    return new AbstractAction(TRANSLATOR.getTranslation("Create") + "...") {

      /**
       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
       */
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // The no-argument form opens add mode with English preselected.
          AddEditMemoryDialog createDialog = new AddEditMemoryDialog(); 
          createDialog.setVisible(true);
          if (createDialog.getResult() == AddEditMemoryDialog.RESULT_OK) {
            // The memory returned by APIAccess, not anything built in this dialog, is what gets
            // inserted into the model.
            Memory memory = APIAccess.createMemory(
                createDialog.getMemoryName(), 
                createDialog.getMemoryDescription(),
                createDialog.getMemorySourceLanguage()
                );
            memoriesModel.insertMemory(memory);
            // When the new memory is the only row, selecting it enables the row-based buttons.
            if (memoriesTable.getRowCount() == 1) {
              memoriesTable.setRowSelectionInterval(0, 0);
            }
          }
        } catch (IOException ex) {
          ExceptionHandler.getInstance().handle(ex);
        }

      }
    };
  }

  /**
   * A delete action.
   * @return Delete memory action.
   */
  private AbstractAction createDeleteAction() {
    return new AbstractAction(TRANSLATOR.getTranslation("Delete") + "...") {
      @Override
      public void actionPerformed(ActionEvent e) {
        int selection = memoriesTable.getSelectedRow();
        if (selection != NO_SELECTION) {
          Memory memory = memoriesModel.getMemoryAt(selection);
          // Deletion goes ahead only when the confirmation's result equals RESULT_OK; the message
          // shows a shortened form of the name.
          boolean deleteMemory = MessagePresenterProvider.getBuilder(
              TRANSLATOR.getTranslation("Delete_Memory"), DialogType.WARNING)
              .setMessage(MessageFormat.format(TRANSLATOR.getTranslation("Delete_Memory_Confirmation_Message"), 
                  TextFormatUtil.shortenText(memory.getName(), 50, 0, "")))
              .setOkButtonName(TRANSLATOR.getTranslation("Delete"))
              .buildAndShow()
              .getResult() == AddEditMemoryDialog.RESULT_OK;
          if (deleteMemory) {
            try {
              long memoryId = memory.getId();
              // If any file is using the memory the action is stopped.
              CacheManager.getInstance().checkIfMemoryIsUsed(memoryId);
              // The memory is removed from storage before it is removed from the model, so the row
              // stays if either call throws.
              APIAccess.removeMemory(memoryId);
              memoriesModel.removeMemory(selection);
              // The row count passed here is the count after removal, which
              // selectTableRowAfterDeletion uses to choose the next row.
              selectTableRowAfterDeletion(memoriesTable, selection, memoriesModel.getRowCount());
            } catch (Exception ex) {
              ExceptionHandler.getInstance().handle(ex);
            }
            
          }
        }
      }
    };
  }


  /**
   * Select the memory from table after deletion.
   * 
   * @param table The memories table.
   * @param selectedRow The initial selected row index.
   * @param noOfRows The number of rows.
   */
  private static void selectTableRowAfterDeletion(JTable table, int selectedRow, int noOfRows) {
    // Example: with 3 rows, deleting row 2 leaves 2, so selectedRow equals noOfRows and row 1
    // becomes selected; deleting row 0 keeps index 0, which is now the next memory; with no rows
    // left, nothing is selected.
    if (noOfRows > 0) {
      if (selectedRow == noOfRows) {
        table.setRowSelectionInterval(noOfRows - 1, noOfRows - 1);
      } else {
        table.setRowSelectionInterval(selectedRow, selectedRow);
      }
    }
  }
  
  /**
   * @return The help page ID.
   */
  public String getHelpPageID() {
    return "https://docs.example/doc/ug-addons/topics/fluenta-dita-translation-add-on.html#fluenta-dita-translation-add-on__section_ygy_11x_bvd";
  }
  
}
