package com.valtevik.fluenta.translation.editorvars;

import javax.annotation.Nonnull;

/** 
 * The {@code IEditorVariableListener} interface from the Translation Part of Oxygen XML Developer
 */
public interface IEditorVariableListener {

  /**
   * Called when the value of an editor variable changed.
   */
  public void valueChanged(@Nonnull final EditorVariableName variableName, final String oldValue, final String newValue);

}
