// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.plugin.option;

import javax.swing.JComponent;

import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * Stands in for oXygen's option page extension (plain stand-in of the oXygen plug-in API, stubs/):
 * a page of the host's preferences dialog.
 */
public abstract class OptionPagePluginExtension {

	/**
	 * @return the page, showing the current values
	 */
	public abstract JComponent init(PluginWorkspace pluginWorkspace);

	/**
	 * Stores what the page shows.
	 */
	public abstract void apply(PluginWorkspace pluginWorkspace);

	/**
	 * Shows the default values on the page, without storing them.
	 */
	public abstract void restoreDefaults();

	public abstract String getTitle();

	public abstract String getKey();

	/**
	 * @return the option keys that a project may store instead of the global options
	 */
	public String[] getProjectLevelOptionKeys() {
		return null;
	}
}
