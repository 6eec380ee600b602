/*
 * Shows the databases registered in DatabaseList in a single-selection table and records the name
 * the user picks. The constructor fills one row per name in the order of the databases vector, so
 * a row index maps directly to a name. Pressing Select stores that name and closes the shell. show
 * runs the event loop until the shell is gone, after which getDatabase gives the choice.
 */
package com.velnelin.databasegui;

import com.velnelin.tmserver.DatabaseList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class DatabaseSelector extends Dialog {

	Shell shell;
	Table table;
	Vector<String> databases;
	/**
	 * Holds the chosen database name; it keeps its initial value if the dialog closes through
	 * Close, the window trim, or Select with no row highlighted.
	 */
	String _database;
	Display display;

	public DatabaseSelector(Shell parent)
			throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		super(parent, SWT.NONE);

		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("DatabaseSelector.0"));
		display = shell.getDisplay();
		_database = "";

		Label prompt = new Label(shell, SWT.NONE);
		prompt.setText(Messages.getString("DatabaseSelector.1"));

		// The table has no SWT.MULTI, so at most one row can be selected and index[0] below is the
		// whole selection.
		table = new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		data.widthHint = 350;
		data.heightHint = table.getItemHeight() * 6;
		table.setLayoutData(data);
		TableColumn dbname = new TableColumn(table, SWT.NONE);
		dbname.setText(Messages.getString("DatabaseSelector.2"));
		TableColumn dbtype = new TableColumn(table, SWT.NONE);
		dbtype.setText(Messages.getString("DatabaseSelector.3"));
		TableColumn dbhost = new TableColumn(table, SWT.NONE);
		dbhost.setText(Messages.getString("DatabaseSelector.4"));

		databases = DatabaseList.getDatabaseNames();
		int size = databases.size();
		for (int i = 0; i < size; i++) {
			String name = databases.get(i);
			Hashtable<String, String> hash = DatabaseList.getDatabaseParam(name);
			String[] row = new String[3];
			row[0] = name;
			row[1] = hash.get("type");
			row[2] = hash.get("server");
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(row);
		}

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button select = new Button(bottom, SWT.PUSH);
		select.setText(Messages.getString("Select"));
		// An empty list gets a placeholder row and a disabled Select button, so the placeholder
		// can never be looked up in the empty names vector.
		if (size == 0) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(Messages.getString("No_Database"));
			select.setEnabled(false);
		}
		select.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		select.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Select closes the dialog even when nothing is selected, leaving _database
				// unchanged.
				int[] index = table.getSelectionIndices();
				if (index != null && index.length > 0) {
					_database = databases.get(index[0]);
				}
				shell.close();
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("DatabaseSelector.5"));
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		shell.pack();

		// Widths come from the packed table's client area, split into three equal integer parts.
		int width = table.getClientArea().width;
		dbname.setWidth(width / 3);
		dbtype.setWidth(width / 3);
		dbhost.setWidth(width / 3);
	}

	/**
	 * Meaningful only after show returns; read before that, it still holds the initial value.
	 */
	public String getDatabase() {
		return _database;
	}

	public void show() {
		shell.open();
		// forceActive brings the dialog to the front before the event loop starts.
		shell.forceActive();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return;
	}

}
