/*
 * Imports a delimited text file into a chosen translation memory database through a modal SWT
 * dialog. The user picks the file, encoding, column separator and text delimiter, and each change
 * reruns testFile, which scans the whole file for its widest row, previews up to 20 rows and
 * builds one langsTable item per column. Each column is then tagged as a language entry, a comment
 * or ignored, and the tags can be saved to or loaded from a .csvd file. convertFile writes every
 * row with exactly maxColumns fields as a TMX unit to a temporary file, stores that file in the
 * database and saves the options as preferences. The fields delimiter, separator and maxColumns
 * are shared by countColumns, getEntries and createItems, so a successful scan must come before
 * any parsing.
 */
package com.velnelin.csv;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.CommonFunctions;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

/**
 * Dialog that owns its own Shell; the constructor builds every widget and show() blocks in the
 * event loop until the shell is closed.
 */
public class CsvConverterDialog extends Dialog {

	/**
	 * Modal window for the whole dialog; closed by Cancel or at the end of convertFile.
	 */
	private Shell shell;
	private Display display;
	/**
	 * Path of the source file; every edit starts a silent test.
	 */
	Text csvText;
	private Combo encCombo;
	private Combo colCombo;
	private Combo textCombo;
	/**
	 * Text quote taken from textCombo; lines are compared one character at a time, so an empty
	 * value never matches and quoting is turned off.
	 */
	private String delimiter;
	/**
	 * Column separator from colCombo, with the combo word Tab turned into a tab character before
	 * use.
	 */
	private String separator;
	/**
	 * Largest column count found by the last testFile scan; it stays 0 until a scan finds a
	 * non-empty line, and conversion skips rows with any other count.
	 */
	private int maxColumns;

	/**
	 * Preview grid with one column per file column, whose headers follow the tags given in
	 * langsTable.
	 */
	private Table table;
	/**
	 * One item per file column, in the same order as the preview columns; item data "type" holds
	 * entry, comment or ignore and "lang" holds a language code.
	 */
	private Table langsTable;
	private Label rowsLabel;
	private Label colsLabel;
	/**
	 * Stream used by writeStr; it points at the .csvd file while a mapping is saved and at the
	 * temporary TMX file during conversion.
	 */
	private FileOutputStream output;
	/**
	 * Maps each language code to the index of its column; if two columns share a language, the
	 * later column wins.
	 */
	private Hashtable<String, Integer> langList;
	private Combo databases;
	/**
	 * Temporary TMX file that convertFile fills and then hands to the database.
	 */
	private File intermediary;

	public CsvConverterDialog(Shell parent) throws UnsupportedEncodingException,	ParserConfigurationException, IOException,	SAXException {
		super(parent);
		// APPLICATION_MODAL blocks input to other windows of the application while the dialog is
		// open.
		shell = new Shell(parent, SWT.RESIZE|SWT.TITLE|SWT.BORDER|SWT.CLOSE|SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("CsvConverterDialog.0")); //$NON-NLS-1$
		display = shell.getDisplay();
		shell.setLayout(new GridLayout());

		Composite files = new Composite(shell, SWT.NONE);
		files.setLayout(new GridLayout(3, false));
		files.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label csvLabel = new Label(files, SWT.NONE);
		csvLabel.setText(Messages.getString("CsvConverterDialog.1")); //$NON-NLS-1$

		csvText = new Text(files, SWT.BORDER);
		csvText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Runs on every keystroke, so a half-typed path reaches testFile; the silent mode returns
		// early until the path names an existing file.
		csvText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				testFile(true);
			}
		});

		Button csvBrowse = new Button(files, SWT.PUSH);
		csvBrowse.setText(Messages.getString("CsvConverterDialog.2")); //$NON-NLS-1$
		csvBrowse.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				String[] extensions = { "*.csv", "*.txt", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
				String[] names = {
						Messages.getString("CsvConverterDialog.3"), Messages.getString("CsvConverterDialog.39"), Messages.getString("CsvConverterDialog.4") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(names);
				// The browse, save and load choosers all start in the last directory recorded
				// under the same preferences file.
				fd.setFilterPath(DirectoryTracker.lastDirectory("SwordfishIII.xml"));
				String file = fd.open();
				if (file != null) {
					csvText.setText(file);
					DirectoryTracker.saveDirectory(fd.getFilterPath(), "SwordfishIII.xml");
				}
			}
		});

		Label dbLabel = new Label(files, SWT.NONE);
		dbLabel.setText(Messages.getString("CsvConverterDialog.5")); //$NON-NLS-1$

		databases = new Combo(files,SWT.SINGLE | SWT.READ_ONLY);
		databases.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Lists the databases to import into; the combo is read-only, so the only possible text is
		// a listed name or empty.
		databases.setItems(CommonFunctions.Vector2StringArray( DatabaseList.getDatabaseNames()));

		Group options = new Group(shell, SWT.NONE);
		options.setText(Messages.getString("CsvConverterDialog.6")); //$NON-NLS-1$
		options.setLayout(new GridLayout(2, false));
		options.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label encLabel = new Label(options, SWT.NONE);
		encLabel.setText(Messages.getString("CsvConverterDialog.7")); //$NON-NLS-1$

		encCombo = new Combo(options, SWT.SINGLE | SWT.READ_ONLY);
		encCombo.setItems(TextUtil.getPageCodes());
		encCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		encCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				testFile(true);
			}
		});

		Label colLabel = new Label(options, SWT.NONE);
		colLabel.setText(Messages.getString("CsvConverterDialog.8")); //$NON-NLS-1$

		colCombo = new Combo(options, SWT.DROP_DOWN);
		// Tab is shown as a word because a tab character cannot be typed in a combo field;
		// testFile and convertFile map it to a tab.
		colCombo.setItems(new String[] { ",", ";", ":", "|", "Tab" }); //$NON-NLS-1$
		colCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		colCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				testFile(true);
			}
		});

		Label textLabel = new Label(options, SWT.NONE);
		textLabel.setText(Messages.getString("CsvConverterDialog.9")); //$NON-NLS-1$

		textCombo = new Combo(options, SWT.DROP_DOWN);
		// The empty first choice lets the user import without a text delimiter.
		textCombo.setItems(new String[] { "", "\"", "'" }); //$NON-NLS-1$
		textCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				testFile(true);
			}
		});

		Group colGroup = new Group(shell, SWT.NONE);
		colGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		colGroup.setText(Messages.getString("CsvConverterDialog.10")); //$NON-NLS-1$
		colGroup.setLayout(new GridLayout(2, false));

		langsTable = new Table(colGroup, SWT.READ_ONLY | SWT.SINGLE | SWT.V_SCROLL| SWT.BORDER);
		langsTable.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Sizes the column list to about six rows before packing.
		data.heightHint = langsTable.getItemHeight() * 6;
		langsTable.setLayoutData(data);

		TableColumn langCol = new TableColumn(langsTable, SWT.NONE);
		langCol.setText(Messages.getString("CsvConverterDialog.11")); //$NON-NLS-1$

		Composite buttons = new Composite(colGroup, SWT.NONE);
		buttons.setLayout(new GridLayout());

		Button setLangs = new Button(buttons, SWT.PUSH);
		setLangs.setText(Messages.getString("CsvConverterDialog.12")); //$NON-NLS-1$
		setLangs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setLangs.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// langsTable has items only after a successful test, so tagging first needs a
				// scanned file.
				if (langsTable.getItemCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING| SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.13")); //$NON-NLS-1$
					box.open();
					return;
				}
				TableItem[] selected = langsTable.getSelection();
				if (selected.length == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING| SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.14")); //$NON-NLS-1$
					box.open();
					return;
				}
				// The selected item's index is also the matching preview column, because testFile
				// builds both lists with maxColumns entries in the same order.
				int index = langsTable.getSelectionIndex();

				// An untagged column has no type; it is passed as an empty string so the editor
				// opens with no preset.
				String type = (String) selected[0].getData("type");
				if (type == null) {
					type = "";
				}
				String language = "";
				if (type.equals("entry")) {
					language = (String) selected[0].getData("lang");
				}
				// The editor gets the current type and, for entries, the current language; if it
				// is not cancelled, its result replaces the item's data and text and the header of
				// the matching preview column.
				CSVColumnEditor editor = new CSVColumnEditor(shell, type,
						language);
				editor.show();
				if (!editor.wasCancelled()) {
					type = editor.getType();
					selected[0].setData("type", type);
					if (type.equals("comment")) {
						selected[0].setText("Comment");
						table.getColumn(index).setText("Comment");
					}
					if (type.equals("entry")) {
						language = editor.getLanguage();
						selected[0].setData("lang", language);
						selected[0].setText(TextUtil.getLanguageName(language));
						table.getColumn(index).setText(TextUtil.getLanguageName(language));
					}
					if (type.equals("ignore")) {
						selected[0].setText(Messages.getString("CsvConverterDialog.15")); //$NON-NLS-1$
						table.getColumn(index).setText(Messages.getString("CsvConverterDialog.16")); //$NON-NLS-1$
					}
				}
			}
		});

		Button save = new Button(buttons, SWT.PUSH);
		save.setText(Messages.getString("CsvConverterDialog.17")); //$NON-NLS-1$
		save.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		save.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (langsTable.getItemCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING| SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.18")); //$NON-NLS-1$
					box.open();
					return;
				}
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				String[] names = { Messages.getString("CsvConverterDialog.19"), Messages.getString("CsvConverterDialog.20") }; //$NON-NLS-1$ //$NON-NLS-2$
				String[] extensions = { "*.csvd", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				fd.setFilterPath(DirectoryTracker.lastDirectory("SwordfishIII.xml")); 
				String file = fd.open();
				if (file != null) {
					// The extension is added when missing, so a name typed as map is saved as
					// map.csvd.
					if (!file.endsWith(".csvd")) { //$NON-NLS-1$
						file += ".csvd"; //$NON-NLS-1$
					}
					try {
						output = new FileOutputStream(file);
						// Writes one line per column in order, as type|lang; for example an
						// English entry column writes entry|en.
						for (int i = 0; i < langsTable.getItemCount(); i++) {
							TableItem item = langsTable.getItem(i);
							String type = (String) item
									.getData("type");
							String lang = (String) item
									.getData("lang");
							// Missing values are written as a single space so each line still
							// holds two fields around the bar.
							if (type == null) {
								type = " ";
							}
							if (lang == null) {
								lang = " ";
							}
							writeStr(type + "|" + lang + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						// Closed only when every line was written; on an error the message of the
						// exception is shown.
						output.close();
					} catch (Exception e1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR| SWT.OK);
						box.setMessage(e1.getMessage());
						box.open();
					}
				}
			}
		});
		Button load = new Button(buttons, SWT.PUSH);
		load.setText(Messages.getString("CsvConverterDialog.21")); //$NON-NLS-1$
		load.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		load.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Loading needs the column list from a previous test, because tags are matched to
				// columns by position.
				if (langsTable.getItemCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING| SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.22")); //$NON-NLS-1$
					box.open();
					return;
				}
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				String[] names = { Messages.getString("CsvConverterDialog.23"), Messages.getString("CsvConverterDialog.24") }; //$NON-NLS-1$ //$NON-NLS-2$
				String[] extensions = { "*.csvd", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				fd.setFilterPath(DirectoryTracker.lastDirectory("SwordfishIII.xml")); 
				String file = fd.open();
				if (file != null) {
					try {
						// Read as UTF-8, the encoding writeStr uses when saving.
						InputStreamReader input = new InputStreamReader(
								new FileInputStream(file), "UTF-8"); //$NON-NLS-1$
						BufferedReader buffer = new BufferedReader(input);
						String line = ""; //$NON-NLS-1$
						Vector<String> lines = new Vector<String>();
						while ((line = buffer.readLine()) != null) {
							lines.add(line);
						}
						input.close();
						// A mapping is used only when its line count equals the current column
						// count; for example a mapping saved for 3 columns is refused for a
						// 4-column file.
						if (lines.size() != langsTable.getItemCount()) {
							MessageBox box = new MessageBox(shell,	SWT.ICON_WARNING | SWT.OK);
							box.setMessage(Messages.getString("CsvConverterDialog.25")); //$NON-NLS-1$
							box.open();
							return;
						}
						for (int i = 0; i < lines.size(); i++) {
							line = lines.get(i);
							// A line from a space-filled value matches none of the three types
							// below, so its item and header keep their current text.
							String[] parts = TextUtil.split(line, "|"); //$NON-NLS-1$
							String type = parts[0];
							String lang = parts[1];
							langsTable.getItem(i).setData("type", type);
							langsTable.getItem(i).setData("lang", lang); //$NON-NLS-1$
							if (type.equals("comment")) { //$NON-NLS-1$
								langsTable.getItem(i).setText(Messages.getString("CsvConverterDialog.26")); //$NON-NLS-1$
								table.getColumn(i).setText(Messages.getString("CsvConverterDialog.27")); //$NON-NLS-1$
							}
							if (type.equals("entry")) { //$NON-NLS-1$
								langsTable.getItem(i).setText(
										TextUtil.getLanguageName(lang));
								table.getColumn(i).setText(
										TextUtil.getLanguageName(lang));
							}
							if (type.equals("ignore")) { //$NON-NLS-1$
								langsTable.getItem(i).setText(Messages.getString("CsvConverterDialog.28")); //$NON-NLS-1$
								table.getColumn(i).setText(Messages.getString("CsvConverterDialog.29")); //$NON-NLS-1$
							}
						}
						langsTable.layout();
					} catch (Exception e1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR| SWT.OK);
						box.setMessage(e1.getMessage());
						box.open();
					}
				}
			}
		});

		Group preview = new Group(shell, SWT.NONE);
		preview.setText(Messages.getString("CsvConverterDialog.30")); //$NON-NLS-1$
		preview.setLayout(new GridLayout());
		preview.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The preview starts with no columns; testFile adds one per file column.
		table = new Table(preview, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = table.getItemHeight() * 6;
		table.setLayoutData(tableData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		Composite status = new Composite(preview, SWT.NONE);
		status.setLayout(new GridLayout(2, true));
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		rowsLabel = new Label(status, SWT.NONE);
		rowsLabel.setText(Messages.getString("CsvConverterDialog.31")); //$NON-NLS-1$
		rowsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		colsLabel = new Label(status, SWT.NONE);
		colsLabel.setText(Messages.getString("CsvConverterDialog.32")); //$NON-NLS-1$
		colsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(3, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button test = new Button(bottom, SWT.PUSH);
		test.setText(Messages.getString("CsvConverterDialog.33")); //$NON-NLS-1$
		test.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		test.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The Test button runs without the silent checks, so empty fields raise warnings.
				testFile(false);
			}
		});

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("CsvConverterDialog.34")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				convertFile();
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("CsvConverterDialog.35")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// Setting these combo texts fires their modify listeners, but csvText is still empty then,
		// so the silent tests return at once.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			// Defaults used when no preference is stored: UTF-16LE encoding, a double-quote
			// delimiter and a comma separator.
			encCombo.setText(prefs.get("importCSV", "charSet", "UTF-16LE")); //$NON-NLS-1$ //$NON-NLS-2$
			textCombo.setText(prefs.get("importCSV", "textDelimiter", "\"")); //$NON-NLS-1$ //$NON-NLS-2$
			colCombo.setText(prefs.get("importCSV", "colSeparator", ",")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The list column is sized only after pack, once the list's client area has its final
		// width.
		shell.pack();
		langCol.setWidth(langsTable.getClientArea().width);

	}

	/**
	 * Validates the inputs, builds langList from the column tags, writes the temporary TMX file
	 * and stores it in the selected database. Warnings return with the dialog still open; the
	 * shell closes only after the store step, whether it succeeded or not.
	 */
	private void convertFile() {
		try {
			if (csvText.getText().equals("")) { //$NON-NLS-1$
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING
						| SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.38")); //$NON-NLS-1$
				box.open();
				return;
			}
			if (databases.getText().equals("")) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING| SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.40")); 
				box.open();
				return;
			}
			if (encCombo.getText().equals("")) { //$NON-NLS-1$
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING	| SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.41")); //$NON-NLS-1$
				box.open();
				return;
			}
			if (colCombo.getText().equals("")) { //$NON-NLS-1$
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING	| SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.42")); //$NON-NLS-1$
				box.open();
				return; 
			}
			// maxColumns below 1 means no test has found data yet.
			if (maxColumns < 1) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.43")); //$NON-NLS-1$
				box.open();
				return;
			}
			langList = new Hashtable<String, Integer>();
			// langsTable holds maxColumns items after a test, so each column must carry a tag
			// before anything is written.
			for (int i = 0; i < maxColumns; i++) {
				TableItem item = langsTable.getItem(i);
				String type = (String) item.getData("type");
				if (type == null) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.44")); //$NON-NLS-1$
					box.open();
					return;
				}
				if (type.equals("entry")) {
					// Only entry columns go into langList; comment columns are read from the item
					// data in writeLine, and ignore columns are never read.
					langList.put((String) item.getData("lang"), new Integer(i));
				}
			}

			String fileName = csvText.getText();
			String encoding = encCombo.getText();
			// Reads the current delimiter and separator again so the parse uses the same settings
			// the user sees.
			delimiter = textCombo.getText();
			separator = colCombo.getText();
			if (separator.equals("Tab")) {
				separator = "\t";
			}
			Date start = new Date();
			// Indeterminate progress window, shown while the temporary file is written.
			ProgressDialog progress = new ProgressDialog(shell, Messages.getString("CsvConverterDialog.36"), Messages.getString("CsvConverterDialog.37"), ProgressDialog.NO_BARS);
			progress.open();
			InputStreamReader input = new InputStreamReader( new FileInputStream(fileName), encoding);
			BufferedReader buffer = new BufferedReader(input);
			String line = ""; //$NON-NLS-1$
			intermediary = File.createTempFile("temp", ".tmx");

			// Opens output on the temporary file and writes the TMX prologue; it must run before
			// writeLine, and closeFile must end the body.
			writeHeader();
			while ((line = buffer.readLine()) != null) {
				// Rows whose column count differs from the scan's maximum are skipped, such as
				// empty lines, which count 0.
				int count = countColumns(line);
				if (count != maxColumns) {
					continue;
				}
				writeLine(line);
			}
			closeFile();
			input.close();
			progress.close();
			
			ProgressDialog progressDialog = new ProgressDialog(shell, Messages.getString("CsvConverterDialog.36"), new File(fileName).getName(), ProgressDialog.SINGLE_BAR);
			progressDialog.open();
		
			try {
				SwordfishTM tmdb = new SwordfishTM(databases.getText(),SWT.NONE);
				// The first two values of the returned array and the elapsed time fill the summary
				// message.
				int[] result = tmdb.storeTMX(intermediary.getAbsolutePath(), System.getProperty("user.name"), "", "", "",true, progressDialog);
				tmdb.close();
				intermediary.delete();
				progressDialog.close();
				Date now = new Date();
				// Elapsed time in milliseconds from the start of the conversion, formatted by
				// calcTime.
				long duration = now.getTime() - start.getTime();
				String elapsed = TextUtil.calcTime(duration);
				MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION| SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("CsvConverterDialog.50")); //$NON-NLS-1$
				box.setMessage((mf.format(new Object[]{ result[0]+"", result[1]+"", elapsed })));
				box.open();
		
			} catch (Exception e) {
				// A failed store closes the progress window and shows the error, and the code then
				// goes on to save the preferences and close the shell.
				progressDialog.close();
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR	| SWT.OK);
				box.setMessage(e.getMessage());
				box.open();
			}

			// save settings for future use
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			// Stores the combo texts themselves, so Tab is saved as the word and restored into
			// colCombo that way.
			prefs.save("importCSV", "charSet", encCombo.getText());
			prefs.save("importCSV", "textDelimiter", textCombo.getText());
			prefs.save("importCSV", "colSeparator", colCombo.getText());

			shell.close();

		} catch (Exception ex) {
			// Errors before the store step, such as an unreadable file or an unknown encoding, are
			// shown and leave the dialog open.
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR	| SWT.OK);
			box.setMessage(ex.getMessage());
			box.open();
		}
	}

	/**
	 * Closes the body and root elements opened by writeHeader, then closes the temporary file.
	 */
	private void closeFile() throws UnsupportedEncodingException, IOException {
		writeStr("</body>\n"); //$NON-NLS-1$
		writeStr("</tmx>\n"); //$NON-NLS-1$
		output.close();
	}

	/**
	 * Opens output on the temporary file and writes a TMX 1.4 header with srclang *all*, because
	 * any tagged column may serve as source.
	 */
	private void writeHeader() throws UnsupportedEncodingException, IOException {
		output = new FileOutputStream(intermediary.getAbsolutePath());
		writeStr("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		writeStr("<tmx version=\"1.4\">\n" //$NON-NLS-1$
				+ "<header srclang=\"*all*\" creationtool=\"Swordfish\" creationtoolversion=\"3.0-13\" segtype=\"block\" o-tmf=\"csv\" adminlang=\"en\" datatype=\"unknown\"/>\n"); //$NON-NLS-1$
		writeStr("<body>\n");
	}

	/**
	 * Builds one tu per row: every comment column joins into one note, and each entry column with
	 * text becomes a tuv under its language. The unit is written only with two or more tuvs. For
	 * example, with columns en, fr and comment, the row Hello,Bonjour,greeting gives a note and
	 * two tuvs and is written, while Hello,,x gives one tuv and is dropped.
	 */
	private void writeLine(String line) throws IOException {
		StringBuffer entry = new StringBuffer();
		int count = 0;
		entry.append("  <tu>\n");
		String[] entries = getEntries(line);
		// getEntries returns null for an empty line or a row with another column count; the count
		// then stays 0 and nothing is written.
		if (entries != null) {
			StringBuffer buffer1 = new StringBuffer();
			for (int i = 0; i < maxColumns; i++) {
				String type = (String) langsTable.getItem(i).getData("type");
				// Every type is set here, because convertFile refused to start while any column
				// lacked a tag.
				if (type.equals("comment")) {
					buffer1.append(entries[i] + "\n");
				}
			}
			// Comments are joined with newlines and then trimmed, and the note is left out when
			// only blank comments remain.
			if (!buffer1.toString().trim().equals("")) {
				entry.append("    <note>"
						+ TextUtil.cleanString(buffer1.toString()).trim()
						+ "</note>\n");
			}
			// The tuvs follow the Hashtable's key order, which need not be the column order.
			Enumeration<String> keys = langList.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				int pos = (langList.get(key)).intValue();
				if (entries[pos].equals("")) {
					continue;
				}
				entry.append("    <tuv xml:lang=\"" + key + "\">\n");
				entry.append("      <seg>"
						+ TextUtil.cleanString(entries[pos]).trim() + "</seg>\n");
				entry.append("    </tuv>\n");
				count++;
			}
		}
		entry.append("  </tu>\n");
		if (count >= 2) {
			// only units with at least two variants are written
			writeStr(entry.toString());
		}
	}

	/**
	 * Splits a line into exactly maxColumns fields, dropping text delimiters and keeping
	 * separators that appear between them. For example, with separator , and delimiter ", the line
	 * "a,b",c yields a,b and c.
	 */
	private String[] getEntries(String line) {
		int size = line.length();
		if (size == 0) {
			return null;
		}
		// countColumns toggles on the same characters as the loop below, so a matching count
		// guarantees that the loop produces exactly maxColumns fields.
		if (countColumns(line) != maxColumns) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		Vector<String> vector = new Vector<String>();
		String[] strings = new String[maxColumns];
		String c;
		String p; 
		boolean inDelimiters = false;
		for (int i = 0; i < size; i++) {
			// Each character becomes a one-character string, so a delimiter or separator longer
			// than one character never matches.
			c = "" + line.charAt(i);
			p = "";
			if (i > 0) {
				p = "" + line.charAt(i - 1);
			}
			// A delimiter directly after a closing delimiter keeps one literal copy. With delimiter
			// " the field "a""b" yields a"b, and the surrounding delimiters are dropped.
			if (c.equals(delimiter)) {
				if (p.equals(delimiter) && !inDelimiters) {
					buffer.append(c);
				}
				inDelimiters = !inDelimiters;
			} else {
				if (!inDelimiters && c.equals(separator)) {
					vector.add(buffer.toString());
					// A separator outside delimiters ends the field and starts a new buffer.
					buffer = null;
					buffer = new StringBuffer();
				} else {
					buffer.append(c);
				}
			}
		}
		// The last field is added after the loop, so a trailing separator yields an empty last
		// field.
		vector.add(buffer.toString());
		for (int i = 0; i < vector.size(); i++) {
			strings[i] = (String) vector.get(i);
		}
		return strings;
	}

	/**
	 * Always encodes as UTF-8, which matches the XML declaration in writeHeader and the reader
	 * used when a mapping is loaded.
	 */
	private void writeStr(String string) throws UnsupportedEncodingException,	IOException {
		output.write(string.getBytes("UTF-8"));
	}

	/**
	 * Scans the whole file to find maxColumns and the row count, then rebuilds the preview and,
	 * when the column count changed, the column list. silent is true for field listeners, which
	 * return quietly on incomplete input; the Test button passes false and gets warnings.
	 */
	void testFile(boolean silent) {
		if (silent) {
			// silently return when a required field is empty or the file name is not complete yet
			if (csvText.getText().equals("") || !new File(csvText.getText()).isFile()) { //$NON-NLS-1$
				return;
			}
			if (encCombo.getText().equals("")) { //$NON-NLS-1$
				return;
			}
			if (colCombo.getText().equals("")) { //$NON-NLS-1$
				return;
			}
		}
		if (csvText.getText().equals("")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("CsvConverterDialog.56")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (encCombo.getText().equals("")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("CsvConverterDialog.57")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (colCombo.getText().equals("")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("CsvConverterDialog.58")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			String fileName = csvText.getText();
			String encoding = encCombo.getText();
			delimiter = textCombo.getText();
			separator = colCombo.getText();
			if (separator.equals("Tab")) {
				separator = "\t";
			}
			// Reset before the scan so the value reflects only this file and these settings.
			maxColumns = 0;

			InputStreamReader input = new InputStreamReader(new FileInputStream(fileName), encoding);
			BufferedReader buffer = new BufferedReader(input);
			String line = "";
			Vector<String> lines = new Vector<String>();
			int rows = 0;
			while ((line = buffer.readLine()) != null) {
				int count = countColumns(line);
				if (count > maxColumns) {
					maxColumns = count;
				}
				// Only the first 20 lines are kept for the preview, and createItems may skip some
				// of them, so fewer rows can show; rows counts every line, empty ones included.
				if (lines.size() < 20) {
					lines.add(line);
				}
				rows++;
			}
			input.close();
			// An empty file, or one with only empty lines, leaves the count at 0, and the old
			// preview and tags are kept.
			if (maxColumns < 1) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING	| SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.59")); //$NON-NLS-1$
				box.open();
				return;
			}
			// Clears the old rows and disposes the old columns before new ones are added for the
			// new count.
			table.removeAll();
			TableColumn[] oldCols = table.getColumns();
			for (int i = 0; i < oldCols.length; i++) {
				oldCols[i].dispose();
			}
			// Shares the visible width among the columns with a floor of 100 pixels; for example
			// 600 pixels over 3 columns gives 200 each, and over 10 columns the floor gives 100
			// and the table scrolls.
			int colWidth = table.getClientArea().width / maxColumns;
			if (colWidth < 100) {
				colWidth = 100;
			}
			for (int i = 0; i < maxColumns; i++) {
				TableColumn col = new TableColumn(table, SWT.NONE);
				col.setText((i + 1) + "");
				col.setWidth(colWidth);
			}
			for (int i = 0; i < lines.size(); i++) {
				createItems((String) lines.get(i));
			}
			table.layout();
			MessageFormat mf1 = new MessageFormat(Messages.getString("CsvConverterDialog.60")); //$NON-NLS-1$
			MessageFormat mf2 = new MessageFormat(Messages.getString("CsvConverterDialog.61")); //$NON-NLS-1$
			rowsLabel.setText(mf1.format(new Object[] { rows + "" }));
			colsLabel.setText(mf2.format(new Object[] { maxColumns + "" }));
			// A changed column count drops all tags and numbers the items again; an equal count
			// keeps the tags and copies their texts onto the new headers.
			if (langsTable.getItemCount() != maxColumns) {
				langsTable.removeAll();
				for (int i = 0; i < maxColumns; i++) {
					TableItem item = new TableItem(langsTable, SWT.NONE);
					item.setText("" + (i + 1));
				}
			} else {
				for (int i = 0; i < maxColumns; i++) {
					table.getColumn(i).setText(langsTable.getItem(i).getText());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(ex.getMessage());
			box.open();
		}
	}

	/**
	 * Parses a line the same way as getEntries and adds it as a preview row, skipping empty lines,
	 * lines with another column count and rows whose fields are all empty.
	 */
	private void createItems(String line) {
		int size = line.length();
		if (size == 0) {
			return;
		}
		if (countColumns(line) != maxColumns) {
			return;
		}
		StringBuffer buffer = new StringBuffer();
		Vector<String> vector = new Vector<String>();
		String[] strings = new String[maxColumns];
		String c;
		String p; 
		boolean inDelimiters = false;
		for (int i = 0; i < size; i++) {
			c = "" + line.charAt(i);
			p = "";
			if (i > 0) {
				p = "" + line.charAt(i - 1);
			}
			if (c.equals(delimiter)) {
				if (p.equals(delimiter) && !inDelimiters) {
					buffer.append(c);
				}
				inDelimiters = !inDelimiters;
			} else {
				if (!inDelimiters && c.equals(separator)) {
					vector.add(buffer.toString());
					buffer = null;
					buffer = new StringBuffer();
				} else {
					buffer.append(c);
				}
			}
		}
		vector.add(buffer.toString());
		for (int i = 0; i < vector.size(); i++) {
			strings[i] = (String) vector.get(i);
		}
		boolean add = false;
		for (int i = 0; i < strings.length; i++) {
			if (!strings[i].equals("")) {
				add = true;
				break;
			}
		}
		if (add) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(strings);
		}
	}

	/**
	 * Counts fields as one more than the separators found outside delimiters, and returns 0 for an
	 * empty line. Each delimiter toggles the quoted state, so a doubled delimiter leaves it
	 * unchanged, and an unclosed one keeps the rest of the line in one field. For example
	 * a,"b,c",d gives 3.
	 */
	private int countColumns(String line) {
		int size = line.length();
		if (size == 0) {
			return 0;
		}
		String c;
		boolean inDelimiters = false;
		int count = 1;
		for (int i = 0; i < size; i++) {
			c = "" + line.charAt(i);
			if (c.equals(delimiter)) {
				inDelimiters = !inDelimiters;
			}
			if (!inDelimiters && c.equals(separator)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Opens the shell and runs the SWT event loop, returning to the caller only after the shell is
	 * disposed.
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
