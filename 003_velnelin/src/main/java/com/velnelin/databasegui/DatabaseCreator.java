/*
 * Collects a database name, a type, connection settings and a speed-or-quality choice, checks
 * them, and creates the database through CreateDatabase. The type combo's listener fills in
 * defaults and enables the matching fields. Create reads every widget in createDatabase,
 * validates, and builds a fresh parameter table. For types other than Internal and RemoteTM, it
 * then records the new database through updateSystemDb. The dialog stays open after each creation,
 * and show returns result once the shell is disposed.
 */
package com.velnelin.databasegui;

import com.velnelin.sqldb.CreateDatabase;
import com.velnelin.sqldb.DatabaseTypes;
import com.velnelin.sqldb.SystemDb;
import com.velnelin.tmserver.DatabaseList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Enumeration;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

public class DatabaseCreator extends Dialog {

	String databaseName;
	String databaseType;
	String instance;
	String serverName;
	String portNumber;
	String userName;
	String password;
	Display display;
	Shell shell;
	Text databaseText;
	Combo type;
	Text instanceText;
	Text serverText;
	Text portText;
	Text userText;
	Text passText;
	/**
	 * Starts as SWT.CANCEL and is never reset, so a single Create click that returns without
	 * exception makes show return SWT.OK.
	 */
	int result = SWT.CANCEL;
	/**
	 * When this radio is selected, "quality" is "yes" in the parameters; the speed radio next to
	 * it is selected by default.
	 */
	private Button quality;

	public DatabaseCreator(Shell parent) throws SAXException, IOException {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("DatabaseCreator.0")); //$NON-NLS-1$

		display = shell.getDisplay();

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		Label databaseLabel = new Label(composite, SWT.NONE);
		databaseLabel.setText(Messages.getString("DatabaseCreator.1")); //$NON-NLS-1$
		databaseText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 140;
		databaseText.setLayoutData(data);

		Label typeLabel = new Label(composite, SWT.NONE);
		typeLabel.setText(Messages.getString("DatabaseCreator.2")); //$NON-NLS-1$
		type = new Combo(composite, SWT.DROP_DOWN|SWT.READ_ONLY);
		// The combo items and the types array come from the same call, so a selection index also
		// indexes types.
		final DatabaseTypes  dbtypes = new DatabaseTypes();
		final String[] types = dbtypes.getDatabaseTypes();
		type.setItems(types);
		type.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		type.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				int index = type.getSelectionIndex();
				if (index == -1) {
					return;
				}
				String dbType = type.getText();
				// Each selection replaces whatever port was typed with the chosen type's default.
				portText.setText(dbtypes.getPort(types[index]));
				if (serverText.getText().equals("") && !dbType.equals("RemoteTM")) { //$NON-NLS-1$ //$NON-NLS-2$
					serverText.setText("localhost"); //$NON-NLS-1$
				}
				if (dbtypes.isInstanceBased(type.getText())) {
					instanceText.setEnabled(true);
				} else {
					instanceText.setEnabled(false);
				}
				serverText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				portText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				userText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				passText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				// For non-internal types, the user and password are cleared and, except for
				// RemoteTM, the server is reset to localhost even if another server was typed.
				// Internal types keep their text, but the fields are disabled.
				if (!DatabaseTypes.isInternalDb(dbType)) {
					if (!dbType.equals("RemoteTM")) { //$NON-NLS-1$
						serverText.setText("localhost"); //$NON-NLS-1$
					}
					userText.setText(""); //$NON-NLS-1$
					passText.setText(""); //$NON-NLS-1$
				}
			}
		});

		Label instanceLabel = new Label(composite, SWT.NONE);
		instanceLabel.setText(Messages.getString("DatabaseCreator.8")); //$NON-NLS-1$
		instanceText = new Text(composite, SWT.BORDER);
		instanceText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label serverLabel = new Label(composite, SWT.NONE);
		serverLabel.setText(Messages.getString("DatabaseCreator.9")); //$NON-NLS-1$
		serverText = new Text(composite, SWT.BORDER);
		serverText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label portLabel = new Label(composite, SWT.NONE);
		portLabel.setText(Messages.getString("DatabaseCreator.10")); //$NON-NLS-1$
		portText = new Text(composite, SWT.BORDER);
		portText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label userLabel = new Label(composite, SWT.NONE);
		userLabel.setText(Messages.getString("DatabaseCreator.11")); //$NON-NLS-1$
		userText = new Text(composite, SWT.BORDER);
		userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label passLabel = new Label(composite, SWT.NONE);
		passLabel.setText(Messages.getString("DatabaseCreator.12")); //$NON-NLS-1$
		passText = new Text(composite, SWT.BORDER|SWT.PASSWORD);
		passText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group optimize = new Group(shell, SWT.NONE);
		optimize.setText(Messages.getString("DatabaseCreator.13"));
		optimize.setLayout(new GridLayout());
		optimize.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button speed = new Button(optimize, SWT.RADIO);
		speed.setText(Messages.getString("DatabaseCreator.14"));
		speed.setSelection(true);
		
		quality = new Button(optimize, SWT.RADIO);
		quality.setText(Messages.getString("DatabaseCreator.15"));
		quality.setSelection(false);
		
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button create = new Button(bottom, SWT.PUSH);
		create.setText(Messages.getString("DatabaseCreator.16")); //$NON-NLS-1$
		create.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		create.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				try {
					// result is set whenever createDatabase returns normally, which includes
					// returns after it only showed a validation warning.
					createDatabase();
					result = SWT.OK;
				} catch (Exception e1) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e1.getMessage());
					box.open();
				}
			}
		});
		
		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("DatabaseCreator.17")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}			
		});
		// Pressing Enter in any field triggers Create.
		shell.setDefaultButton(create);
		shell.pack();
	}

	/**
	 * Reads every field and rejects a bad name, a duplicate name or a missing type with a warning,
	 * then creates the database. Failures during creation are shown in a box; the checks before
	 * that point can still throw to the Create listener.
	 */
	void createDatabase() throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		databaseName = databaseText.getText();
		databaseType = type.getText();
		instance = instanceText.getText();
		serverName = serverText.getText();
		portNumber = portText.getText();
		userName = userText.getText();
		password = passText.getText();
		// database name: letters, digits or '_' only, no character above 0x0255, at least one ASCII letter
		boolean valid = true;
		boolean hasLetter = false;
		// Examples: "tm_2" passes. "2024" fails because it has no ASCII letter, and "my-db" fails
		// at '-'. "é1" passes the character test but never sets hasLetter, so it fails. An empty
		// name fails because hasLetter stays false.
		for (int i = 0; i < databaseName.length(); i++) {
			char c = databaseName.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				valid = false;
				break;
			}
			if (c > 0x0255) {
				valid = false;
				break;
			}
			if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
				hasLetter = true;
			}
		}
		if (!valid || !hasLetter) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("DatabaseCreator.18")); //$NON-NLS-1$
			box.open();
			return;
		}

		// Names already known to DatabaseList are refused by an exact, case-sensitive match, and
		// this check runs before the type is checked.
		Hashtable<String, String> names = DatabaseList.getDatabaseTypes();
		Enumeration<String> keys = names.keys();
		while (keys.hasMoreElements()) {
			String name = keys.nextElement();
			if (name.equals(databaseName)) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("DatabaseCreator.19")); //$NON-NLS-1$
				Object[] args = {databaseName};
				box.setMessage(mf.format(args));
				box.open();
				return;
			}
		}
		// The read-only combo gives an empty text when no type was chosen.
		if (databaseType.equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("DatabaseCreator.21")); //$NON-NLS-1$
			box.open();
			return;
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("type", databaseType); //$NON-NLS-1$
		params.put("name", databaseName); //$NON-NLS-1$
		params.put("instance", instance); //$NON-NLS-1$
		params.put("server", serverName); //$NON-NLS-1$
		params.put("port", portNumber); //$NON-NLS-1$
		params.put("user", userName); //$NON-NLS-1$
		params.put("password", password); //$NON-NLS-1$
		// The parameter table is built fresh on each click, so nothing from a previous creation
		// carries over.
		params.put("quality", quality.getSelection()?"yes":"no");
		
		try {
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			// Updating the display lets the wait cursor appear before the blocking creation call
			// starts.
			display.update();

			Vector<String> createResult = CreateDatabase.createDatabase(params);
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
							
			MessageBox box = null;
			// A first entry of "0" means success; otherwise the second entry is the message shown.
			if("0".equals(createResult.get(0))) { //$NON-NLS-1$
				if (!databaseType.equals("Internal") && !databaseType.equals("RemoteTM")) { //$NON-NLS-1$ //$NON-NLS-2$
					updateSystemDb(params);
				}
				box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				box.setMessage(Messages.getString("DatabaseCreator.33")); //$NON-NLS-1$
				box.open();
				// Clearing and focusing the name field prepares the dialog for creating another
				// database with the same connection settings.
				databaseText.setText(""); //$NON-NLS-1$
				databaseText.setFocus();
			} else {
				box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(createResult.get(1));
				box.open();
			}
		} catch(Exception e) {
			// Exceptions from creation or from updateSystemDb end up here. They are shown as a
			// warning, with empty text when the exception carries no message.
			e.printStackTrace();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox ebox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			String error = e.getMessage();
			if(error==null) {
				error=""; //$NON-NLS-1$
			}
			ebox.setMessage(error);
			ebox.open();
		}
	}

	/**
	 * With status "0", adds the new name and quality to the existing system database. With status
	 * "1", creates the system database and calls updateExistingDatabases instead. Any other status
	 * throws with the second entry as the message, which createDatabase shows.
	 */
	private static void updateSystemDb(Hashtable<String, String> params) throws Exception {
		SystemDb systemdb = new SystemDb(params);
		Vector<String> check = systemdb.checkSysDb();
		if (check.get(0).equals("0")) { //$NON-NLS-1$
			systemdb.addDatabase(params.get("name"), params.get("quality")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		if (check.get(0).equals("1")) { //$NON-NLS-1$
			systemdb.createSystemDb();
			systemdb.updateExistingDatabases();
			return;
		}
		throw new Exception(check.get(1));
	}

	/**
	 * Blocks in the event loop until the shell is disposed, then reports whether any Create click
	 * completed.
	 */
	public int show() {
		shell.open();
		while (!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
}
