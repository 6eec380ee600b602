package com.valtevik.fluenta.translation.view.internal.components.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that represents a message dialog list item.
 */
public class Item {
  /**
   * Represents the item's value.
   */
  private final String value;
  /**
   * Represents the item's tooltip text. Can be <code>null</code>.
   */
  private final String tooltipText;

  /**
   * Create a new list item.
   * 
   * @param value         The item's value.
   * @param tooltipText   The item's tooltip text. Can be <code>null</code>.
   */
  public Item(@Nonnull String value, @Nullable String tooltipText) {
    this.value = value;
    this.tooltipText = tooltipText;
  }

  public String getValue() {
    return value;
  }

  public String getTooltipText() {
    return tooltipText;
  }

  @Override
  public String toString() {
    // The value doubles as the text shown by list renderers that fall back to toString.
    return value;
  }
}
