/*
 * Searches the enabled term databases for a source term and shows the matching units as an HTML
 * table in a viewer. The constructor builds the shell and reads the database list and last-used
 * settings from the preferences at configFile. It runs a search at once when both a term and a
 * source language were passed in. searchTerm reads the widgets and queries each database in turn;
 * sortData then orders the units by similarity, and updateBrowser writes them to a temporary HTML
 * file through writeStr and the shared output stream. Closing the shell saves the minimum match
 * and the language, and the close button also saves the search text.
 */
package com.velnelin.term;

import com.velnelin.databasegui.SelectTermDatabases;
import com.velnelin.db.TU;
import com.velnelin.db.Tuv;
import com.velnelin.dialogs.HTMLViewer;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchTermDialog extends Dialog {

	/**
	 * Static, so it is shared by every instance; the constructor resets it to empty.
	 */
	static String targetTerm;

	/**
	 * Static: each new dialog replaces the shell that show, searchTerm and the listeners refer to.
	 */
	static Shell shell;

	private String sourceTerm;

	private String sourceLang;

	Text textSource;

	Combo minMatch;

	Combo comboLang1;

	Button searchButton;

	Button saveAsTbx;

	Button caseSensitive;

	String configFile;

	/**
	 * Holds the units from the last search started by the search button, or null when that search
	 * was refused or failed.
	 */
	Vector<TU> results = null;

	/**
	 * Keys are the database names handed to SwordfishTM; searchTerm does not read the values.
	 * Filled by loadDatabases and replaced by the selector unless it is cancelled.
	 */
	private Hashtable<String, String> databases;

	/**
	 * Stream of the HTML file being written; writeStr needs it, so it is only valid inside
	 * updateBrowser between its creation and close.
	 */
	private FileOutputStream output;

	public SearchTermDialog(Shell parent, String sourceTerm,
			String srcLang, boolean caseSensitiveSearches, String config) {
		super(parent, SWT.NONE);
		targetTerm = "";
		configFile = config;

		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("SearchTermDialog.1")); //$NON-NLS-1$

		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);

		// Fires on every close, including shell.close() from the close button, so the minimum
		// match is saved however the dialog ends. The language is stored as a code and only when
		// one is selected, and save failures are ignored.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Hashtable<String, String> defaultValues = new Hashtable<String, String>();
				defaultValues.put("minmatch", minMatch.getText()); //$NON-NLS-1$
				if (!comboLang1.getText().equals("")) {
					defaultValues.put("lang", TextUtil.getLanguageCode(comboLang1.getText())); //$NON-NLS-1$
				}
				try {
					Preferences prefs = Preferences.getInstance(configFile);
					prefs.save("searchtermdialog", defaultValues);
				} catch (Exception e) {
					// ignore
				}
			}
		});

		// Runs before the widgets exist. The list is read from configFile, where the Databases
		// button saves it.
		loadDatabases();

		Composite left = new Composite(shell, SWT.NONE);
		GridLayout leftLayout = new GridLayout(2, false);
		left.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		left.setLayout(leftLayout);

		Label labelSource = new Label(left, SWT.LEFT);
		labelSource.setText(Messages.getString("SearchTermDialog.3")); //$NON-NLS-1$

		textSource = new Text(left, SWT.BORDER);
		textSource.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		textSource.setText(sourceTerm);
		
		Label minMatchLabel = new Label(left, SWT.NONE);
		minMatchLabel.setText(Messages.getString("SearchTermDialog.16")); //$NON-NLS-1$
		
		minMatch = new Combo(left, SWT.DROP_DOWN | SWT.READ_ONLY);
		minMatch.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		// Minimum similarity percentages from 100 down to 45 in steps of 5. searchTerm parses the
		// chosen one with Integer.parseInt, so every entry must stay numeric; 70 stays selected
		// unless a saved value replaces it below.
		String[] minData = new String[] { "100", "95", "90", "85", "80", "75",
				"70", "65", "60", "55", "50", "45" };
		minMatch.setItems(minData);
		minMatch.setText("70");

		Label labelLang1 = new Label(left, SWT.LEFT);
		labelLang1.setText(Messages.getString("SearchTermDialog.4")); //$NON-NLS-1$

		comboLang1 = new Combo(left, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboLang1.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		comboLang1.setItems(TextUtil.getLanguageNames());
		// A language passed in wins; otherwise the saved language code is turned back into its
		// name. A name not in the list gives index -1, which SWT's select ignores, leaving nothing
		// selected.
		if (srcLang != null && !srcLang.equals("")) {
			comboLang1.select(comboLang1.indexOf(TextUtil.getLanguageName(srcLang)));
		} else {
			try {
				Preferences prefs = Preferences.getInstance(configFile);
				String lang = prefs.get("searchtermdialog", "lang", ""); //$NON-NLS-1$
				comboLang1.select(comboLang1.indexOf(TextUtil.getLanguageName(lang)));
			} catch (Exception e) {
				// ignore
			}
		}
		
		Button databaseButton = new Button(shell, SWT.PUSH);
		databaseButton.setText(Messages.getString("SearchTermDialog.0")); //$NON-NLS-1$
		databaseButton.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		databaseButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// If the selection is cancelled, the current database list stays as it is.
				SelectTermDatabases selector = new SelectTermDatabases(shell, configFile);
				selector.show();
				if (!selector.wasCancelled()) {
					databases = selector.getDatabases();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// Do nothing
			}
		});
		
		Group options = new Group(shell, SWT.NONE);
		options.setLayout(new GridLayout());
		options.setLayoutData(new GridData(
				GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		caseSensitive = new Button(options, SWT.CHECK);
		caseSensitive.setSelection(caseSensitiveSearches);
		caseSensitive.setText(Messages.getString("SearchTermDialog.6"));

		Composite buttons = new Composite(shell, SWT.BORDER);
		GridLayout buttonsLayout = new GridLayout(2, true);
		buttons.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		buttons.setLayout(buttonsLayout);

		searchButton = new Button(buttons, SWT.PUSH);
		searchButton.setText(Messages.getString("SearchTermDialog.1")); //$NON-NLS-1$
		searchButton.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		searchButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stores null when searchTerm warned or failed, and possibly an empty list when
				// nothing matched.
				results = searchTerm();
			}
		});

		Button closeButton = new Button(buttons, SWT.PUSH | SWT.CANCEL);
		closeButton.setText(Messages.getString("SearchTermDialog.21")); //$NON-NLS-1$
		closeButton.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL));
		closeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only a non-empty term is saved as lrsearch, and with nothing to save the save
				// call is skipped, so clearing the field keeps the previous saved term.
				Hashtable<String, String> defValues = new Hashtable<String, String>();
				if (!textSource.getText().equals("")) { //$NON-NLS-1$
					defValues.put("lrsearch", textSource.getText()); //$NON-NLS-1$
				}
				if (defValues.size() > 0) {
					try {
						Preferences prefs = Preferences.getInstance(configFile);
						prefs.save("searchtermdialog", defValues);
					} catch (Exception e1) {
						// ignore exception
					}
				}
				// close() fires the Close listener above, which saves the minimum match and the
				// language after the term saved here.
				shell.close();
			}
		});

		// Packed before the saved settings are restored, so those settings only change selections
		// and text, not the computed size.
		shell.pack();
		shell.setDefaultButton(searchButton);

		// Any exception in this block skips the remaining restores, including the automatic
		// search.
		try {
			Preferences prefs = Preferences.getInstance(configFile);
			Hashtable<String, String> defValues = prefs.get("searchtermdialog");
			String lastMatch = defValues.get("minmatch");
			if(lastMatch != null) {
				// A saved value that is not among the items gives index -1, so 70 stays selected.
				minMatch.select(minMatch.indexOf(lastMatch));
			}
			String lastLang = defValues.get("lang");
			// Runs only for an empty srcLang; a null srcLang leaves whatever the earlier block
			// selected.
			if(srcLang != null && srcLang.equals("") && lastLang != null) {
				comboLang1.setText(TextUtil.getLanguageName(lastLang));
			}
			// For example, opened with term "tree" and language "en", the dialog searches straight
			// away. With an empty term or language it instead shows the last saved search text,
			// selected so that typing replaces it.
			if(sourceTerm.equals("") || srcLang == null || srcLang.equals("")) {
				String lrSearch = defValues.get("lrsearch");
				if(lrSearch != null && !lrSearch.equals("")) {
					textSource.setText(lrSearch);
					textSource.selectAll();
				}
			} else {
				searchTerm();
			}
		} catch (Exception e) {
			// do nothing
		}

	}

	/**
	 * Validates the term and language, queries every database in databases and merges their units
	 * into one list. Returns null after a warning or error, and otherwise the list, which may be
	 * empty after a no-match warning.
	 */
	private Vector<TU> searchTerm() {
		sourceTerm = textSource.getText();
		// An empty code means no language is chosen, which the second check below rejects.
		sourceLang = TextUtil.getLanguageCode(comboLang1.getText());
		if (sourceTerm.equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("SearchTermDialog.40")); //$NON-NLS-1$
			box.open();
			return null;
		}
		if (sourceLang.equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("SearchTermDialog.42")); //$NON-NLS-1$
			box.open();
			return null;
		}
		try {
			// The wait cursor is set and the display updated before the blocking database loop, so
			// the cursor change shows while it runs.
			shell.setCursor(new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT));
			shell.getDisplay().update();
			String searchString = TextUtil.cleanString(sourceTerm);

			Enumeration<String> keys = databases.keys();
			Vector<TU> searchResults = new Vector<TU>();
			while (keys.hasMoreElements()) {
				// Each database is opened by name, queried with the same language, minimum match
				// and case flag, and closed before the next one.
				SwordfishTM tmDb = new SwordfishTM(keys.nextElement(), 0);
				boolean caseSensitive = this.caseSensitive.getSelection();
				searchResults.addAll(tmDb.searchAllTranslations(searchString, sourceLang,
						Integer.parseInt(minMatch.getText()), caseSensitive));
				tmDb.close();
			}
	
			// The arrow cursor is restored before any message box or viewer opens.
			shell.setCursor(new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW));
			shell.getDisplay().update();
			if (searchResults.size() > 0) {
				sortData(searchResults);
				updateBrowser(searchResults);
			} else {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("SearchTermDialog.45")); //$NON-NLS-1$
				box.open();
			}
			return searchResults;
		} catch (Exception e) {
			// Error path: the cursor is restored as well, then the text falls back from the
			// localized message to the plain message and finally to a generic string.
			shell.setCursor(new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW));
			shell.getDisplay().update();

			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			String message = e.getLocalizedMessage();
			e.printStackTrace();
			if (message == null) {
				message = e.getMessage();
			}
			if(message == null) {
				message = Messages.getString("SearchTermDialog.51"); //$NON-NLS-1$
			}
			box.setMessage(message);
			box.open();
			return null;
		}
	}

	/**
	 * Sorts in place by the "similarity" property, highest first, so scores 70, 100, 85 come out
	 * as 100, 85, 70. Collections.sort is stable, so equal scores keep the order the databases
	 * returned. Each unit needs a numeric similarity, since parseInt throws otherwise and the
	 * exception goes up to searchTerm's catch.
	 */
	void sortData(Vector<TU> searchData) {
		Collections.sort(searchData, new Comparator<TU>() {
			@Override
			public int compare(TU first, TU second) {
				TU termData1 = first;
				TU termData2 = second;
				String sr1 = termData1.getProperty("similarity");
				String sr2 = termData2.getProperty("similarity");
				if (Integer.parseInt(sr1) > Integer.parseInt(sr2)) {
					return -1;
				}
				if (Integer.parseInt(sr1) < Integer.parseInt(sr2)) {
					return 1;
				}
				return 0;
			}
		});
	}

	void updateBrowser(Vector<TU> searchResults) throws IOException {
		// Columns are the union of languages across all results. The header and every row
		// enumerate this same unmodified table, so each cell lines up under its heading.
		Hashtable<String, String> langs = getlanguages(searchResults);

		// Each search writes a new temporary file, which is deleted when the JVM exits.
		File tmp = File.createTempFile("terms", ".html");
		tmp.deleteOnExit();

		// Must be assigned before the first writeStr call.
		output = new FileOutputStream(tmp);
		writeStr("<html>\n");
		writeStr("<head>\n");
		writeStr("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
		writeStr("<title>Term Search</title>\n");
		writeStr("</head>\n");
		writeStr("<body>\n");

		writeStr("<table width=\"100%\">\n");
		writeStr("<tr>\n");
		Enumeration<String> keys = langs.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			writeStr("<th style=\"border-right:1px #adbfbe solid;border-bottom:1px #adbfbe solid;\" bgcolor=\"#ededed\"><b>" + TextUtil.getLanguageName(key) + "</b></th>\n");
		}
		writeStr("</tr>\n");

		for (int i = 0; i < searchResults.size(); i++) {
			writeStr("<tr>\n");
			TU tu = searchResults.get(i);
			Hashtable<String, Tuv> table = tu.getTuvs();
			keys = langs.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				// A unit without this language gets a &nbsp; cell so the cell still renders.
				if(table.containsKey(key)) {
					// The unit's plain text goes through cleanString before it is put into the
					// cell.
					writeStr("<td valign=\"top\" style=\"border-style: solid; border-width: 1px\">" + TextUtil.cleanString(table.get(key).getPureText()) + "</td>\n");
				} else {
					writeStr("<td valign=\"top\" style=\"border-style: solid; border-width: 1px\">&nbsp;</td>\n");
				}
			}
			writeStr("</tr>\n");
		}

		writeStr("</table>\n");
		writeStr("</body>\n");
		writeStr("</html>\n");
		// Closed before the viewer opens the file, so all written bytes are on disk.
		output.close();

		try {
			// Viewer errors are shown here and are not passed back to searchTerm.
			HTMLViewer viewer = new HTMLViewer(shell);
			viewer.setTitle(Messages.getString("SearchTermDialog.52"));//$NON-NLS-1$
			viewer.display(tmp.toURI().toURL().toString());
			viewer.show();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	private void writeStr(String string) throws UnsupportedEncodingException, IOException {
		// Encoded as UTF-8 to match the charset declared in the page's meta tag.
		output.write(string.getBytes("UTF-8"));
	}

	/**
	 * Collects the distinct language codes of all units as keys with empty values; a language
	 * found in several units appears once.
	 */
	private static Hashtable<String, String> getlanguages(Vector<TU> searchResults) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		for (int i = 0; i < searchResults.size(); i++) {
			Set<String> langs = searchResults.get(i).getLangs();
			Iterator<String> it = langs.iterator();
			while (it.hasNext()) {
				result.put(it.next(), "");
			}
		}
		return result;
	}

	/**
	 * Blocks in the SWT event loop until the shell is disposed; searches and saving all happen
	 * inside this loop.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}
	}

	/**
	 * Reads the enabledTermDBs group. If that fails, the stack trace is printed and databases
	 * keeps its current value, which is null on first use.
	 */
	private void loadDatabases() {
		try {
			Preferences prefs = Preferences.getInstance(configFile);
			databases = prefs.get("enabledTermDBs");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
