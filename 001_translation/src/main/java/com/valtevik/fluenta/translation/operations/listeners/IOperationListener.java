package com.valtevik.fluenta.translation.operations.listeners;

import com.valtevik.fluenta.translation.operations.info.OperationInfo;

/**
 * Listens to operations that the translation plugin can perform.
 */
public interface IOperationListener {
	/**
	 * The operation has started.
	 * 
	 * @param info Information about the started operation.
	 */
	void start(OperationInfo info);
	
	/**
	 * The operation could not be completed.
	 * 
	 * @param info Information about the failed operation.
	 */
	void failed(OperationInfo info);
	
	/**
	 * The operation was completed successfully.
	 * 
	 * @param info The information about the completed operation.
	 */
	void success(OperationInfo info);
}
