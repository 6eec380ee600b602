// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone;

import javax.swing.JMenuBar;

/**
 * Stands in for oXygen's main menu customizer (plain stand-in of the oXygen plug-in API, stubs/).
 */
public interface MenuBarCustomizer {

	void customizeMainMenu(JMenuBar mainMenuBar);
}
