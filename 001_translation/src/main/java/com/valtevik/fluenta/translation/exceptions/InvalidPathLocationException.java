package com.valtevik.fluenta.translation.exceptions;

import com.valtevik.fluenta.translation.translator.Translator;

/**
 * The {@code InvalidPathLocationException} class from the Translation Part of Oxygen XML Developer
 */
public class InvalidPathLocationException extends AbstractFluentaException {

  /**
   * Standard Constructor.
   */
  public InvalidPathLocationException() {
    // The message is looked up by translation key when the exception is constructed.
    super(Translator.getTranslator().getTranslation("Invalid_Path_Location_Message"));
  }
  
}
