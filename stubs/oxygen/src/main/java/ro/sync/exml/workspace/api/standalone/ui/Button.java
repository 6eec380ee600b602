// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Stands in for oXygen's button (plain stand-in of the oXygen plug-in API, stubs/).
 */
public class Button extends JButton {

	public Button(Action action) {
		super(action);
	}
}
