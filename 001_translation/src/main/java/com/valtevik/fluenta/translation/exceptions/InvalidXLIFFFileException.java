package com.valtevik.fluenta.translation.exceptions;

import com.valtevik.fluenta.translation.translator.Translator;

/**
 * The {@code InvalidXLIFFFileException} class from the Translation Part of Oxygen XML Developer
 */
public class InvalidXLIFFFileException extends AbstractFluentaException {

  /**
   * Standard Constructor.
   */
  public InvalidXLIFFFileException() {
    // The message is looked up by translation key when the exception is constructed.
    super(Translator.getTranslator().getTranslation("Invalid_XLIFF_File_Exception_Message"));
  }
  
}
