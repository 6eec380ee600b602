/*
 * Checks a target string interactively: set text, show, then read the result and the cancel and
 * close state.
 */
package com.velnelin.spell;

public interface SpellChecker {

	public void setTarget(String t);

	public void show();

	public String getTarget();

	public boolean isClosed();

	public void close();

	public String getLanguage();

	public boolean isCancelled();

	public boolean isDisposed();
	
	public void dispose();
	
}
