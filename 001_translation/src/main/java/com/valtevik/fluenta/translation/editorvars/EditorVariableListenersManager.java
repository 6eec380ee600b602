package com.valtevik.fluenta.translation.editorvars;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** 
 * The {@code EditorVariableListenersManager} class from the Translation Part of Oxygen XML Developer
 */
class EditorVariableListenersManager {
  
  /** The list of {@code IEditorVariableListener} */
  private final List<IEditorVariableListener> listeners;
    
    /**
     * Constructor
     * <p/>
     * Private Constructor will prevent the instantiation of this class directly
     */
    private EditorVariableListenersManager() {
      // The list keeps insertion order and allows duplicates, so a listener added twice is
      // notified twice, and one remove call drops only one copy.
      listeners = new ArrayList<>();
    }
    
  /**
   * Singleton Helper Class - implementing the Singleton Pattern 
   * with Lazy Initialization
   */
  private static class SingletonHelper {
      /** The instance of {@code EditorVariableListenersManager} */
      private static final EditorVariableListenersManager INSTANCE = new EditorVariableListenersManager();
  }
  
  /**
   * Returns the singleton instance of {@code EditorVariableListenersManager}
   * 
   * @return The instance of {@code EditorVariableListenersManager}
   */
  public static EditorVariableListenersManager getInstance() {
      // The holder class is loaded only on first call, so the instance is created lazily and the
      // JVM's class initialization makes that creation happen exactly once.
      return SingletonHelper.INSTANCE;
  }
  
  /**
   * Add the {@code listener} to the current listeners.
   * 
   * @param listener The listener to add.
   */
  public void add(@Nonnull final IEditorVariableListener listener) {
    // The list is unsynchronized, so adding from a listener callback while notify runs would throw
    // ConcurrentModificationException.
    listeners.add(listener);
  }
  
  /**
   * Remove the {@code listener} from the current listeners.
   * 
   * @param listener The listener to remove.
   * @return {@code true} if the listener was successfully removed, {@code false} otherwise.
   */
  public boolean remove(@Nonnull final IEditorVariableListener listener) {
    return listeners.remove(listener);
  }
  
  /**
   * Clears the listeners.
   */
  public void clear() {
    // Every registered listener is dropped, including those added by unrelated callers;
    // EditorVariablesManager calls this when it initializes.
    listeners.clear();
  }
  
  /**
   * Notify all the current listeners if the editor variable with the {@code variableName}
   * changed from {@code oldValue} to {@code newValue}
   * 
   * @param variableName The name of the editor variable that changed value.
   * @param oldValue The old value of the editor variable.
   * @param newValue The new value of the editor variable.
   */
  public void notify(@Nonnull final EditorVariableName variableName, final String oldValue, final String newValue) {
    // Listeners run in registration order on the caller's thread; an exception thrown by one stops
    // notification of the rest.
    listeners.forEach(listener -> listener.valueChanged(variableName, oldValue, newValue));
  }

}
