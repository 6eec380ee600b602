/*
 * Shows an SWT window that exports one database to a TMX file. The user picks a database, a target
 * file, an optional set of target languages, a source language ("*all*" or one language), a
 * flagged-only checkbox and optional project, customer and subject filters. Selecting a database
 * reloads the language list and the source combo from that database's languages. The handlers
 * share fileName, filters and result. setExportFilters replaces filters, and exportFile adds or
 * removes its flag entry. show() opens the window, blocks until it is disposed and returns result.
 * Export sets result to SWT.OK after each attempt, whether or not it succeeds, and Close sets it
 * back to SWT.CANCEL.
 */
package com.velnelin.databasegui;

import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.util.TextUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

public class TMXDBExporter extends Dialog {

	Display display;
	Shell shell;
	Combo combo;
	Vector<String> databases;
	String fileName;
	List langList;
	
	/**
	 * Holds the target path; exportFile reads this text rather than relying on the fileName field,
	 * so a path typed by hand counts.
	 */
	Text sourceNameText;
	/**
	 * Holds "*all*" or one language name taken from the selected database; an empty text blocks
	 * export.
	 */
	Combo source;
	Button exportFilters;
	
	/**
	 * Starts as CANCEL, so closing with the window trim before any export makes show return
	 * CANCEL.
	 */
	int result = SWT.CANCEL;

	Button exportButton;

	/**
	 * Null means no filtering; it is set only when the filters dialog returns OK.
	 */
	Hashtable<String, Set<String>> filters = null;
	private Button flagged;

	public TMXDBExporter(Shell parent, final String configFile)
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
		Label prompt = new Label(basesComposite, SWT.NONE);
		prompt.setText(Messages.getString("TMXDBExporter.0")); //$NON-NLS-1$
		combo = new Combo(basesComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 240;
		combo.setLayoutData(data);
		// Each database selection opens that database to read its language codes, turns them into
		// display names and refills both the language list and the source combo.
		combo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				if(combo.getText().equals("")) { //$NON-NLS-1$
					return;
				}
				try {
					SwordfishTM db = new SwordfishTM(combo.getText(), 0);
					Set<String> langs = db.getAllLanguages();
					db.close();
					// Names are stored in the set's iteration order, which decides the order shown
					// in both lists.
					String[] languages = new String[langs.size()];
					int h = 0;
					for(Iterator<String> it = langs.iterator(); it.hasNext();) {
						languages[h++] = TextUtil.getLanguageName(it.next());
					}
					// The source combo first gets the plain names; the next branch replaces them
					// when there is at least one.
					langList.setItems(languages);
					source.setItems(languages);
					// Prepends "*all*", so codes {a, b} give source items "*all*", name(a),
					// name(b), with "*all*" preselected.
					if(langs.size()>0) {
						String [] all = new String[languages.length +1];
						all[0] = "*all*"; //$NON-NLS-1$
						for(int i = 0 ; i<languages.length ; i++) {
							all[i+1] = languages[i];
						}
						source.setItems(all);
						source.setText("*all*"); //$NON-NLS-1$
						exportButton.setEnabled(true);
					} else {
						// A database with no languages leaves the source empty and disables
						// Export, so exportFile would also refuse it.
						source.setText(""); //$NON-NLS-1$
						exportButton.setEnabled(false);
					}
				} catch (Exception e) {
					// On failure the lists keep their previous contents and a generic error is
					// shown.
					e.printStackTrace();
					MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					error.setMessage(Messages.getString("TMXDBExporter.7")); //$NON-NLS-1$
					error.open();
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		databases = DatabaseList.getDatabaseNames();
		int size = databases.size();
		for (int i = 0; i < size; i++) {
			String name = databases.get(i);
			combo.add(name);
		}

		Composite filesComposite = new Composite(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
		sourceNameLabel.setText(Messages.getString("TMX_Document")); //$NON-NLS-1$
		sourceNameText = new Text(filesComposite, SWT.BORDER);
		sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("Browse")); //$NON-NLS-1$
		browseSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				String[] names = new String[2];
				names[0] = Messages.getString("TMXDBExporter.10"); //$NON-NLS-1$
				names[1] = Messages.getString("TMXDBExporter.11"); //$NON-NLS-1$
				String[] extensions = new String[2];
				extensions[0] = "*.tmx"; //$NON-NLS-1$
				extensions[1] = "*.*"; //$NON-NLS-1$
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(names);
				// Suggests a file named after the selected database, such as Legal.tmx.
				fd.setFileName(combo.getText() + ".tmx"); //$NON-NLS-1$
				fd.setFilterPath(DirectoryTracker.lastDirectory(configFile));
				String name = fd.open();
				if (name == null) {
					return;
				}
				// Appends the extension when missing, so "out" becomes "out.tmx" even under the
				// "*.*" filter.
				if (!name.endsWith(".tmx")) { //$NON-NLS-1$
					name = name + ".tmx"; //$NON-NLS-1$
				}
				// Remembers the chosen directory for configFile so the next dialog opens there.
				DirectoryTracker.saveDirectory(fd.getFilterPath(), configFile);
				sourceNameText.setText(name);
				fileName = name;
				fd = null;
			}
		});
		
		Label langLabel = new Label(shell, SWT.NONE);
		langLabel.setText(Messages.getString("TMXDBExporter.15") ); //$NON-NLS-1$
		langList = new List(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData listData = new GridData(GridData.FILL_HORIZONTAL);
		listData.heightHint = 6 * langList.getItemHeight();
		langList.setLayoutData(listData);
		// Until a database is selected, the list offers every known language name.
		langList.setItems(TextUtil.getLanguageNames());
		
		flagged = new Button(shell, SWT.CHECK);
		flagged.setText(Messages.getString("TMXDBExporter.2")); //$NON-NLS-1$
		flagged.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite level = new Composite(shell, SWT.NONE);
		level.setLayout(new GridLayout(2, false));
		level.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label sourceLabel = new Label(level, SWT.NONE);
		sourceLabel.setText(Messages.getString("TMXDBExporter.20")); //$NON-NLS-1$
		source = new Combo(level, SWT.DROP_DOWN | SWT.READ_ONLY );
		source.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Until a database is selected, the only source choice is "*all*".
		String [] all = new String[1];
		all[0] = "*all*"; //$NON-NLS-1$
		source.setItems(all);
		source.setText("*all*"); //$NON-NLS-1$
		
		// Fills the first cell of the two-column grid so the filters button lands in the second
		// column.
		Label empty = new Label(level, SWT.NONE);
		empty.setText(""); //$NON-NLS-1$
		
		exportFilters = new Button(level, SWT.PUSH);
		exportFilters.setText(Messages.getString("Export_Filters")); //$NON-NLS-1$
		exportFilters.setLayoutData(data);
		exportFilters.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setExportFilters();
			}
		});
				
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		exportButton = new Button(bottom, SWT.PUSH);
		exportButton.setText(Messages.getString("Export")); //$NON-NLS-1$
		if (size == 0) {
			// With no databases the combo shows a notice instead of a name and Export starts
			// disabled.
			combo.setText(Messages.getString("No_Database")); //$NON-NLS-1$
			exportButton.setEnabled(false);
		}
		exportButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportFile();
				// Set after exportFile returns, whether the export succeeded, failed or was
				// refused by validation.
				result = SWT.OK;
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("TMXDBExporter.3")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
				result = SWT.CANCEL;
			}
		});

		shell.pack();
	}

	/**
	 * Needs a selected database. Its projects, customers and subjects are passed to ExportFilters
	 * under the keys "projects", "customers" and "subjects". An OK result replaces filters, and
	 * any other result clears them to null, so cancelling also discards filters chosen earlier.
	 */
	void setExportFilters() {
		if(combo.getText().equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("TMXDBExporter.28")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			SwordfishTM db = new SwordfishTM(combo.getText(), 0);
			Hashtable<String, Set<String>> dbValues = new Hashtable<String, Set<String>>();
			dbValues.put("projects", db.getAllProjects()); //$NON-NLS-1$
			dbValues.put("customers", db.getAllCustomers()); //$NON-NLS-1$
			dbValues.put("subjects", db.getAllSubjects()); //$NON-NLS-1$
			ExportFilters filtersDialog = new ExportFilters(shell, dbValues);
			if(filtersDialog.show() == SWT.OK)
				filters = filtersDialog.getFilters();
			else
				filters = null;
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * Checks the database, then the target file, then the source language, showing one error and
	 * returning at the first that is empty. It then builds the language codes and the flag filter
	 * and runs the export.
	 */
	void exportFile() {
		String name = combo.getText();
		fileName = sourceNameText.getText();
		if (name.equals("")) { //$NON-NLS-1$
			MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			error.setMessage(Messages.getString("Select_Database")); //$NON-NLS-1$
			error.open();
			return;
		}
		if (fileName == null || fileName.equals("")) { //$NON-NLS-1$
			MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			error.setMessage(Messages.getString("Select_a_File")); //$NON-NLS-1$
			error.open();
			return;
		}
		if(source.getText().equals("")) { //$NON-NLS-1$
			MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			error.setMessage(Messages.getString("TMXDBExporter.1")); //$NON-NLS-1$
			error.open();
			return;			
		}
		String srcLang = TextUtil.getLanguageCode(source.getText());
		int[] indices = langList.getSelectionIndices();
		// Joins the codes of the selected rows with ";", so three selected rows give "c1;c2;c3";
		// with no selection an empty string is passed.
		String langs = ""; //$NON-NLS-1$
		for(int i = 0 ; i<indices.length ; i++) {
			if(langs.equals("")) { //$NON-NLS-1$
				langs = TextUtil.getLanguageCode(langList.getItem(indices[i]));
			} else {
				langs = langs +";" + TextUtil.getLanguageCode(langList.getItem(indices[i])); //$NON-NLS-1$
			}
		}
		// Flagged export adds an "x-flag" = "SW-Flag" entry to the shared filter table; it is
		// removed again when the box is unchecked.
		if(flagged.getSelection()) {
			// filters may still be null when the filters dialog was never confirmed, and the entry
			// is written into the shared field, so it stays there for later exports.
			if(filters == null) {
				filters = new Hashtable<String, Set<String>>();
			}
			Set<String> v = new TreeSet<String>();
			v.add("SW-Flag"); //$NON-NLS-1$
			filters.put("x-flag", v); //$NON-NLS-1$
		} else if(filters != null) {
			filters.remove("x-flag"); //$NON-NLS-1$
		}
		try {
			// Shows a wait cursor and forces a repaint first, because the export runs on the UI
			// thread and blocks painting until it returns.
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			display.update();
			SwordfishTM db = new SwordfishTM(name, 0);
			Vector<String> exportResult = db.exportDatabase(fileName, langs, srcLang, filters);
			db.close();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			// The code treats "0" in the first element as success; otherwise the second element is
			// shown as the error text.
			if ("0".equals(exportResult.get(0))) { //$NON-NLS-1$
				MessageBox mbox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				mbox.setMessage(Messages.getString("Database_Exported")); //$NON-NLS-1$
				mbox.open();
			} else {
				MessageBox mbox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				mbox.setMessage(exportResult.get(1));
				mbox.open();
			}
		} catch (Exception e) {
			// Restores the normal cursor that was replaced before the export started.
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			e.printStackTrace();
			MessageBox mbox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mbox.setMessage(e.getMessage());
			mbox.open();
		}
	}

	/**
	 * Blocks in the event loop until the shell is disposed, then returns the outcome of the last
	 * Export or Close press.
	 */
	public int show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

}
