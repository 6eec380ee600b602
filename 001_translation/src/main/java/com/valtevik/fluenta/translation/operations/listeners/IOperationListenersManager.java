package com.valtevik.fluenta.translation.operations.listeners;

import com.valtevik.fluenta.translation.operations.info.OperationInfo;

/**
 * Manager for {@link IOperationListener}s.
 */
public interface IOperationListenersManager {
	/**
	 * Register a new listener.
	 * 
	 * @param listener The listener to register.
	 */
	void register(IOperationListener listener);
	
	/**
	 * Remove a previously registered listener.
	 * 
	 * @param listener The listener to remove.
	 */
	void remove(IOperationListener listener);
	
	/**
	 * Reset the listeners structure.
	 */
	void reset();
	
	/**
	 * Notify the registered listeners that an operation has started.
	 * 
	 * @param operationStarted Information about the started operation.
	 */
	void notifyAboutOperationStart(OperationInfo operationStarted);
	
	/**
	 * Notify the registered listeners that an operation has failed.
	 * 
	 * @param operationFailed Information about the failed operation.
	 */
	void notifyAboutOperationFailed(OperationInfo operationFailed);
	
	/**
	 * Notify the registered listeners that an operation has completed successfully.
	 * 
	 * @param operationSuccessful Information about the completed operation.
	 */
	void notifyAboutOperationSuccess(OperationInfo operationSuccessful);
}
