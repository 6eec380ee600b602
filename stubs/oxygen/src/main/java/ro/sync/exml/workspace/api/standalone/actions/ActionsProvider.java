// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.actions;

/**
 * Stands in for oXygen's actions provider (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface ActionsProvider {

	/**
	 * @param action an action, or a menu item that shows one
	 * @return its id, such as "DITA_Maps_Manager/Translate_Fluenta", or null
	 */
	String getActionID(Object action);
}
