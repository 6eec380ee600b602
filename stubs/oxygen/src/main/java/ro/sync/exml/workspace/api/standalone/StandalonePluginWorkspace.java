// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone;

import javax.swing.Action;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.standalone.actions.ActionsProvider;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;

/**
 * Stands in for oXygen's standalone workspace (plain stand-in of the oXygen plug-in API, stubs/):
 * the workspace with its Project view, menus and the plug-in's messages.
 */
public interface StandalonePluginWorkspace extends PluginWorkspace {

	ProjectController getProjectManager();

	ActionsProvider getActionsProvider();

	/**
	 * The customizer is called each time the host builds a menu it offers to plug-ins.
	 */
	void addMenusAndToolbarsContributorCustomizer(MenusAndToolbarsContributorCustomizer customizer);

	void addMenuBarCustomizer(MenuBarCustomizer customizer);

	/**
	 * @return the id of one of the host's actions, such as "Tools/AI_Translator", or null
	 */
	String getOxygenActionID(Action action);

	PluginResourceBundle getResourceBundle();
}
