package com.valtevik.fluenta.translation.exceptions;

import com.valtevik.fluenta.translation.translator.Translator;

/**
 * The {@code NoTargetLanguageException} class from the Translation Part of Oxygen XML Developer
 */
public class NoTargetLanguageException extends AbstractFluentaException {

  /**
   * Standard Constructor.
   */
  public NoTargetLanguageException() {
    // The message is looked up by translation key when the exception is constructed.
    super(Translator.getTranslator().getTranslation("No_Target_Language_Exception_Message"));
  }
  
}
