// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

/**
 * Stands in for oXygen's component factory (plain stand-in of the oXygen plug-in API, stubs/):
 * plain Swing components.
 */
public class OxygenUIComponentsFactory {

	private OxygenUIComponentsFactory() {
	}

	public static JMenu createMenu(String name) {
		return new JMenu(name);
	}

	public static JMenuItem createMenuItem(Action action) {
		return new JMenuItem(action);
	}

	public static JTextField createTextField() {
		return new TextField();
	}

	public static JTable createTable(TableModel model) {
		return new JTable(model);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static JComboBox createComboBox(ComboBoxModel model) {
		return new JComboBox(model);
	}
}
