/*
 * Keeps one process-wide set of listeners and broadcasts operation start, failure and success
 * events to each of them. Register, remove, reset and notify all act on the set held by the single
 * instance from getInstance.
 */
package com.valtevik.fluenta.translation.operations.listeners;

import com.valtevik.fluenta.translation.operations.info.OperationInfo;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Listeners manager using the Singleton pattern.
 */
public class OperationListenersManager implements IOperationListenersManager {
	/**
	 * Set of registered listeners.
	 */
	private final Set<IOperationListener> listeners = new HashSet<IOperationListener>();
	
	/**
	 * Singleton helper class.
	 */
	private static class SingletonHelper{
		/**
	     * Singleton instance.
	     */
	    private static final OperationListenersManager INSTANCE = new OperationListenersManager();
	}
	
	/**
     * Get the instance of the manager.
     * 
     * @return The singleton instance of the class.
     */
    public static OperationListenersManager getInstance(){
        // The nested holder class is initialized on the first call, and JVM class initialization
        // builds the instance exactly once.
        return SingletonHelper.INSTANCE;
    }
	
  /**
   * Private constructor.
   */
  private OperationListenersManager() {}
	
	@Override
	public void register(@Nonnull IOperationListener listener) {
		// A listener equal to one already held, by equals and hashCode, is not added a second
		// time; removing one that was never added changes nothing.
		listeners.add(listener);
	}
	
	@Override
	public void remove(@Nonnull IOperationListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public void reset() {
		listeners.clear();
	}

	@Override
	public void notifyAboutOperationStart(@Nonnull OperationInfo info) {
		// HashSet gives no fixed order of notification, and an exception thrown by one listener
		// stops the remaining ones from being called.
		listeners.forEach(listener -> listener.start(info));
	}

	@Override
	public void notifyAboutOperationFailed(@Nonnull OperationInfo info) {
		listeners.forEach(listener -> listener.failed(info));
	}

	@Override
	public void notifyAboutOperationSuccess(@Nonnull OperationInfo info) {
		listeners.forEach(listener -> listener.success(info));
	}
}
