package com.valtevik.fluenta.translation.exceptions;

import com.valtevik.fluenta.translation.translator.Translator;

/**
 * The {@code NoNameOnProjectException} class from the Translation Part of Oxygen XML Developer
 */
public class NoNameOnProjectException extends AbstractFluentaException {

  /**
   * Standard Constructor.
   */
  public NoNameOnProjectException() {
    // The message is looked up by translation key when the exception is constructed.
    super(Translator.getTranslator().getTranslation("No_Project_Name_Exception_Message"));
  }
  
}
