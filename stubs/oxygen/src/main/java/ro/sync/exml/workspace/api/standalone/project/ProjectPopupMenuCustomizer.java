// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.project;

/**
 * Stands in for oXygen's Project view menu customizer (plain stand-in of the oXygen plug-in API,
 * stubs/).
 */
public interface ProjectPopupMenuCustomizer {

	/**
	 * @param popUp the context menu, a JPopupMenu
	 */
	void customizePopUpMenu(Object popUp);
}
