/*
 * Single-method callback that is handed a file path string through execute.
 */
package com.velnelin.util;

public interface OpenFileListener {

	public void execute(String file);
	
}
