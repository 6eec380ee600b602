/*
 * Callback that AutoSaver's thread invokes each time its interval elapses.
 */
package com.velnelin.util;

public interface IAutoSave {

	public void autoSave();

}
