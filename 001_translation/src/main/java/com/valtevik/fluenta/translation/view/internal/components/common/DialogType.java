package com.valtevik.fluenta.translation.view.internal.components.common;

/**
 * Enum that represents the message dialog types and the associated icons paths.
 */
public enum DialogType {
  /**
   * Icon paths are classpath resource paths, hence the leading slash.
   */
  ERROR("/images/Error32.png"),
  WARNING("/images/Warning32.png"),
  QUESTION("/images/Help32.png"),
  INFO("/images/Info32.png");

  private final String iconPath;

  /**
   * Create the message dialog type.
   * 
   * @param iconPath  Path to the associated icon.
   */
  DialogType(String iconPath) {
    this.iconPath = iconPath;
  }

  public String getIconPath() {
    return iconPath;
  }
}
