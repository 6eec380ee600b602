// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.JTextField;

/**
 * Stands in for oXygen's text field (plain stand-in of the oXygen plug-in API, stubs/).
 */
public class TextField extends JTextField {

	public TextField() {
		super();
	}
}
