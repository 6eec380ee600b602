/*
 * Asks for a database name and a speed-or-quality option. When constructed with createDB true, it
 * also creates an internal database through CreateDatabase. The Create button checks the name,
 * records the name and a "yes"/"no" quality flag, optionally calls createDatabase(), clears
 * cancelled and closes the shell. After show() returns, callers read wasCancelled(), getName() and
 * getIsQuality(). With createDB false the dialog only collects these values.
 */
package com.velnelin.databasegui;

import com.velnelin.sqldb.CreateDatabase;
import com.velnelin.sqldb.SystemDb;

import java.util.Hashtable;
import java.util.Vector;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InternalDatabaseCreator extends Dialog {
	Shell shell;
	Display display;
	Text databaseText;

	/**
	 * Only the quality radio is kept as a field; the two radios share one group, so speed is
	 * implied whenever quality is not selected.
	 */
	private Button quality;

	/**
	 * Set true in the constructor and cleared only by Create, so closing through the Close button
	 * or the window's close box reports cancelled.
	 */
	private boolean cancelled;
	private String databaseName;
	/**
	 * Holds "yes" or "no" after Create, and is also passed to CreateDatabase as the "quality"
	 * parameter.
	 */
	private String isQuality;

	/**
	 * createDB decides whether Create also creates the database or only records the entered
	 * values.
	 */
	public InternalDatabaseCreator(Shell parent, final boolean createDB) {
		super(parent, SWT.NONE);

		cancelled = true;
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.BORDER);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("InternalDatabaseCreator.0")); //$NON-NLS-1$

		display = shell.getDisplay();

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		Label databaseLabel = new Label(composite, SWT.NONE);
		databaseLabel.setText(Messages.getString("InternalDatabaseCreator.1")); //$NON-NLS-1$

		databaseText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 140;
		databaseText.setLayoutData(data);

		Group optimize = new Group(shell, SWT.NONE);
		optimize.setText(Messages.getString("InternalDatabaseCreator.5")); //$NON-NLS-1$
		optimize.setLayout(new GridLayout());
		optimize.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Button speed = new Button(optimize, SWT.RADIO);
		speed.setText(Messages.getString("InternalDatabaseCreator.7")); //$NON-NLS-1$
		speed.setSelection(true);

		quality = new Button(optimize, SWT.RADIO);
		quality.setText(Messages.getString("InternalDatabaseCreator.6")); //$NON-NLS-1$
		quality.setSelection(false);

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button create = new Button(bottom, SWT.PUSH);
		create.setText(Messages.getString("InternalDatabaseCreator.2")); //$NON-NLS-1$
		create.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		create.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only an exactly empty name is rejected; a name made of spaces passes this check.
				if (databaseText.getText().equals("")) { //$NON-NLS-1$
					MessageBox ebox = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					ebox.setMessage(Messages.getString("InternalDatabaseCreator.4")); //$NON-NLS-1$
					ebox.open();
					return;
				}
				databaseName = databaseText.getText();
				// For example, with the quality radio selected this stores "yes", and with the
				// default speed radio it stores "no".
				isQuality = quality.getSelection() ? "yes" : "no";
				if (createDB) {
					createDatabase();
				}
				cancelled = false;
				// createDatabase() may already have closed the shell
				if (!shell.isDisposed()) {
					shell.close();
				}
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("InternalDatabaseCreator.3")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		shell.pack();
	}

	/**
	 * Builds the parameter table for an internal database, leaving the server, port, user,
	 * password and instance entries empty. isQuality must already be set by the Create listener,
	 * because Hashtable.put rejects a null value with NullPointerException.
	 */
	void createDatabase() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("type", "Internal"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("name", databaseText.getText()); //$NON-NLS-1$
		params.put("server", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("port", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("user", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("password", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("instance", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("quality", isQuality);

		try {
			// The wait cursor is set and the display updated so that the cursor shows before
			// CreateDatabase blocks the UI thread.
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			display.update();

			Vector<String> result1 = CreateDatabase.createDatabase(params);
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));

			MessageBox box;

			// Element 0 of the result is "0" on success, and the shell is closed here. Otherwise
			// element 1 holds the error text shown to the user, and the shell stays open.
			if ("0".equals(result1.get(0))) {
				box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				box.setMessage(Messages.getString("InternalDatabaseCreator.9")); //$NON-NLS-1$
				box.open();
				shell.close();
			} else {
				box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(result1.get(1));
				box.open();
			}
		} catch (Exception e) {
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox ebox = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
			String error = e.getMessage();
			if (error == null) {
				error = Messages.getString("InternalDatabaseCreator.8"); //$NON-NLS-1$
			}
			ebox.setMessage(error);
			ebox.open();
		}
	}

	/**
	 * Dispatches on the status code in element 0. "0" adds the database to the existing system
	 * database, and "1" creates the system database first and then adds it. Any other code throws,
	 * using element 1 as the message.
	 */
	private void updateSystemDb(Hashtable<String, String> params) throws Exception {
		SystemDb systemdb = new SystemDb(params);
		Vector<String> check = systemdb.checkSysDb();
		if (check.get(0).equals("0")) { //$NON-NLS-1$
			systemdb.addDatabase(databaseText.getText(),params.get("quality"));
			return;
		}
		if (check.get(0).equals("1")) { //$NON-NLS-1$
			systemdb.createSystemDb();
			systemdb.addDatabase(databaseText.getText(),params.get("quality"));
			return;
		}
		throw new Exception(check.get(1));
	}

	/**
	 * Blocks the caller in a local event loop until the shell is disposed.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	/**
	 * Null until Create succeeds in passing the empty-name check.
	 */
	public String getName() {
		return databaseName;
	}
	
	/**
	 * "yes" or "no" after Create, otherwise null.
	 */
	public String getIsQuality() {
		return isQuality;
	}
}
