package com.valtevik.fluenta.translation.view.icons;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the plug-in's icons.
 */
public class Icons {

  private Icons() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param path a class path location such as "/images/Info32.png"
   * @return the icon, or null when there is none at that location
   */
  public static Icon getIcon(String path) {
    // A leading "/" resolves from the class path root; without it, relative to this class's
    // package.
    URL url = Icons.class.getResource(path);
    // A missing resource gives null, not an empty icon.
    return url == null ? null : new ImageIcon(url);
  }
}
