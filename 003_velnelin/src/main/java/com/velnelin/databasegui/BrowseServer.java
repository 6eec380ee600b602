/*
 * Shows a connection form where the user picks a database type and fills in instance, server,
 * port, user and password, then opens a DatabaseBrowser on those settings. Choosing a type asks
 * DatabaseTypes for its default port and for whether the instance field applies. Internal database
 * types disable the network and credential fields. The browse button copies every field into a
 * Hashtable under fixed keys and hands it to DatabaseBrowser, and any exception is reported in a
 * message box. After construction, show() must be called to open the window and run its event
 * loop.
 */
package com.velnelin.databasegui;

import com.velnelin.sqldb.DatabaseTypes;

import java.io.IOException;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

public class BrowseServer {

	Display display;
	Shell shell;
	Combo type;
	Text instanceText;
	Text serverText;
	Text portText;
	Text userText;
	Text passText;
	
	public BrowseServer(Shell parent) throws SAXException, IOException {
		display = parent.getDisplay();
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE
				| SWT.BORDER);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("BrowseServer.0"));
		
		Composite right = new Composite(shell,SWT.NONE);
		right.setLayoutData(new GridData(GridData.FILL_BOTH));
		right.setLayout(new GridLayout(2,false));
		
		Label typeLabel = new Label(right,SWT.NONE);
		typeLabel.setText(Messages.getString("BrowseServer.1")); //$NON-NLS-1$
		type = new Combo(right,SWT.SINGLE | SWT.READ_ONLY);
		// Both are final because the selection listener captures them; the listener indexes types
		// with the combo's selection index, which stays aligned because the combo items are this
		// same array.
		final DatabaseTypes dbtypes = new DatabaseTypes();
		final String[] types = dbtypes.getDatabaseTypes();
		type.setItems(types);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		type.setLayoutData(data);
		type.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				int index = type.getSelectionIndex();
				// An index of -1 means nothing is selected, so the fields are left untouched.
				if (index==-1) {
					return;
				}
				String dbType = type.getText();
				// The port is replaced on every selection, so a port the user edited is lost when
				// the type changes.
				portText.setText(dbtypes.getPort(types[index]));
				// Only fills an empty server field; for non-internal types other than RemoteTM the
				// block below sets localhost anyway, so this line matters mostly for internal
				// types.
				if (serverText.getText().equals("") && !dbType.equals("RemoteTM")) { //$NON-NLS-1$ //$NON-NLS-2$
					serverText.setText("localhost"); //$NON-NLS-1$
				}
				if (dbtypes.isInstanceBased(dbType)) {
					instanceText.setEnabled(true);
				} else {
					instanceText.setEnabled(false);
				}
				serverText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				portText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				userText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				passText.setEnabled(!DatabaseTypes.isInternalDb(dbType));
				// Switching to a non-internal type resets the server to localhost (except
				// RemoteTM) and clears user and password. Internal types only disable these
				// fields, so their old text is still sent by the browse button.
				if (!DatabaseTypes.isInternalDb(dbType)) {
					if (!dbType.equals("RemoteTM")) {
						serverText.setText("localhost"); //$NON-NLS-1$
					}
					userText.setText(""); //$NON-NLS-1$
					passText.setText(""); //$NON-NLS-1$
				}
			}
		});
		// The type listener above refers to instanceText and the other fields created from here
		// on; that works because it only runs on user selection, after the constructor has
		// finished.
		Label instanceLabel = new Label(right,SWT.NONE);
		instanceLabel.setText(Messages.getString("BrowseServer.2")); //$NON-NLS-1$

		data = new GridData(GridData.FILL_HORIZONTAL);
		instanceText = new Text(right,SWT.BORDER);
		instanceText.setLayoutData(data);
		Label serverLabel = new Label(right,SWT.NONE);
		serverLabel.setText(Messages.getString("BrowseServer.3")); //$NON-NLS-1$
		
		serverText = new Text(right,SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		serverText.setLayoutData(data);
		
		Label portLabel = new Label(right,SWT.NONE);
		portLabel.setText(Messages.getString("BrowseServer.4")); //$NON-NLS-1$
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		portText = new Text(right,SWT.BORDER);
		portText.setLayoutData(data);
		
		Label userLabel = new Label(right,SWT.NONE);
		userLabel.setText(Messages.getString("BrowseServer.5")); //$NON-NLS-1$
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		userText = new Text(right,SWT.BORDER);
		userText.setLayoutData(data);
		
		Label passLabel = new Label(right,SWT.NONE);
		passLabel.setText(Messages.getString("BrowseServer.6")); //$NON-NLS-1$
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		passText = new Text(right,SWT.PASSWORD | SWT.BORDER);
		passText.setLayoutData(data);
	
		Composite bottom = new Composite(shell, SWT.BORDER);
		// Two equal-width columns, so the browse and close buttons get the same size.
		bottom.setLayout(new GridLayout(2,true));
		data = new GridData(GridData.FILL_HORIZONTAL);
		bottom.setLayoutData(data);

		Button browseSource = new Button(bottom,SWT.PUSH);
		browseSource.setText(Messages.getString("BrowseServer.13")); //$NON-NLS-1$
		browseSource.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		browseSource.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Only the type is checked; every other field is passed as typed, empty strings
				// included.
				if (type.getText().equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
					box.setMessage(Messages.getString("BrowseServer.15")); //$NON-NLS-1$
					box.open();
					return;
				}
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("type", type.getText()); //$NON-NLS-1$
				params.put("instance", instanceText.getText()); //$NON-NLS-1$
				params.put("server", serverText.getText()); //$NON-NLS-1$
				params.put("port", portText.getText()); //$NON-NLS-1$
				params.put("user", userText.getText()); //$NON-NLS-1$
				params.put("password", passText.getText()); //$NON-NLS-1$
				try {
					// The keys type, instance, server, port, user and password are what
					// DatabaseBrowser receives; any exception it throws, including connection
					// failures, ends in the information box below.
					DatabaseBrowser browser = new DatabaseBrowser(shell, params);
					browser.show();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
				}
			}
		});
		Button close = new Button(bottom,SWT.PUSH);
		close.setText(Messages.getString("BrowseServer.7")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// Sizes the shell to its content; the 150-pixel width hint on the type combo sets the
		// minimum width of the field column.
		shell.pack();
	}

	/**
	 * Opens the shell and processes events until it is disposed, so this call returns only after
	 * the close button or the window's close control is used.
	 */
	public void show() {
		shell.open();
		shell.forceActive();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
