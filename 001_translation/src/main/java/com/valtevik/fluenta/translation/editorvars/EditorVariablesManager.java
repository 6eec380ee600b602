package com.valtevik.fluenta.translation.editorvars;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** 
 * The {@code EditorVariablesManager} class from the Translation Part of Oxygen XML Developer
 */
public class EditorVariablesManager {
  
  /** The map containing all the editor variables. */
  private final Map<String, IEditorVariable> editorVariablesMap;
    
    /**
     * Constructor
     * <p/>
     * Private Constructor will prevent the instantiation of this class directly
     */
    private EditorVariablesManager() {
      // The map is keyed by the "${...}" form returned by EditorVariableName.getName, not by the
      // enum constant itself.
      editorVariablesMap = new HashMap<>();
      
      // This runs inside the constructor, so it creates every variable and each one's workspace
      // listener when the singleton is first requested.
      initialize();
    }
    
  /**
   * Singleton Helper Class - implementing the Singleton Pattern 
   * with Lazy Initialization
   */
    private static class SingletonHelper {
      /** The instance of {@code EditorVariablesManager} */
      private static final EditorVariablesManager INSTANCE;
      
      static {
        try {
            // A failure here, for example with no plugin workspace available, becomes
            // ExceptionInInitializerError, and later getInstance calls then fail with
            // NoClassDefFoundError.
            INSTANCE = new EditorVariablesManager();
        } catch(Exception e) {
            throw new ExceptionInInitializerError(e);
        }
      }
    }
  
  /**
   * Returns the singleton instance of {@code EditorVariablesManager}
   * 
   * @return The instance of {@code EditorVariablesManager}
   */
  public static EditorVariablesManager getInstance() {
      return SingletonHelper.INSTANCE;
  }
  
  /**
   * Resolve the editor variable and return the value.
   * 
   * @param variableName The name of the editor variable.
   * @return The editor variable's value.
   */
  public String resolve(@Nonnull final EditorVariableName variableName) {
    // A name the factory did not handle maps to null and throws NullPointerException here.
    return editorVariablesMap.get(variableName.getName()).resolve();
  }
  
  /**
   * Initializer
   */
  private void initialize() {
    // Listeners are cleared first so that no stale listeners from before survive a fresh set of
    // variables.
    EditorVariableListenersManager.getInstance().clear();
    editorVariablesMap.clear();
    // One variable is created for each enum constant, in declaration order.
    Arrays.asList(EditorVariableName.values()).forEach(
        varName -> editorVariablesMap.put(varName.getName(), EditorVariablesFactory.create(varName)));
  }
  
  /**
   * Add the {@code listener} to the editor variables listener.
   * 
   * @param listener The listener to add.
   */
  public void addListener(@Nonnull final IEditorVariableListener listener) {
    // Listeners live in the shared EditorVariableListenersManager singleton, not in this instance.
    EditorVariableListenersManager.getInstance().add(listener);
  }
  
  /**
   * Remove the {@code listener} from the editor variables listener.
   * 
   * @param listener The listener to remove.
   * @return {@code true} if the listener was successfully removed, {@code false} otherwise.
   */
  public boolean removeListener(@Nonnull final IEditorVariableListener listener) {
    return EditorVariableListenersManager.getInstance().remove(listener);
  }

}
