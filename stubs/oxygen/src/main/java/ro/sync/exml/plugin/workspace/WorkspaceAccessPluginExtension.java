// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.plugin.workspace;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Stands in for oXygen's workspace access extension (plain stand-in of the oXygen plug-in API,
 * stubs/): the host calls it once its main window is up, and again when it closes.
 */
public interface WorkspaceAccessPluginExtension {

	void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess);

	/**
	 * @return false to keep the application open
	 */
	boolean applicationClosing();
}
