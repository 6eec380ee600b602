package com.valtevik.fluenta.translation.view.dialogs.tmx;

import com.velnelin.fluenta.models.Memory;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.TextFormatUtil;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Used for both date and strings columns (Creation and Update date).
 * In addition, it fills the tooltip of the cell from {@link #computeMemoryTooltipText(int)}.
 */
public class MemoryCellRender extends DefaultTableCellRenderer {

  /**
   * The supplier used to get the existing translation memories.
   */
  private final Supplier<List<Memory>> memoriesSupplier;
  
  /**
   * Constructor that takes as parameter the supplier from which the existing 
   * translation memories will be fetched.
   * 
   * @param memoriesSupplier The supplier used to get the existing translation 
   *                         memories.
   */
  public MemoryCellRender(@Nonnull Supplier<List<Memory>> memoriesSupplier) {
    this.memoriesSupplier = memoriesSupplier;
  }
  
  private static final Border PADDING = BorderFactory.createEmptyBorder(0, 3, 0, 3);
  /**
   * SimpleDateFormat is not thread safe; each renderer owns its instance and uses it only on the
   * painting thread.
   */
  private final DateFormat formatter = new SimpleDateFormat("d MMM yyyy");

  private static final Translator TRANSLATOR = Translator.getTranslator();
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {
    JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // The padding is wrapped around the border set by the superclass, so focus and selection
    // borders are kept.
    component.setBorder(BorderFactory.createCompoundBorder(getBorder(), PADDING));
    
    if (value instanceof Date ) {
      Date date = (Date) value;
      component.setText(formatter.format(date));
    } else if (value instanceof String) {
      component.setText((String) value);
    }

    component.setToolTipText(computeMemoryTooltipText(row));
    
    return component;
  }
  
  /**
   * The row index is used directly as an index into the supplied memories, so rows must stay in
   * the same order as that list; a row beyond its end gets a null tooltip, which hides the
   * tooltip.
   */
  private String computeMemoryTooltipText(int id) {
    List<Memory> memories = memoriesSupplier.get();
    // Equivalent to id < size; with an empty list the tooltip stays null.
    return memories.size() - 1 >= id ? computeMemoryTooltipText(memories.get(id)) : null;
  }

  /**
   * @return the tooltip text of the memory, in HTML
   */
  public static String computeMemoryTooltipText(Memory memory) {
    // static callers have no renderer, so the method keeps a formatter of its own
    DateFormat formatter = new SimpleDateFormat("d MMM yyyy");
    StringBuilder tooltipText = new StringBuilder();

    tooltipText
      .append(TRANSLATOR.getTranslation("Name"))
      .append(':')
      .append(' ')
      .append(memory.getName());

    // A description that is null, empty or only whitespace is left out of the tooltip entirely.
    String memoryDescription = memory.getDescription();
    if (memoryDescription != null && !"".equals(memoryDescription.trim())) {
      tooltipText
        .append("<br>")
        .append(TRANSLATOR.getTranslation("Description"))
        .append(':')
        .append(' ')
        .append(memory.getDescription());
    }

    tooltipText
      .append("<br>")
      .append(TRANSLATOR.getTranslation("Creation_Date"))
      .append(':')
      .append(' ')
      .append(formatter.format(memory.getCreationDate()));

    // The last update line is optional, while the creation date is always formatted and so must
    // not be null.
    Date memoryLastUpdate = memory.getLastUpdate();
    if (memoryLastUpdate != null) {
      tooltipText
        .append("<br>")
        .append(TRANSLATOR.getTranslation("Last_Update"))
        .append(':')
        .append(' ')
        .append(formatter.format(memoryLastUpdate));
    }

    // Lines are joined with "<br>" and then converted to HTML so Swing shows the tooltip on
    // several lines.
    return TextFormatUtil.toHTML(tooltipText.toString());
  }
}
