package com.valtevik.fluenta.translation.editorvars;

/** 
 * The {@code EditorVariableName} class from the Translation Part of Oxygen XML Developer
 */
public enum EditorVariableName {

  PROJECT_DIR("pd");
  
  private final String name;
  
  EditorVariableName(String initialName) {
    // The stored name is the wrapped form, e.g. "pd" becomes "${pd}", and that form is used as the
    // map key by EditorVariablesManager.
    this.name = toEditorVariableFormat(initialName);
  }
  
  /**
   * Returns the editor variable format from the editor variable's {@code name}.
   * 
   * @param name The name to convert to editor variable format.
   * @return The name in the editor variable format e.g. 'pd' to '${pd}'.
   */
  private static String toEditorVariableFormat(final String name) {
    // The "${...}" wrapping is the form passed to the workspace's expandEditorVariables, so
    // changing it changes what gets expanded.
    return "${" + name + "}";
  }
  
  /**
   * Getter for the {@link EditorVariableName#name} member variable.
   *
   * @return The editor variable name.
   */
  public String getName() {
    return name;
  }
  
}
