/*
 * Shows a resizable, non-modal two-column table of properties for the current match, which a
 * caller refreshes through displayProperties(). show() only opens the shell and returns at once.
 * Column widths follow the client area on every resize, and the window geometry is saved on close
 * under "matchProperties" and restored by the constructor.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;
import com.velnelin.xml.PI;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MatchProperties extends Dialog {

	private Shell shell;
	private Table table;
	private TableColumn type;
	private TableColumn values;

	public MatchProperties(Shell parent, int width) {

		super(parent, SWT.NONE);

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(Messages.getString("MatchProperties.0"));

		shell.setLayout(new GridLayout());

		table = new Table(shell, SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(true);
		type = new TableColumn(table, SWT.NONE);
		values = new TableColumn(table, SWT.NONE);

		// Restores the saved geometry. If any value is missing or unreadable, the fallback sizes
		// the window to 80 percent of the given width and six table rows high; for width 1000 that
		// gives 800.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			Hashtable<String, String> defaultValues = prefs.get("matchProperties");
			shell.setSize(Integer.parseInt(defaultValues.get("width")), Integer.parseInt(defaultValues.get("height")));
			shell.setLocation(Integer.parseInt(defaultValues.get("locx")), Integer.parseInt(defaultValues.get("locy")));
		} catch (Exception e) {
			shell.setSize(width * 80 / 100, 6 * table.getItemHeight());
		}

		// Splits the client area 30/70 between the columns; an 800-pixel client area gives columns
		// of 240 and 560.
		int bodyWidth = shell.getClientArea().width;
		type.setWidth(bodyWidth * 30 / 100);
		values.setWidth(bodyWidth * 70 / 100);

		// Repeats the 30/70 split on each resize so the columns keep filling the window.
		shell.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				int bodyWidth = shell.getClientArea().width;
				type.setWidth(bodyWidth * 30 / 100);
				values.setWidth(bodyWidth * 70 / 100);
			}
		});

		// Runs for close() and for the title-bar close, saving the size and position that the
		// constructor reads back.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				Hashtable<String, String> savedValues = new Hashtable<String, String>();
				savedValues.put("width", "" + shell.getSize().x);
				savedValues.put("height", "" + shell.getSize().y);
				savedValues.put("locx", "" + shell.getLocation().x);
				savedValues.put("locy", "" + shell.getLocation().y);
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
					prefs.save("matchProperties", savedValues);
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}
		});
	}

	public void close() {
		shell.close();
	}

	/**
	 * Opens the window without running an event loop, so it stays open alongside the caller's
	 * window.
	 */
	public void show() {
		shell.open();
	}

	/**
	 * Checks disposal first so that a closed dialog answers false instead of the widget being
	 * queried after disposal.
	 */
	public boolean isVisible() {
		if (shell.isDisposed()) {
			return false;
		}
		return shell.isVisible();
	}

	/**
	 * Does nothing unless the window is open. Otherwise it clears the table and adds one row per
	 * element (its prop-type attribute and its text), then one row per processing instruction
	 * (target and data).
	 */
	public void displayProperties(List<Element> vector, List<PI> piList) {
		if (isVisible()) {
			table.removeAll();
			Iterator<Element> it = vector.iterator();
			while (it.hasNext()) {
				TableItem item = new TableItem(table, SWT.NONE);
				Element prop = it.next();
				item.setText(new String[] { prop.getAttributeValue("prop-type", "type"), prop.getText() });
			}
			Iterator<PI> it2 = piList.iterator();
			while (it2.hasNext()) {
				PI pi = it2.next();
				// Instructions whose target is "id", or whose data is empty, get no row.
				if (pi.getTarget().equals("id")) {
					continue;
				}
				if (pi.getData().equals("")) {
					continue;
				}
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] { pi.getTarget(), pi.getData() });
			}
			shell.layout();
		}
	}
}
