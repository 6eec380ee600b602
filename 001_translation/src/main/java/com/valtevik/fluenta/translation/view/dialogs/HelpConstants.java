package com.valtevik.fluenta.translation.view.dialogs;

/**
 * Utility class that holds help constants.
 *
 */
public class HelpConstants {

  /**
   * The UG topic URL.
   */
  public static final String UG_TOPIC_URL = "https://docs.example/doc/ug-addons/topics/fluenta-dita-translation-add-on.html";
 
 
  /**
   * Private constructor.
   */
  private HelpConstants() {
    // Throwing here also stops instantiation through reflection, keeping this class a holder of
    // constants only.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
}
