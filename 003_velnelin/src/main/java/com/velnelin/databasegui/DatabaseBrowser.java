/*
 * Lists the databases on one server, described by a parameter table, and lets the user register,
 * create or delete them. The constructor builds a two-column table of name and speed-or-quality,
 * fills it through loadDatabases, and then wires the buttons. loadDatabases either asks a RemoteTM
 * server over XML-RPC or reads the server's system database through SystemDb. The dbsParams table
 * is shared state: createDatabase and removeDatabase write "name" (and "quality") into it before
 * passing it on. show runs the event loop after construction until the dialog is closed.
 */
package com.velnelin.databasegui;

import com.velnelin.remotedb.Crypto;
import com.velnelin.sqldb.CreateDatabase;
import com.velnelin.sqldb.DatabaseTypes;
import com.velnelin.sqldb.DeleteDatabase;
import com.velnelin.sqldb.SystemDb;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.CommonFunctions;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class DatabaseBrowser extends Dialog {

	Shell shell;
	Table table;
	Display display;
	/**
	 * Connection settings of the browsed server, read by "type", "server", "port", "user",
	 * "password" and "instance". This is the caller's own table, assigned without copying, so the
	 * "name" and "quality" entries written by this class are also seen by the caller.
	 */
	Hashtable<String, String> dbsParams;
	/**
	 * Quality flag per database name, filled by loadDatabases. "no" is shown as Speed, and
	 * addDatabase turns "yes" into true when registering.
	 */
	private Hashtable<String, String> dbQuality;
	private Button remove;
	private TableColumn dbName;
	private TableColumn quality;


	public DatabaseBrowser(Shell parent, Hashtable<String, String> serverParams) throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException, ClassNotFoundException, SQLException, XmlRpcException {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("DatabaseBrowser.0")); //$NON-NLS-1$

		display = shell.getDisplay();
		dbsParams = serverParams;

		table = new Table(shell, SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		data.widthHint = 350;
		// The table starts six rows high; the RESIZE style lets the user enlarge it.
		data.heightHint = table.getItemHeight() * 6;
		table.setLayoutData(data);
		dbName = new TableColumn(table, SWT.NONE);
		dbName.setText(Messages.getString("DatabaseBrowser.1")); //$NON-NLS-1$
		quality = new TableColumn(table, SWT.NONE);
		quality.setText(Messages.getString("DatabaseBrowser.6")); //$NON-NLS-1$		
		
		// This runs before the buttons are built, because Add and Remove are enabled or disabled
		// from the item count it leaves.
		loadDatabases();

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button add = new Button(bottom, SWT.PUSH);
		add.setText(Messages.getString("DatabaseBrowser.3")); //$NON-NLS-1$
		if (table.getItemCount() == 0) {
			add.setEnabled(false);
		}
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				int selected = table.getSelectionIndex();
				if (selected != -1) {
					TableItem item = table.getItem(selected);
					addDatabase(item.getText());
					// Black replaces the red that loadDatabases gives to names missing from the
					// user's database list.
					item.setForeground(new Color(display, 0,0,0));
				}
			}
		});

		Button create = new Button(bottom, SWT.PUSH);
		create.setText(Messages.getString("DatabaseBrowser.26")); //$NON-NLS-1$
		create.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		create.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				createDatabase();
			}
			
		});
		// Creation here is recorded in the server's own system database, so internal and RemoteTM
		// types get no Create button. As a result, the reload inside createDatabase always takes
		// the SystemDb branch of loadDatabases.
		if (DatabaseTypes.isInternalDb(dbsParams.get("type")) || dbsParams.get("type").equals("RemoteTM")) { //$NON-NLS-1$ //$NON-NLS-2$
			create.setEnabled(false);
		}

		remove = new Button(bottom, SWT.PUSH);
		remove.setText(Messages.getString("DatabaseBrowser.4")); //$NON-NLS-1$
		if (table.getItemCount() == 0) {
			remove.setEnabled(false);
		}
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selected = table.getSelectionIndex();
				if (selected != -1) {
					try {
						// dbsParams itself is passed, so the "name" entry that removeDatabase
						// writes stays in it. The row is dropped only when removal returned true.
						if (removeDatabase(table.getItem(selected).getText(), dbsParams)) {
							table.remove(selected);
						}
					} catch (Exception ex) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(ex.getMessage());
						box.open();
					}
				}
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("DatabaseBrowser.2")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// The placeholder row is added after Add and Remove were disabled by the empty count, so
		// no button acts on it. removeAll in loadDatabases clears it on a later reload.
		if(table.getItemCount()==0) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(Messages.getString("No_Database")); //$NON-NLS-1$
		}
		shell.pack();
		
		// Widths are set after pack so that the client area has its real size. The split is 60/40
		// with integer division: a client width of 350 gives 210 and 140. The Resize listener
		// repeats the same split.
		int tableWidth = table.getClientArea().width;
		dbName.setWidth(tableWidth * 60 / 100);
		quality.setWidth(tableWidth * 40 /100);
		
		table.addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event event) {
				int width = table.getClientArea().width;
				dbName.setWidth(width * 60 / 100);
				quality.setWidth(width * 40 / 100);				
			}
		});
	}

	/**
	 * Fills the table and dbQuality from the server, and colours red each name that
	 * DatabaseList.getDatabaseNames does not contain. Connection, parse and SQL failures are
	 * thrown to the constructor's caller.
	 */
	private void loadDatabases() throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException, ClassNotFoundException, SQLException, XmlRpcException {
		String[] databases = null;
		Vector<String> userdbs = DatabaseList.getDatabaseNames();
		if (dbsParams.get("type").equals("RemoteTM")) { //$NON-NLS-1$ //$NON-NLS-2$
			Crypto crypto = new Crypto();
			String dbserver = dbsParams.get("server"); //$NON-NLS-1$
			String dbport = dbsParams.get("port"); //$NON-NLS-1$
			String dbuser = dbsParams.get("user"); //$NON-NLS-1$
			// Only the user name and the password as encrypted by Crypto are sent to TMDB.getList,
			// at the path /RemoteTM/xmlrpc on the configured server and port.
			String dbpassword = crypto.encrypt(dbsParams.get("password")); //$NON-NLS-1$
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL("http://" + dbserver + ":" + dbport + "/RemoteTM/xmlrpc")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);
			Object[] dbparams = {dbuser, dbpassword};
			String result = (String) client.execute("TMDB.getList", dbparams); //$NON-NLS-1$
			// A reply starting with ERROR carries its message after those five characters, and
			// that message becomes the IOException text.
			if (result.startsWith("ERROR")) { //$NON-NLS-1$
				throw new IOException(result.substring(5));
			}
			SAXBuilder builder = new SAXBuilder();
			Element root = builder.build(new ByteArrayInputStream(result.getBytes("UTF-8"))).getRootElement(); //$NON-NLS-1$
			// Each child of the reply's root element holds one database name as text and its
			// quality flag as the "quality" attribute.
			List<Element> dbs = root.getChildren();
			databases = new String[dbs.size()];
			dbQuality = new Hashtable<String, String>();
			for (int i = 0; i < dbs.size(); i++) {
				Element db = dbs.get(i);
				databases[i] = db.getText();
				dbQuality.put(db.getText(), db.getAttributeValue("quality")); //$NON-NLS-1$
			}
		} else {
			SystemDb systemdb = new SystemDb(dbsParams);
			Vector<String> check = systemdb.checkSysDb();
			// For non-internal types, a system database whose check result is not a first entry of
			// "0" is created before names are read. An empty result counts as not "0".
			if (!DatabaseTypes.isInternalDb(dbsParams.get("type")) && (check.size() == 0 || !check.get(0).equals("0"))) { //$NON-NLS-1$
				systemdb.createSystemDb();
			}
			table.removeAll();
			dbQuality =  systemdb.GetDbQuality();
			databases = systemdb.GetDbNames();
		}
		for (int i = 0; i < databases.length; i++) {
			TableItem item = new TableItem(table, SWT.NONE);
			// A quality flag of "no" shows the literal Speed; any other value shows the localized
			// quality label.
			String database[] = {databases[i], (dbQuality.get(databases[i]).equals("no")?"Speed":Messages.getString("DatabaseBrowser.9"))};
			item.setText(database); //$NON-NLS-1$
			if (CommonFunctions.indexOf(userdbs, databases[i]) == -1) {
				item.setForeground(new Color(display, 255, 0, 0));
			}
		}
	}

	/**
	 * Asks for a name and quality with InternalDatabaseCreator, creates the database on the
	 * browsed server, records it in the system database and reloads the list. An exception at any
	 * step is shown as a warning and leaves the table unreloaded.
	 */
	void createDatabase() {
		InternalDatabaseCreator creator = new InternalDatabaseCreator(shell, false);
		creator.show();
		if(!creator.wasCancelled()) {
			// These go into the shared dbsParams because CreateDatabase receives the whole table
			// as its only argument.
			dbsParams.put("name", creator.getName()); //$NON-NLS-1$
			dbsParams.put("quality", creator.getIsQuality());
			try {
				shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
				display.update();

				Vector<String> createResult = CreateDatabase.createDatabase(dbsParams);
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
								
				MessageBox box = null;
				// A first entry of "0" means success; otherwise the second entry is the text shown
				// to the user.
				if("0".equals(createResult.get(0))) { //$NON-NLS-1$
					SystemDb systemdb = new SystemDb(dbsParams);
					systemdb.addDatabase(creator.getName(), creator.getIsQuality());
					loadDatabases();
					box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					box.setMessage(Messages.getString("DatabaseBrowser.5")); //$NON-NLS-1$
					box.open();
					// A successful creation gives the table a real row, so Remove is enabled even
					// if the list was empty when the dialog opened.
					if (!remove.isEnabled()) {
						remove.setEnabled(true);
					}
				} else {
					box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(createResult.get(1));
					box.open();
				}
			} catch(Exception e) {
				e.printStackTrace();
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				MessageBox ebox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				String error = e.getMessage();
				// An exception without a message falls back to a fixed localized text, so the box
				// is never empty.
				if(error==null) {
					error=Messages.getString("DatabaseBrowser.30"); //$NON-NLS-1$
				}
				ebox.setMessage(error);
				ebox.open();
			}
		}
	}

	/**
	 * Registers the database in DatabaseList with the browsed server's connection settings and its
	 * quality flag ("yes" becomes true). It then opens and immediately closes a SwordfishTM on
	 * that name. An exception from either step is shown in an error box rather than thrown.
	 */
	void addDatabase(String databaseName) {
		try {
			DatabaseList.addDatabaseToList(databaseName, dbsParams.get("type"), dbsParams.get("server"), dbsParams.get("port"), dbsParams.get("user"), dbsParams.get("password"), dbsParams.get("instance"), dbQuality.get(databaseName).equals("yes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			SwordfishTM tm = new SwordfishTM(databaseName, 0);
			tm.close();
			tm = null;
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(Messages.getString("Database_Added")); //$NON-NLS-1$
			box.open();
		} catch (Exception e) {
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * Removes dbname from the server's system database only when checkSysDb reports "0" first. Any
	 * other status throws with the second entry as the message; removeDatabase passes this up to
	 * the Remove listener, which shows it.
	 */
	void updateSystemDb(Hashtable<String, String> params, String dbname) throws Exception  {
		SystemDb systemdb = new SystemDb(params);
		Vector<String> check = systemdb.checkSysDb();
		if (check.get(0).equals("0")) { //$NON-NLS-1$
			systemdb.removeDatabase(dbname);
			return;
		}
		throw new Exception(check.get(1));
	}

	/**
	 * Asks for confirmation, deletes through DeleteDatabase and then updates the records that list
	 * the database. It returns true only when the user said yes and the deletion reported "0", and
	 * only then does the caller drop the table row.
	 */
	boolean removeDatabase(String databaseName, Hashtable<String, String> params) throws Exception {
		params.put("name", databaseName); //$NON-NLS-1$
		MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		MessageFormat mf = new MessageFormat(Messages.getString("DatabaseBrowser.25")); //$NON-NLS-1$
		Object[] args = {databaseName};
		box.setMessage(mf.format(args));
		if (box.open() == SWT.YES) {
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			display.update();
			Vector<String> deleteResult = DeleteDatabase.deleteDatabase(params);
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			display.update();
			
			if ("0".equals(deleteResult.get(0))) { //$NON-NLS-1$
				// Server types other than RemoteTM also drop the entry from their system database.
				// Internal databases instead get a removeDB preference with value "1", and
				// RemoteTM needs neither step here.
				if (!params.get("type").equals("Internal")) { //$NON-NLS-1$ //$NON-NLS-2$
					if (!params.get("type").equals("RemoteTM")) { //$NON-NLS-1$ //$NON-NLS-2$
						updateSystemDb(params, databaseName);
					}
				} else { 
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					prefs.save("removeDB", databaseName, "1"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// This is reached only if the system-database step did not throw. An exception
				// from updateSystemDb leaves the method before the list entry is removed.
				DatabaseList.removeDatabaseFromList(params.get("name"), params.get("server"), params.get("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				if (!params.get("type").equals("Internal")) { //$NON-NLS-1$ //$NON-NLS-2$
					mbox.setMessage(Messages.getString("Database_Removed")); //$NON-NLS-1$
				} else {
					mbox.setMessage(Messages.getString("DatabaseBrowser.19")); //$NON-NLS-1$
				}
				mbox.open();
				return true;
			} else {
				MessageBox mbox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mbox.setMessage(Messages.getString("DatabaseBrowser.24"));
				mbox.open();
			}
		}
		return false;
	}
	
	/**
	 * Blocks in the SWT event loop until the shell is disposed, whether by Close or by the window
	 * trim.
	 */
	public void show() {
		shell.open();
		shell.forceActive();
		while (!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

}
