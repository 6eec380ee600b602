// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.project;

import java.io.File;

/**
 * Stands in for oXygen's Project view controller (plain stand-in of the oXygen plug-in API,
 * stubs/).
 */
public interface ProjectController {

	File[] getSelectedFiles();

	void refreshFolders(File[] folders);

	void addProjectChangeListener(ProjectChangeListener listener);

	/**
	 * The customizer is called each time the Project view opens its context menu.
	 */
	void addPopUpMenuCustomizer(ProjectPopupMenuCustomizer customizer);
}
