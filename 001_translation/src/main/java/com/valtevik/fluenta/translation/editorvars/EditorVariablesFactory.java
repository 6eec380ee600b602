package com.valtevik.fluenta.translation.editorvars;

/** 
 * The {@code EditorVariablesFactory} class from the Translation Part of Oxygen XML Developer
 */
public class EditorVariablesFactory {

  /**
   * Constructor
   *
   * <p/> Private Constructor will prevent the instantiation of this class directly
   */
  private EditorVariablesFactory() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Creates a new instance of {@code IEditorVariable}.
   * 
   * @param name The name of the {@code IEditorVariable} to be created.
   * @return An instance of the {@code IEditorVariable} or null if the {@code name} is not present in {@link EditorVariableName}.
   */
  static IEditorVariable create(final EditorVariableName name) {
    // A name with no branch below yields null, and that null is stored in the manager's map, where
    // resolve would then throw NullPointerException.
    IEditorVariable toReturn = null;
    // Every new EditorVariableName constant needs its own branch here.
    if(EditorVariableName.PROJECT_DIR == name) {
      toReturn = new ProjectDirEditorVariable();
    }
    
    return toReturn;
  }
  
}
