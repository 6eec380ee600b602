package com.valtevik.fluenta.translation.exceptions;

/** 
 * The {@code AbstractFluentaException} class from the Translation Part of Fluenta
 */
public abstract class AbstractFluentaException extends Exception {

  /** 
   * Standard Constructor 
   */
  public AbstractFluentaException() {
    // Subclasses take their message from a translated resource key, so the message is already
    // localized when shown.
    super();
  }
  
  /** 
   * Custom Constructor
   * 
   * @param message The exception message 
   */
  public AbstractFluentaException(final String message) {
    super(message);
  }
  
}
