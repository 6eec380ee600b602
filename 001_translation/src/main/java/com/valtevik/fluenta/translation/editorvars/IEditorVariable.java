package com.valtevik.fluenta.translation.editorvars;

/** 
 * The {@code IEditorVariable} interface from the Translation Part of Oxygen XML Developer
 */
public interface IEditorVariable {

  /**
   * Returns the editor variable name.
   *
   * @return The editor variable name.
   */
  public String getName();
  
  /**
   * Resolves the editor variable and return the value.
   * 
   * @return The editor variable value.
   */
  public String resolve();
  
}
