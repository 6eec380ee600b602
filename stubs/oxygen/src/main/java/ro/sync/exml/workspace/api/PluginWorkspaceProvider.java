// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api;

/**
 * Stands in for oXygen's access point to its workspace (plain stand-in of the oXygen plug-in API,
 * stubs/). The host sets the workspace before it starts any plug-in.
 */
public class PluginWorkspaceProvider {

	private static PluginWorkspace workspace;

	private PluginWorkspaceProvider() {
	}

	public static PluginWorkspace getPluginWorkspace() {
		return workspace;
	}

	public static void setPluginWorkspace(PluginWorkspace pluginWorkspace) {
		workspace = pluginWorkspace;
	}
}
