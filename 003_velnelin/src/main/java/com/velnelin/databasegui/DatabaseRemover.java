/*
 * Builds a resizable dialog that lists every database known to DatabaseList in a three-column
 * table and lets the user delete several at once. The constructor reads the names and each one's
 * parameters once, filling the table so that row i matches entry i of the databases vector.
 * removeDatabase relies on that alignment when it maps selected rows back to names and deletes
 * them through DatabaseList. show opens the shell and runs the event loop until the shell is
 * disposed, either by the Close button or by the window trim.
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
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class DatabaseRemover extends Dialog {

	/**
	 * These two fields are static, so every DatabaseRemover instance shares the display and shell
	 * of whichever one was constructed last; the listeners and show both use these fields.
	 */
	static Display display;
	static Shell shell;

	private Table table;
	/**
	 * Holds the names in table row order; removeDatabase indexes it with table selection indices,
	 * so it must change in step with the table rows.
	 */
	private Vector<String> databases;

	public DatabaseRemover(Shell parent) throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		super(parent, SWT.NONE);

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("DatabaseRemover.0"));
		display = shell.getDisplay();

		Label prompt = new Label(shell, SWT.NONE);
		prompt.setText(Messages.getString("DatabaseRemover.4"));

		table = new Table(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		data.widthHint = 350;
		// Asks for enough height to show six rows before the table scrolls.
		data.heightHint = table.getItemHeight() * 6;
		table.setLayoutData(data);
		TableColumn dbname = new TableColumn(table, SWT.NONE);
		dbname.setText(Messages.getString("DatabaseRemover.5"));
		TableColumn dbtype = new TableColumn(table, SWT.NONE);
		dbtype.setText(Messages.getString("DatabaseRemover.6"));
		TableColumn dbhost = new TableColumn(table, SWT.NONE);
		dbhost.setText(Messages.getString("DatabaseRemover.7"));

		// Adds one row per name, with the type and server read from that database's parameter
		// table.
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

		final Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Button remove = new Button(bottom, SWT.PUSH);
		remove.setText(Messages.getString("Remove"));
		// With no databases, a single placeholder row is added, and disabling Remove keeps
		// removeDatabase from indexing into the empty names vector through that row.
		if (size == 0) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(Messages.getString("No_Database"));
			remove.setEnabled(false);
		}
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The wait cursor shows during removal, and display.update repaints before the
					// blocking work starts. Any exception, whether from the DatabaseList calls or
					// elsewhere, ends in a warning box carrying its message.
					shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
					display.update();
					removeDatabase();
					shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				} catch (Exception e1) {
					shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					box.setMessage(e1.getMessage());
					box.open();
				}
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("DatabaseRemover.8"));
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		
		shell.pack();

		// Column widths are set only after pack, because the table's client width is known only
		// then; a client width of 350 gives each column 116 pixels, and the leftover pixels stay
		// unused.
		int width = table.getClientArea().width;
		dbname.setWidth(width / 3);
		dbtype.setWidth(width / 3);
		dbhost.setWidth(width / 3);
	}

	/**
	 * Deletes every selected database, shows a success message, then drops the rows from the table
	 * and the names from the vector; with no selection it shows an error message instead.
	 */
	void removeDatabase() throws Exception {
		int[] indices = table.getSelectionIndices();
		if (indices != null && indices.length > 0) {
			Vector<String> removed = new Vector<>();
			for (int i = 0; i < indices.length; i++) {
				// Selection indices refer to the rows as they are before removal, which is why
				// rows and names are removed only after the loop.
				String name = databases.get(indices[i]);
				Hashtable<String, String> hash = DatabaseList.getDatabaseParam(name);
				// The entry is identified by the name, server and type stored in its own
				// parameters, not by the table text.
				DatabaseList.removeDatabaseFromList(hash.get("name"), hash.get("server"), hash.get("type"));
				removed.add(name);
			}
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION);
			// Two or more selected rows pick the plural message, and one row picks the singular
			// one.
			if (indices.length > 1) {
				box.setMessage(Messages.getString("DatabaseRemover.1"));
			} else {
				box.setMessage(Messages.getString("DatabaseRemover.2"));
			}
			box.open();
			table.remove(indices);
			// keep the name list aligned with the remaining table rows
			databases.removeAll(removed);
		} else {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
			box.setMessage(Messages.getString("DatabaseRemover.3"));
			box.open();
		}
	}

	/**
	 * Blocks the caller, dispatching events, until the dialog's shell is disposed.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return;
	}

}
