/*
 * Converts a delimited text file into a glossary XML file, in a modal SWT dialog where the user
 * picks the source file, its encoding, column separator and text delimiter, then gives each column
 * a role. testFile scans the source to set the shared delimiter, separator and maxColumns fields,
 * fills the preview with the first 20 lines and builds one langsTable row per column. Each row
 * carries "type" and "lang" data, set through the column editor or loaded from a .pref file.
 * convertFile turns those rows into language-to-column maps and streams matching lines through
 * writeHeader, writeLine and closeFile, which share the output stream. Conversion depends on a
 * prior successful testFile, since maxColumns must be at least 1.
 */
package com.velnelin.anchovy;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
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

public class CsvConverterDialog extends Dialog {

	private Shell shell;
	private Display display;
	private Text csvText;
	private Text glsText;
	private Combo encCombo;
	private Combo colCombo;
	private Combo textCombo;
	/**
	 * Text delimiter and column separator, copied from the combos by testFile and convertFile and
	 * read by the parsing helpers; "Tab" in the separator combo is stored here as a real tab
	 * character.
	 */
	private String delimiter;
	private String separator;
	/**
	 * Largest column count found by the last testFile scan; only lines with exactly this many
	 * columns are previewed or converted, and langsTable holds one row per column.
	 */
	private int maxColumns;
	private Table table;
	private Table langsTable;
	private Label rowsLabel;
	private Label colsLabel;
	/**
	 * Stream shared by writeHeader, writeStr and closeFile during conversion, and reused by the
	 * save-settings button; writeStr writes to whichever stream was opened last.
	 */
	private FileOutputStream output;
	/**
	 * Map each language code to the column index holding its term (langList) or its definition
	 * (defList); rebuilt on each conversion, and a later column with the same language replaces an
	 * earlier one.
	 */
	private Hashtable<String, Integer> langList;
	private Hashtable<String, Integer> defList;

	/**
	 * Builds the whole widget tree, restores the last used encoding, delimiter and separator, and
	 * packs the shell; the dialog is not visible until show is called.
	 */
	public CsvConverterDialog(Shell parent) {
		super(parent);
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("CsvConverterDialog.0")); //$NON-NLS-1$
		display = shell.getDisplay();
		shell.setLayout(new GridLayout());
		// Two Files Group
		Composite files = new Composite(shell, SWT.NONE);
		files.setLayout(new GridLayout(3, false));
		files.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// CSV file
		Label csvLabel = new Label(files, SWT.NONE);
		csvLabel.setText(Messages.getString("CsvConverterDialog.1")); //$NON-NLS-1$
		csvText = new Text(files, SWT.BORDER);
		csvText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Every edit of the path re-runs a silent preview, so the preview follows typing once the
		// path names an existing file.
		csvText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				testFile(true);
			}
		});
		Button csvBrowse = new Button(files, SWT.PUSH);
		csvBrowse.setText(Messages.getString("CsvConverterDialog.2")); //$NON-NLS-1$
		csvBrowse.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// empty
			}
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				String[] extensions = {"*.csv","*.txt","*.*"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String[] names = {Messages.getString("CsvConverterDialog.5"),"Plain Text Files [*.txt]",Messages.getString("CsvConverterDialog.14")};	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(names);
				// All file dialogs here read and save the remembered folder under the same key, so
				// browsing in one starts where the last one ended.
				fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
				String file = fd.open();
				if (file != null) {
					csvText.setText(file);
					// The output path is suggested only when the field is still empty, so a path
					// the user chose is not overwritten, e.g. data.csv gives data.csv.gls.
					if (glsText.getText().equals("")) { //$NON-NLS-1$
						glsText.setText(file + ".gls"); //$NON-NLS-1$
					}
					DirectoryTracker.saveDirectory(fd.getFilterPath(), "anchovy.xml"); //$NON-NLS-1$
				}
			}
		});
		// GlossML file
		Label glsLabel = new Label(files, SWT.NONE);
		glsLabel.setText(Messages.getString("CsvConverterDialog.9")); //$NON-NLS-1$
		glsText = new Text(files, SWT.BORDER);
		glsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button glsBrowse = new Button(files, SWT.PUSH);
		glsBrowse.setText(Messages.getString("CsvConverterDialog.10")); //$NON-NLS-1$
		glsBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				fd.setFilterExtensions(new String[] {"*.gls","*.*"}); //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
				String file = fd.open();
				if (file != null) {
					glsText.setText(file);
					DirectoryTracker.saveDirectory(fd.getFilterPath(), "anchovy.xml"); //$NON-NLS-1$
				}
			}
		});
		// Options Group
		Group options = new Group(shell, SWT.NONE);
		options.setText(Messages.getString("CsvConverterDialog.11")); //$NON-NLS-1$
		options.setLayout(new GridLayout(2, false));
		options.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label encLabel = new Label(options, SWT.NONE);
		encLabel.setText(Messages.getString("CsvConverterDialog.12")); //$NON-NLS-1$
		encCombo = new Combo(options, SWT.DROP_DOWN | SWT.READ_ONLY);
		encCombo.setItems(TextUtil.getPageCodes());
		encCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		encCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				testFile(true);
			}
		});
		Label colLabel = new Label(options, SWT.NONE);
		colLabel.setText(Messages.getString("CsvConverterDialog.13")); //$NON-NLS-1$
		colCombo = new Combo(options, SWT.DROP_DOWN);
		// The combo is editable, so any typed text is accepted; only the word Tab is converted,
		// into a tab character, before parsing.
		colCombo.setItems(new String[] {",",";",":","|","Tab"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		colCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		colCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				testFile(true);
			}
		});
		Label textLabel = new Label(options, SWT.NONE);
		textLabel.setText(Messages.getString("CsvConverterDialog.19")); //$NON-NLS-1$
		textCombo = new Combo(options, SWT.DROP_DOWN);
		// The empty first item lets the user turn off quote handling.
		textCombo.setItems(new String[] {"","\"","'"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		textCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				testFile(true);
			}
		});
		// Columns Group
		Group colGroup = new Group(shell, SWT.NONE);
		colGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		colGroup.setText(Messages.getString("CsvConverterDialog.23")); //$NON-NLS-1$
		colGroup.setLayout(new GridLayout(2, false));
		langsTable = new Table(colGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
		langsTable.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Sizes both tables to show about six rows before they scroll.
		data.heightHint = langsTable.getItemHeight()*6;
		langsTable.setLayoutData(data);
		TableColumn langCol = new TableColumn(langsTable, SWT.NONE); 
		langCol.setText(Messages.getString("CsvConverterDialog.24")); //$NON-NLS-1$
		Composite buttons = new Composite(colGroup, SWT.NONE);
		buttons.setLayout(new GridLayout());
		Button setLangs = new Button(buttons, SWT.PUSH);
		setLangs.setText(Messages.getString("CsvConverterDialog.25")); //$NON-NLS-1$
		setLangs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setLangs.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				//empty
			}
			public void widgetSelected(SelectionEvent e) {
				if (langsTable.getItemCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.26")); //$NON-NLS-1$
					box.open();
					return;
				}
				TableItem[] selected = langsTable.getSelection();
				if (selected.length == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.27")); //$NON-NLS-1$
					box.open();
					return;
				}
				// Both tables share column order, so the selected row index is also the index of
				// the matching preview column header.
				int index = langsTable.getSelectionIndex();
				// An unassigned row has no "type" data; it is passed to the editor as an empty
				// string rather than null.
				String type = (String) selected[0].getData("type"); //$NON-NLS-1$
				if (type == null) {
					type = ""; //$NON-NLS-1$
				}
				String language = ""; //$NON-NLS-1$
				// Language is only meaningful for term and definition columns, so other types open
				// the editor with no language.
				if (type.equals("term") || type.equals("def")) { //$NON-NLS-1$ //$NON-NLS-2$
					language = (String) selected[0].getData("lang"); //$NON-NLS-1$
				}
				// The editor is modal; show returns only after it closes, and nothing changes if
				// it was cancelled.
				CSVColumnEditor editor = new CSVColumnEditor(shell, type, language);
				editor.show();
				if (!editor.wasCancelled()) {
					type = editor.getType();
					selected[0].setData("type", type); //$NON-NLS-1$
					if (type.equals("comment")) { //$NON-NLS-1$
						selected[0].setText("Comment"); //$NON-NLS-1$
						table.getColumn(index).setText("Comment"); //$NON-NLS-1$
					}
					// Term columns are labelled with the full language name, while definition
					// columns below use the language code inside a formatted message.
					if (type.equals("term")) { //$NON-NLS-1$
						language = editor.getLanguage();
						selected[0].setData("lang", language); //$NON-NLS-1$
						selected[0].setText(TextUtil.getLanguageName(language));
						table.getColumn(index).setText(TextUtil.getLanguageName(language));
					}
					if (type.equals("def")) { //$NON-NLS-1$
						language = editor.getLanguage();
						selected[0].setData("lang", language); //$NON-NLS-1$
						MessageFormat mf = new MessageFormat(Messages.getString("CsvConverterDialog.42")); //$NON-NLS-1$
						selected[0].setText(mf.format(new Object[] {language}));
						table.getColumn(index).setText(mf.format(new Object[] {language}));
					}
					if (type.equals("ignore")) { //$NON-NLS-1$
						selected[0].setText(Messages.getString("CsvConverterDialog.4")); //$NON-NLS-1$
						table.getColumn(index).setText(Messages.getString("CsvConverterDialog.7")); //$NON-NLS-1$
					}
				}
			}
		});
		Button save = new Button(buttons, SWT.PUSH);
		save.setText(Messages.getString("CsvConverterDialog.43")); //$NON-NLS-1$
		save.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		save.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// empty
			}
			public void widgetSelected(SelectionEvent e) {
				if (langsTable.getItemCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.44")); //$NON-NLS-1$
					box.open();
					return;
				}
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				String[] names = {Messages.getString("CsvConverterDialog.45"),Messages.getString("CsvConverterDialog.46")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String[] extensions = {"*.pref","*.*"}; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
				String file = fd.open();
				if (file != null) {
					// The extension is forced so the load dialog's *.pref filter finds the file
					// again.
					if (!file.endsWith(".pref")) { //$NON-NLS-1$
						file += ".pref"; //$NON-NLS-1$
					}
					try {
						output = new FileOutputStream(file);
						for (int i=0 ; i<langsTable.getItemCount() ; i++) {
							TableItem item = langsTable.getItem(i);
							String type = (String)item.getData("type"); //$NON-NLS-1$
							String lang = (String)item.getData("lang"); //$NON-NLS-1$
							// Unassigned rows are written as a single space so each saved line
							// still has text on both sides of the bar, e.g. a comment column gives
							// "comment| ".
							if (type == null) {
								type = " "; //$NON-NLS-1$
							}
							if (lang == null) {
								lang = " "; //$NON-NLS-1$
							}
							// One line per column in table order; the load button depends on that
							// order and on the line count matching the column count.
							writeStr(type+"|"+lang+"\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						output.close();
					} catch (Exception e1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(e1.getMessage());
						box.open();
						return;
					}
				}
			}
		});
		Button load = new Button(buttons, SWT.PUSH);
		load.setText(Messages.getString("CsvConverterDialog.57")); //$NON-NLS-1$
		load.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		load.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// empty
			}
			public void widgetSelected(SelectionEvent e) {
				if (langsTable.getItemCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.58")); //$NON-NLS-1$
					box.open();
					return;
				}
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				String[] names = {Messages.getString("CsvConverterDialog.59"),Messages.getString("CsvConverterDialog.60")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String[] extensions = {"*.pref","*.*"}; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
				String file = fd.open();
				if (file != null) {
					try {
						// Settings files are read as UTF-8, the same encoding writeStr uses to
						// save them.
						InputStreamReader input = new InputStreamReader(new FileInputStream(file), "UTF-8"); //$NON-NLS-1$
						BufferedReader buffer = new BufferedReader(input);
						Vector<String> lines = new Vector<String>();
						String line = ""; //$NON-NLS-1$
						while ((line = buffer.readLine()) != null) {
							lines.add(line);
						}
						input.close();
						// A settings file made for a different number of columns is refused as a
						// whole, with no row changed.
						if (lines.size() != langsTable.getItemCount()) {
							MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
							box.setMessage(Messages.getString("CsvConverterDialog.65")); //$NON-NLS-1$
							box.open();
							return;
						}
						for (int i=0 ; i<lines.size() ; i++) {
							line = lines.get(i);
							// Each line is split at the bar into type and language, the reverse of
							// the save format.
							String[] parts = TextUtil.split(line,"|"); //$NON-NLS-1$
							String type = parts[0];
							String lang = parts[1];
							langsTable.getItem(i).setData("type", type); //$NON-NLS-1$
							langsTable.getItem(i).setData("lang", lang); //$NON-NLS-1$
							if (type.equals("comment")) { //$NON-NLS-1$
								langsTable.getItem(i).setText(Messages.getString("CsvConverterDialog.70")); //$NON-NLS-1$
								table.getColumn(i).setText(Messages.getString("CsvConverterDialog.71")); //$NON-NLS-1$
							}
							if (type.equals("term")) { //$NON-NLS-1$
								langsTable.getItem(i).setText(TextUtil.getLanguageName(lang));
								table.getColumn(i).setText(TextUtil.getLanguageName(lang));
							}
							if (type.equals("def")) { //$NON-NLS-1$
								langsTable.getItem(i).setData("lang", lang); //$NON-NLS-1$
								MessageFormat mf = new MessageFormat(Messages.getString("CsvConverterDialog.75")); //$NON-NLS-1$
								langsTable.getItem(i).setText(mf.format(new Object[] {lang}));
								table.getColumn(i).setText(mf.format(new Object[] {lang}));
							}
							if (type.equals("ignore")) { //$NON-NLS-1$
								langsTable.getItem(i).setText(Messages.getString("CsvConverterDialog.4")); //$NON-NLS-1$
								table.getColumn(i).setText(Messages.getString("CsvConverterDialog.7")); //$NON-NLS-1$
							}
						}
						langsTable.layout();
					} catch (Exception e1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(e1.getMessage());
						box.open();
						return;
					}
				}
			}
		});
		// Preview Group
		Group preview = new Group(shell, SWT.NONE);
		preview.setText(Messages.getString("CsvConverterDialog.76")); //$NON-NLS-1$
		preview.setLayout(new GridLayout());
		preview.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		table = new Table(preview, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = table.getItemHeight()*6;
		table.setLayoutData(tableData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		Composite status = new Composite(preview, SWT.NONE);
		status.setLayout(new GridLayout(2, true));
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rowsLabel = new Label(status, SWT.NONE);
		rowsLabel.setText(Messages.getString("CsvConverterDialog.77")); //$NON-NLS-1$
		rowsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		colsLabel = new Label(status, SWT.NONE);
		colsLabel.setText(Messages.getString("CsvConverterDialog.78")); //$NON-NLS-1$
		colsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Bottom Group
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(3, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button test = new Button(bottom, SWT.PUSH);
		test.setText(Messages.getString("CsvConverterDialog.79")); //$NON-NLS-1$
		test.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		test.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				//empty
			}
			public void widgetSelected(SelectionEvent e) {
				testFile(false);
			}
		});
		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("CsvConverterDialog.80")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// empty
			}
			public void widgetSelected(SelectionEvent e) {
				convertFile();
			}
		});
		// Cancel only closes the shell, which ends the event loop in show; nothing is written.
		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("CsvConverterDialog.81")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// empty
			}
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		
		// Restores the options saved by the last successful conversion, falling back to UTF-16LE,
		// a double quote and a comma; a failure here only prints the stack trace and leaves the
		// combos as they were.
		try {
			Preferences prefs = Preferences.getInstance("anchovy.xml"); //$NON-NLS-1$
			encCombo.setText(prefs.get("importCSV", "charSet", "UTF-16LE")); //$NON-NLS-1$ //$NON-NLS-2$
			textCombo.setText(prefs.get("importCSV", "textDelimiter", "\"")); //$NON-NLS-1$ //$NON-NLS-2$
			colCombo.setText(prefs.get("importCSV", "colSeparator", ",")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The shell is packed first so the language table has its real size before its single
		// column is stretched to the table's full client width.
		shell.pack();
		langCol.setWidth(langsTable.getClientArea().width);
	}
	
	/**
	 * Validates the input, assigns every column a role, then writes the glossary; any exception is
	 * reported in a message box and the dialog stays open.
	 */
	private void convertFile() {
		try {
			if (csvText.getText().equals("")) { //$NON-NLS-1$
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.92")); //$NON-NLS-1$
				box.open();
				return;
			}
			if (glsText.getText().equals("")) { //$NON-NLS-1$
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.94")); //$NON-NLS-1$
				box.open();
				return;
			}
			if (encCombo.getText().equals("")) { //$NON-NLS-1$
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.96")); //$NON-NLS-1$
				box.open();
				return;
			}
			if (colCombo.getText().equals("")) { //$NON-NLS-1$
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.98")); //$NON-NLS-1$
				box.open();
				return;
			}
			// maxColumns stays 0 until a preview has found columns, so this stops a conversion
			// that was never tested.
			if (maxColumns < 1) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.99")); //$NON-NLS-1$
				box.open();
				return;
			}
			langList = new Hashtable<String, Integer>();
			defList = new Hashtable<String, Integer>();
			// Every one of the maxColumns columns must have a type; the first unassigned one stops
			// the run with a warning.
			for (int i=0 ; i < maxColumns ; i++) {
				TableItem item = langsTable.getItem(i);
				String type = (String) item.getData("type"); //$NON-NLS-1$
				if (type == null) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("CsvConverterDialog.101")); //$NON-NLS-1$
					box.open();
					return;
				}
				if (type.equals("term")) { //$NON-NLS-1$
					langList.put((String)item.getData("lang"), Integer.valueOf(i)); //$NON-NLS-1$
				}
				if (type.equals("def")) { //$NON-NLS-1$
					defList.put((String)item.getData("lang"), Integer.valueOf(i)); //$NON-NLS-1$
				}
			}
			// A definition column needs a term column in the same language, since writeLine only
			// emits definitions inside a language's term entry.
			Enumeration<String> keys = defList.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (!langList.containsKey(key)) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					MessageFormat mf = new MessageFormat(Messages.getString("CsvConverterDialog.106")); //$NON-NLS-1$
					box.setMessage(mf.format(new Object[] {key}));
					box.open();
					return;
				}
			}
			String fileName = csvText.getText();
			String encoding = encCombo.getText();
			delimiter = textCombo.getText();
			separator = colCombo.getText();
			if (separator.equals("Tab")) { //$NON-NLS-1$
				separator = "\t"; //$NON-NLS-1$
			}
			// The source is read with the chosen encoding while the glossary is always written as
			// UTF-8.
			InputStreamReader input = new InputStreamReader(new FileInputStream(fileName), encoding);
			BufferedReader buffer = new BufferedReader(input);
			String line = ""; //$NON-NLS-1$
			writeHeader();
			// Lines whose column count differs from maxColumns, empty lines included, are skipped.
			while ((line = buffer.readLine()) != null) {
				int count = countColumns(line);
				if (count == maxColumns) {
					writeLine(line);
				}
			}
			closeFile();
			input.close();
			// Settings are saved only after a complete conversion, so a failed run leaves the
			// previous defaults in place.
			Preferences prefs = Preferences.getInstance("anchovy.xml"); //$NON-NLS-1$
			prefs.save("importCSV", "charSet", encCombo.getText()); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.save("importCSV", "textDelimiter", textCombo.getText()); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.save("importCSV", "colSeparator", colCombo.getText()); //$NON-NLS-1$ //$NON-NLS-2$
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(Messages.getString("CsvConverterDialog.8")); //$NON-NLS-1$
			box.open();
			shell.close();
		} catch (Exception ex) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(ex.getMessage());
			box.open();
			return;
		} 
	}
	
	/**
	 * Ends the root element and closes the stream; it must follow writeHeader, which opened it.
	 */
	private void closeFile() throws UnsupportedEncodingException,
			IOException {
		writeStr("</glossary>"); //$NON-NLS-1$
		output.close();
	}

	/**
	 * Opens the stream at the output path, replacing any existing file, and writes the XML
	 * declaration and the opening root element.
	 */
	private void writeHeader() throws UnsupportedEncodingException, IOException {
		output = new FileOutputStream(glsText.getText());
		writeStr("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		writeStr("<glossary version=\"1.0\"  srclang=\"*all*\" xmlns=\"http://www.velnelin.com/gml\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.velnelin.com/gml GlossML.xsd\">\n"); //$NON-NLS-1$
	}

	/**
	 * Builds one glossentry for a line and writes it only if at least one term column has text;
	 * comment and definition text alone never produce an entry.
	 */
	private void writeLine(String line) throws IOException {
		StringBuffer entry = new StringBuffer();
		boolean hasLang = false;
		entry.append("  <glossentry>\n"); //$NON-NLS-1$
		String[] entries = getEntries(line);
		if (entries != null) {
			StringBuffer buffer = new StringBuffer();
			// All comment columns are joined with line breaks into a single comment element, e.g.
			// columns "x" and "y" give "x\ny", trimmed and cleaned.
			for (int i=0 ; i < maxColumns ; i++) {
				String type = (String) langsTable.getItem(i).getData("type"); //$NON-NLS-1$
				if (type.equals("comment")) { //$NON-NLS-1$
					buffer.append(entries[i]+"\n"); //$NON-NLS-1$
				}
			}
			// The comment element is left out when every comment column is blank.
			if (!buffer.toString().trim().equals("")) { //$NON-NLS-1$
				entry.append("    <comment>"+TextUtil.cleanString(buffer.toString()).trim()+"</comment>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Hashtable enumeration order is not specified, so the order of langentry elements
			// inside an entry may differ from the column order.
			Enumeration<String> keys = langList.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				int pos = langList.get(key).intValue();
				// An empty term cell drops that language from the entry, along with its
				// definition.
				if (!entries[pos].equals("")) { //$NON-NLS-1$
					hasLang = true;
					entry.append("    <langentry xml:lang=\""+key+"\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
					entry.append("      <term>"+TextUtil.cleanString(entries[pos]).trim()+"</term>\n"); //$NON-NLS-1$ //$NON-NLS-2$
					// A definition is added only when its language also has a term, and only when
					// its cell is not empty.
					if (defList.containsKey(key)) {
						int defPos = defList.get(key).intValue();
						if (!entries[defPos].equals("")) { //$NON-NLS-1$
							entry.append("      <definition>"+TextUtil.cleanString(entries[defPos]).trim()+"</definition>\n"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					entry.append("    </langentry>\n"); //$NON-NLS-1$
				}
			}
		}
		entry.append("  </glossentry>\n"); //$NON-NLS-1$
		if (hasLang) {
			writeStr(entry.toString());
		}
	}

	/**
	 * Splits a line into exactly maxColumns fields, returning null for an empty line or one with a
	 * different column count.
	 */
	private String[] getEntries(String line) {
		int size = line.length();
		if (size == 0) {
			return null;
		}
		if (countColumns(line) != maxColumns) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		Vector<String> vector = new Vector<String>();
		String[] strings = new String[maxColumns];
		boolean inDelimiters = false;
		boolean closed = false;
		// Separators inside a delimited span are kept as text, and the delimiters themselves are
		// dropped; e.g. with " and , the line "a,b",c yields a,b and c.
		for (int i=0 ; i < size ; i++) {
			String c = ""+line.charAt(i); //$NON-NLS-1$
			if (c.equals(delimiter)) {
				// A delimiter right after the one that closed a quoted field is kept as a literal
				// one, so a doubled quote inside a quoted field becomes a single quote: "a""b"
				// yields a"b, and "" yields an empty field.
				if (closed) {
					buffer.append(c);
				}
				inDelimiters = !inDelimiters;
				closed = !inDelimiters;
			} else {
				closed = false;
				if (!inDelimiters && c.equals(separator)) {
					vector.add(buffer.toString());
					buffer = null;
					buffer = new StringBuffer();
				} else {
					buffer.append(c);
				}
			}
		}
		// The text after the last separator forms the final field; the column count check above
		// guarantees the vector has exactly maxColumns elements.
		vector.add(buffer.toString());
		for (int i=0 ; i<vector.size() ; i++) {
			strings[i] = vector.get(i);
		}

		return strings;
	}

	/**
	 * Every write encodes as UTF-8 to match the encoding given in the header.
	 */
	private void writeStr(String string) throws UnsupportedEncodingException, IOException {
		output.write(string.getBytes("UTF-8")); //$NON-NLS-1$
	}
	
	/**
	 * Scans the whole source file to set maxColumns and the total row count, redraws the preview
	 * from the first 20 lines, and rebuilds the language rows when the column count changes.
	 */
	private void testFile(boolean silent) {
		// Silent mode comes from the modify listeners, which fire on every edit. It returns
		// quietly while a required field is still empty, or the file name is not complete yet,
		// instead of warning.
		if (silent) {
			// A path that does not name an existing file is ignored while typing, so partial paths
			// do not raise errors.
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
		if (csvText.getText().equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("CsvConverterDialog.141")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (encCombo.getText().equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("CsvConverterDialog.143")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (colCombo.getText().equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("CsvConverterDialog.145")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			String fileName = csvText.getText();
			String encoding = encCombo.getText();
			delimiter = textCombo.getText();
			separator = colCombo.getText();
			if (separator.equals("Tab")) { //$NON-NLS-1$
				separator = "\t"; //$NON-NLS-1$
			}
			// Resetting before the scan makes maxColumns reflect only this file and these
			// settings, never an earlier preview.
			maxColumns = 0;
			InputStreamReader input = new InputStreamReader(new FileInputStream(fileName), encoding);
			BufferedReader buffer = new BufferedReader(input);
			String line = ""; //$NON-NLS-1$
			Vector<String> lines = new Vector<String>();
			int rows = 0;
			// The row count includes every line, even empty or malformed ones that the preview and
			// conversion skip.
			while ((line = buffer.readLine()) != null) {
				int count = countColumns(line);
				if (count > maxColumns) {
					maxColumns = count;
				}
				// Only the first 20 lines are kept for the preview, but the scan goes on to the
				// end so maxColumns covers the whole file.
				if (lines.size() < 20) {
					lines.add(line);
				}
				rows++;
			}
			input.close();
			if (maxColumns < 1) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("CsvConverterDialog.149")); //$NON-NLS-1$
				box.open();
				return;
			}
			// Items and columns are removed so the new column set can be built from scratch.
			table.removeAll();
			TableColumn[] oldCols = table.getColumns();
			for (int i= 0; i < oldCols.length; i++) {
				oldCols[i].dispose();
			}
			// Columns share the visible width evenly but never go below 100 pixels, e.g. 600
			// pixels over 3 columns gives 200, while over 10 columns 60 is raised to 100 and the
			// table scrolls.
			int colWidth = table.getClientArea().width/maxColumns; 
			if (colWidth < 100) {
				colWidth = 100;
			}
			for (int i=0 ; i < maxColumns ; i++) {
				TableColumn col = new TableColumn(table, SWT.NONE);
				col.setText(""+(i+1)); //$NON-NLS-1$
				col.setWidth(colWidth);
			}
			for (int i=0 ; i<lines.size() ; i++) {
				createItems(lines.get(i));
			}
			table.layout();
			MessageFormat mf1 = new MessageFormat(Messages.getString("CsvConverterDialog.151")); //$NON-NLS-1$
			MessageFormat mf2 = new MessageFormat(Messages.getString("CsvConverterDialog.152")); //$NON-NLS-1$
			rowsLabel.setText(mf1.format(new Object[] {""+rows})); //$NON-NLS-1$
			colsLabel.setText(mf2.format(new Object[] {""+maxColumns})); //$NON-NLS-1$
			// Role assignments survive a re-test with the same column count, and their labels are
			// copied onto the new preview headers; a different count discards them and numbers the
			// rows from 1.
			if (langsTable.getItemCount() != maxColumns) {
				langsTable.removeAll();
				for (int i=0 ; i < maxColumns ; i++) {
					TableItem item = new TableItem(langsTable, SWT.NONE);
					item.setText(""+(i+1)); //$NON-NLS-1$
				}
			} else {
				for (int i=0 ; i < maxColumns ; i++) {
					table.getColumn(i).setText(langsTable.getItem(i).getText()); 
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(ex.getMessage());
			box.open();
			return;
		} 
	}
	
	/**
	 * Adds one preview row for a line that has exactly maxColumns fields, splitting it the same
	 * way as getEntries.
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
		boolean inDelimiters = false;
		boolean closed = false;
		for (int i=0 ; i < size ; i++) {
			String c = ""+line.charAt(i); //$NON-NLS-1$
			if (c.equals(delimiter)) {
				if (closed) {
					buffer.append(c);
				}
				inDelimiters = !inDelimiters;
				closed = !inDelimiters;
			} else {
				closed = false;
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
		for (int i=0 ; i<vector.size() ; i++) {
			strings[i] = vector.get(i);
		}
		// Rows whose fields are all empty are left out, e.g. ",," with three columns gives three
		// empty strings and no row.
		boolean add = false;
		for (int i=0 ; i<strings.length ; i++) {
			if (!strings[i].equals("")) { //$NON-NLS-1$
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
	 * Counts fields as one more than the number of separators outside delimited spans, e.g.
	 * a,"b,c",d gives 3; an empty line counts as 0.
	 */
	private int countColumns(String line) {
		int size = line.length();
		if (size == 0) {
			return 0;
		}
		int count = 1;
		boolean inDelimiters = false;
		// A doubled delimiter toggles twice and leaves the state unchanged, matching how the
		// splitting methods treat it.
		for (int i=0 ; i < size ; i++) {
			String c = ""+line.charAt(i); //$NON-NLS-1$
			if (c.equals(delimiter)) {
				inDelimiters = !inDelimiters;
			}
			if (!inDelimiters && c.equals(separator)) {
				count = count +1;
			}
		}
		return count;
	}

	/**
	 * Opens the dialog and runs the event loop until the shell is disposed by Cancel or a finished
	 * conversion, so the caller blocks until then.
	 */
	public void show() {
		shell.open();
		while ( !shell.isDisposed() ) {
			if ( !display.readAndDispatch() ) {
				display.sleep();
			}
		}
	}
}
