/*
 * Table model behind the Manage Memories dialog. It keeps its own list of memories, one row each.
 * The update, insert and remove methods change that list and fire the matching row event, so the
 * table redraws only the rows affected.
 */
package com.valtevik.fluenta.translation.view.dialogs.tmx;

import com.velnelin.fluenta.models.Memory;
import com.valtevik.fluenta.translation.translator.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The memories shown by the Manage Memories dialog, one a row in the order of the list: name,
 * creation date and last update.
 */
public class MemoriesTableModel extends AbstractTableModel {

  /**
   * The column keys are translated in getColumnName. Column 0 holds a String and the others hold a
   * Date, which matches getColumnClass and getValueAt.
   */
  private static final String[] COLUMNS = { "Name", "Creation_Date", "Last_Update" };

  private final List<Memory> memories;

  public MemoriesTableModel(List<Memory> memories) {
    // The list is copied, so later changes to the caller's list do not reach the model, and
    // changes made here do not reach the caller's list.
    this.memories = new ArrayList<>(memories);
  }

  /**
   * This is the model's own list; changing it directly fires no table events.
   */
  public List<Memory> getMemories() {
    return memories;
  }

  public Memory getMemoryAt(int row) {
    return memories.get(row);
  }

  public void updateMemory(int row, Memory memory) {
    memories.set(row, memory);
    fireTableRowsUpdated(row, row);
  }

  public void insertMemory(Memory memory) {
    memories.add(memory);
    // The new row is the last one: with three memories, the insert fires for row index 3.
    fireTableRowsInserted(memories.size() - 1, memories.size() - 1);
  }

  public void removeMemory(int row) {
    memories.remove(row);
    fireTableRowsDeleted(row, row);
  }

  @Override
  public int getRowCount() {
    return memories.size();
  }

  @Override
  public int getColumnCount() {
    return COLUMNS.length;
  }

  @Override
  public String getColumnName(int column) {
    return Translator.getTranslator().getTranslation(COLUMNS[column]);
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return column == 0 ? String.class : Date.class;
  }

  @Override
  public Object getValueAt(int row, int column) {
    Memory memory = memories.get(row);
    // Column 2, and any index above it, returns the last update.
    return column == 0 ? memory.getName() : column == 1 ? memory.getCreationDate() : memory.getLastUpdate();
  }
}
