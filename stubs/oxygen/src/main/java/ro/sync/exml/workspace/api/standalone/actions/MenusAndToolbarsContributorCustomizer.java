// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.actions;

import javax.swing.JPopupMenu;

import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;

/**
 * Stands in for oXygen's menu contributor (plain stand-in of the oXygen plug-in API, stubs/):
 * plug-ins override the menus they change.
 */
public abstract class MenusAndToolbarsContributorCustomizer {

	/**
	 * Called each time the DITA Maps Manager opens its context menu.
	 */
	public void customizeDITAMapPopUpMenu(JPopupMenu popUp, WSDITAMapEditorPage ditaMapEditorPage) {
		// no change by default
	}
}
