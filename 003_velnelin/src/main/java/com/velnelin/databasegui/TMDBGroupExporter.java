/*
 * Shows an SWT window that lists every configured database in a multi-select table and exports
 * each selected database to its own TMX file in a chosen output folder. The constructor fills the
 * table from DatabaseList and wires the folder field, the Browse, Export and Close buttons. The
 * folder field is written by both the text listener and the browse handler and is read by
 * exportDbs. After construction, show() opens the window and runs its event loop. exportDbs
 * exports the selected rows one after another with every language and stops at the first failure.
 */
package com.velnelin.databasegui;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.DirectoryTracker;

import java.io.File;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

public class TMDBGroupExporter extends Dialog {

	Display display;
	Shell shell;
	/**
	 * Database names as read once at construction; the table rows are added in this same order.
	 */
	Vector<String> databases;
	/**
	 * Output directory, kept in step with every edit and every browse; it stays null until one of
	 * those happens, which exportDbs checks.
	 */
	String folder;
	Table table;

	public TMDBGroupExporter(Shell parent, final String configFile)
			throws UnsupportedEncodingException, ParserConfigurationException,
			IOException, SAXException {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("Export_TMX_Database")); //$NON-NLS-1$
		display = shell.getDisplay();
		Composite basesComposite = new Composite(shell, SWT.NONE);
		basesComposite.setLayout(new GridLayout(2, false));
		basesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		table = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL
				| SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		data.widthHint = 350;
		// Makes the table six rows tall, whatever the number of databases.
		data.heightHint = table.getItemHeight() * 6;
		table.setLayoutData(data);
		TableColumn dbName = new TableColumn(table, SWT.NONE);
		dbName.setText(Messages.getString("TMDBGroupExporter.0")); //$NON-NLS-1$
		TableColumn dbType = new TableColumn(table, SWT.NONE);
		dbType.setText(Messages.getString("TMDBGroupExporter.1")); //$NON-NLS-1$
		TableColumn dbHost = new TableColumn(table, SWT.NONE);
		dbHost.setText(Messages.getString("TMDBGroupExporter.2")); //$NON-NLS-1$
		databases = DatabaseList.getDatabaseNames();
		int size = databases.size();
		for (int i = 0; i < size; i++) {
			String name = databases.get(i);
			Hashtable<String, String> dbParams = DatabaseList
					.getDatabaseParam(name);
			String[] dbData = new String[3];
			dbData[0] = name;
			dbData[1] = dbParams.get("type"); //$NON-NLS-1$
			dbData[2] = dbParams.get("server"); //$NON-NLS-1$
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(dbData);
		}

		Composite filesComposite = new Composite(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label outputFolderLabel = new Label(filesComposite, SWT.NONE);
		outputFolderLabel.setText(Messages.getString("TMDBGroupExporter.6")); //$NON-NLS-1$
		final Text outputFolderText = new Text(filesComposite, SWT.BORDER);
		outputFolderText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Keeps folder in sync with typing, so a hand-typed path is used without browsing.
		outputFolderText.addModifyListener(e -> folder = outputFolderText.getText());
		Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("Browse")); //$NON-NLS-1$
		browseSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(shell, SWT.NONE);
				// Starts in the directory last remembered for configFile; a cancelled dialog
				// returns null and leaves folder and the text unchanged.
				dd.setFilterPath(DirectoryTracker.lastDirectory(configFile));
				String name = dd.open();
				if (name == null) {
					return;
				}
				DirectoryTracker.saveDirectory(dd.getFilterPath(), configFile);
				outputFolderText.setText(name);
				folder = name;
				dd = null;
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button exportButton = new Button(bottom, SWT.PUSH);
		exportButton.setText(Messages.getString("Export")); //$NON-NLS-1$
		// With no databases there is nothing to select, so Export starts disabled.
		if (size == 0) {
			exportButton.setEnabled(false);
		}
		exportButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportDbs();
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("TMDBGroupExporter.3")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		shell.pack();

		// Widths are set after pack because the client area is only known once the shell is laid
		// out; each column gets a third, so a 350-pixel area gives 116 pixels per column and the
		// remainder is dropped.
		int tableWidth = table.getClientArea().width;
		dbName.setWidth(tableWidth / 3);
		dbType.setWidth(tableWidth / 3);
		dbHost.setWidth(tableWidth / 3);
	}

	void exportDbs() {
		// Row indices of the current selection; column 0 of each row holds the database name used
		// to open it.
		int[] indices = table.getSelectionIndices();
		// A null or empty folder is refused before any database is opened.
		if (folder == null || folder.equals("")) { //$NON-NLS-1$
			MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			error.setMessage(Messages.getString("TMDBGroupExporter.11")); //$NON-NLS-1$
			error.open();
			return;
		}
		ProgressDialog dialog = new ProgressDialog(shell, Messages
				.getString("TMDBGroupExporter.12"), "", ProgressDialog.SINGLE_BAR); //$NON-NLS-1$
		dialog.open();
		for (int i = 0; i < indices.length; i++) {
			String dbName = table.getItem(indices[i]).getText(0);
			// Progress is reported before each database, so four selections report 0, 25, 50 and
			// 75 percent.
			dialog.updateProgress(i * 100 / indices.length);
			SwordfishTM db;
			try {
				db = new SwordfishTM(dbName, 0);
				// The file is named after the database inside the folder, so folder /out and
				// database Legal give /out/Legal.tmx.
				String filename = new File(folder, dbName + ".tmx") //$NON-NLS-1$
						.getAbsolutePath();
				// Exports with an empty language list, "*all*" as source and no filters.
				Vector<String> result = db.exportDatabase(filename, "", "*all*", null); //$NON-NLS-1$
				db.close();
				// The code treats "0" in the first element as success; otherwise the second
				// element is thrown as the message, so export failures and exceptions share one
				// handler.
				if (!"0".equals(result.get(0))) { //$NON-NLS-1$
					throw new IOException(result.get(1));
				}
			} catch (Exception e) {
				// On the first failure the progress dialog is closed, the message is shown and the
				// remaining selections are skipped.
				dialog.close();
				e.printStackTrace();
				MessageBox mbox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mbox.setMessage(e.getMessage());
				mbox.open();
				return;
			}
		}
		dialog.close();
	}

	/**
	 * Blocks in the event loop until the shell is disposed, by Close or by the window trim.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

}
