/*
 * A modal SWT dialog that lets the user pick a dictionary file for each language and saves those
 * choices to dictionaries.xml in the preferences directory. The constructor builds the widgets. It
 * fills the dictionary combo from the "list" and "available.lst" files in the preferences
 * "dictionaries" folder, then loads any saved choices into a two-column table through fillTable.
 * Add puts or replaces one table row per language, Refresh opens DictionaryList and rebuilds the
 * combo, and Save rewrites the XML from the table rows. The table is the state shared by loading,
 * editing and saving, and show() blocks in the event loop until the shell is disposed.
 */
package com.velnelin.spell;

import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ConfigMyDictionaries extends Dialog {

	/**
	 * The dialog's own window, created on top of the parent; the Save and Cancel handlers dispose
	 * it by closing it, which ends show().
	 */
	Shell shell;
	private Display display;
	/**
	 * Holds dictionary file names that exist in the dictionaries folder; RefreshDictionaries
	 * clears and refills it.
	 */
	Combo dictionaries;
	/**
	 * One row per language, with the language name in column 0 and the dictionary file name in
	 * column 1; saveConfiguration writes exactly these rows.
	 */
	private Table table;

	public ConfigMyDictionaries(Shell parent) {
		super(parent, SWT.NONE);
		shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(Messages.getString("ConfigMyDictionaries.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();
		
		Composite middle = new Composite(shell,SWT.NONE);
		middle.setLayout(new GridLayout(3,false));
		middle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		Label list = new Label(middle,SWT.NONE);
		list.setText(Messages.getString("AspellConfig.18")); //$NON-NLS-1$
		GridData data = new GridData();
		data.horizontalSpan = 2;
		list.setLayoutData(data);
		
		Label dicsLabel = new Label(middle,SWT.NONE);
		dicsLabel.setText(Messages.getString("AspellConfig.19")); //$NON-NLS-1$
		
		final Combo langs = new Combo(middle,SWT.DROP_DOWN | SWT.READ_ONLY);
		langs.setItems(TextUtil.getLanguageNames());
		// Preselecting the first language means only the dictionary combo can lack a selection
		// when Add is pressed, provided the language list is not empty.
		langs.select(0);
		
		Button add = new Button(middle,SWT.PUSH);
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.setText(Messages.getString("ConfigMyDictionaries.18")); //$NON-NLS-1$
		
		dictionaries = new Combo(middle,SWT.DROP_DOWN | SWT.READ_ONLY);
		dictionaries.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Must run after the dictionaries combo exists, because it clears and fills that combo.
		RefreshDictionaries();
		
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// A combo with no selection returns -1, so Add does nothing until both a language
				// and a dictionary are chosen.
				if (langs.getSelectionIndex() >= 0 && dictionaries.getSelectionIndex() >=0) {
					// The combo shows language names, but addDicForLang matches rows by code, so
					// the chosen name is converted back to a code first.
					String lang = TextUtil.getLanguageCode(langs.getItem(langs.getSelectionIndex()));
					addDicForLang(lang,dictionaries.getItem(dictionaries.getSelectionIndex()));
				}
			}			
		});
		
		table = new Table(shell,SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		data = new GridData(GridData.FILL_BOTH);
		// Sizes the table to show about five rows before it scrolls.
		data.heightHint = table.getItemHeight() * 5;
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn col = new TableColumn(table,SWT.NONE);
		col.setText(Messages.getString("AspellConfig.21")); //$NON-NLS-1$
		TableColumn col2 = new TableColumn(table,SWT.MULTI);
		col2.setText(Messages.getString("AspellConfig.22")); //$NON-NLS-1$
		
		// Has to come after the table and both columns exist, since it adds rows through
		// addDicForLang.
		fillTable();

		Button refresh = new Button(shell,SWT.PUSH);
		refresh.setText(Messages.getString("ConfigMyDictionaries.1")); //$NON-NLS-1$
		refresh.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				DictionaryList config = new DictionaryList(shell);
				config.show();
				// Once config.show() returns, the combo is rebuilt from the folder so that its
				// contents match the files now on disk.
				RefreshDictionaries();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// nothing
			}			
		});
		
		Composite bottom = new Composite(shell,SWT.BORDER);
		bottom.setLayout(new GridLayout(2,true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button save = new Button(bottom,SWT.PUSH);
		save.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		save.setText(Messages.getString("AspellConfig.23")); //$NON-NLS-1$
		
		save.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// saveConfiguration catches and reports its own errors, so the dialog closes
				// whether or not the write succeeded.
				saveConfiguration();
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// nothing
			}
		});
		
		Button cancel = new Button(bottom,SWT.PUSH);
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.setText(Messages.getString("AspellConfig.24")); //$NON-NLS-1$
		
		cancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// nothing				
			}
		});

		shell.pack();
		
		// Column widths are set after pack() so that the client area has its real width; for a
		// width of 401 each column gets 200 pixels.
		int tableWidht = table.getClientArea().width;
		col.setWidth(tableWidht/2);
		col2.setWidth(tableWidht/2);
	}
	
	/**
	 * Parses the existing dictionaries.xml, empties its root and adds one dictionary element per
	 * table row, with a newline text node after each. It then writes the result back to the same
	 * path. A failed parse or write shows the ConfigMyDictionaries.8 message and leaves the file
	 * as it was before the write.
	 */
	void saveConfiguration() {
		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		try {
			String path = new File(Preferences.getPreferencesDir(),"dictionaries.xml").getAbsolutePath();
			doc= builder.build(path);
			Element root = doc.getRootElement();
			// Dropping all previous content makes the table the only source of what is saved.
			root.setContent(new Vector<Object>());
			root.addContent("\n"); //$NON-NLS-1$
			
			TableItem[] items = table.getItems();
			for(int i=0 ; i<items.length ; i++) {
				Element e = new Element("dictionary"); //$NON-NLS-1$
				// The table holds language names, so each name is turned back into a code for the
				// xml:lang attribute.
				e.setAttribute("xml:lang",TextUtil.getLanguageCode(items[i].getText(0))); //$NON-NLS-1$
				e.setText(items[i].getText(1));
				root.addContent(e);
				root.addContent("\n"); //$NON-NLS-1$
			}
			
			XMLOutputter outputter = new XMLOutputter();

			FileOutputStream output = new FileOutputStream(path);			
			outputter.output(doc, output);
			output.close();
			
		} catch(Exception e1) {
			e1.printStackTrace();
			MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
			MessageFormat mf = new MessageFormat(Messages.getString("ConfigMyDictionaries.8")); //$NON-NLS-1$
			Object[] args = {e1.getMessage()};
			box.setMessage(mf.format(args));
			box.open();
		}
	}
	
	/**
	 * Scans every row and picks the one whose name converts back to lang, so choosing a language
	 * again replaces its dictionary instead of adding a duplicate row. If several rows match, the
	 * last one is used. If none matches, a new row is appended.
	 */
	void addDicForLang(String lang, String dic) {

		TableItem item = null;
		for(int i = 0 ; i< table.getItemCount() ; i++) {
			TableItem currItem = table.getItem(i);
			if (TextUtil.getLanguageCode(currItem.getText(0)).equals(lang)) {
				item = currItem;
			}
		}
		if (item == null) {
			item = new TableItem(table,SWT.NONE);
		}
		// Column 0 always gets the name derived from the code, which keeps the later name-to-code
		// match consistent.
		String[] data = {TextUtil.getLanguageName(lang),dic};
		item.setText(data);
	}
	
	void RefreshDictionaries() {
		// Cleared first, so any failure below leaves the combo empty rather than holding stale
		// entries.
		dictionaries.removeAll();
		try {
			File folder = new File(Preferences.getPreferencesDir(),"dictionaries"); //$NON-NLS-1$
			// Seeding happens only when the folder is missing. Because mkdirs runs before the
			// copies, a failed copy is not retried on a later refresh.
			if (!folder.exists()) {
				folder.mkdirs();
				copyFile("dictionaries/list",folder.getAbsolutePath()); //$NON-NLS-1$
				copyFile("dictionaries/available.lst",folder.getAbsolutePath()); //$NON-NLS-1$
			}			
			FileInputStream stream = new FileInputStream(new File(folder,"list")); //$NON-NLS-1$
			InputStreamReader input = new InputStreamReader(stream);
			BufferedReader buffer = new BufferedReader(input);
			String line;
			Hashtable<String, String> list = new Hashtable<>();
			Vector<String> files = new Vector<>();
			while ((line = buffer.readLine()) != null) {
				// The dot is escaped because split takes a regex. "en_US.dic" gives the key
				// "en-US", while a name with two dots gives three parts and is skipped.
				String[] parts = line.split("\\."); //$NON-NLS-1$
				if (parts.length == 2) {
					parts[0] = parts[0].replace('_', '-');
					// The first file on disk for a language code wins; later entries with the same
					// code, including any from available.lst, are skipped.
					if (!list.containsKey(parts[0])) {
						File f = new File(folder, line);
						if (f.exists()) {
							list.put(parts[0], line);
							files.add(line);
						}
					}
				}
			}
			buffer.close();

			stream = new FileInputStream(new File(folder,"available.lst")); //$NON-NLS-1$
			input = new InputStreamReader(stream);
			buffer = new BufferedReader(input);
			while ((line = buffer.readLine()) != null) {
				String[] columns = line.split(","); //$NON-NLS-1$
				// Only lines with exactly five comma-separated columns count, and the fifth column
				// is taken as the file name, parsed the same way as a line of "list".
				if (columns.length == 5) {
					String[] parts = columns[4].split("\\."); //$NON-NLS-1$
					if (parts.length == 2) {
						parts[0] = parts[0].replace('_', '-');
						if (!list.containsKey(parts[0])) {
							File f = new File(folder, columns[4]);
							if (f.exists()) {
								list.put(parts[0], columns[4]);
								files.add(columns[4]);
							}
						}
					}
				}
			}
			buffer.close();
			
			
			// Entries from "list" come before those from available.lst, in the order each file was
			// read.
			String[] items = new String[files.size()];
			for(int i=0 ; i<files.size() ; i++) {
				items[i] = files.get(i);
			}
			dictionaries.setItems(items);
			
		} catch(Exception e) {
			e.printStackTrace();
			MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
			MessageFormat mf = new MessageFormat(Messages.getString("ConfigMyDictionaries.12")); //$NON-NLS-1$
			Object[] args = {e.getMessage()};
			box.setMessage(mf.format(args));
			box.open();
		}		
	}
		
	/**
	 * Runs the SWT event loop and returns only after the shell is disposed, by Save, Cancel or
	 * closing the window.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Loads dictionaries.xml into the table. If reading fails with an IOException, it writes a new
	 * document built with the name "dictionaries" to that path and reads entries from that
	 * document instead. Any other failure shows a message and returns with the table empty.
	 */
	void fillTable() {
		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		try {
			String path = new File(Preferences.getPreferencesDir(),"dictionaries.xml").getAbsolutePath(); //$NON-NLS-1$
			doc= builder.build(path);
		} catch(IOException e) {
			try {
				String path = new File(Preferences.getPreferencesDir(),"dictionaries.xml").getAbsolutePath(); //$NON-NLS-1$
				doc = new Document(null,"dictionaries",null,null); //$NON-NLS-1$
				
				XMLOutputter outputter = new XMLOutputter();

				FileOutputStream output = new FileOutputStream(path);			
				outputter.output(doc, output);
				output.close();
			} catch(Exception e1) {
				e.printStackTrace();
				MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("ConfigMyDictionaries.16")); //$NON-NLS-1$
				Object[] args = {e.getMessage()};
				box.setMessage(mf.format(args));
				box.open();
				return;
			}
		} catch(Exception e1) {
			e1.printStackTrace();
			MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
			MessageFormat mf = new MessageFormat(Messages.getString("ConfigMyDictionaries.17")); //$NON-NLS-1$
			Object[] args = {e1.getMessage()};
			box.setMessage(mf.format(args));
			box.open();
			return;
		}
		Element root = doc.getRootElement();
		List<Element> children = root.getChildren("dictionary"); //$NON-NLS-1$
		Iterator<Element> it = children.iterator();
		while(it.hasNext()) {
			Element e = it.next();
			// Each entry goes through addDicForLang, so two entries for the same language collapse
			// into one row holding the later file.
			addDicForLang(e.getAttributeValue("xml:lang"), e.getText()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Copies a file in 4096-byte chunks into targetDir under the same final name, replacing any
	 * file already there.
	 */
	private static void copyFile(String file, String targetDir) throws IOException {

		File i = new File(file);
		FileInputStream input = new FileInputStream(i);
	
		File t = new File(targetDir);
		// Only the last name component is kept, so "dictionaries/list" lands as targetDir/list.
		File o = new File(t.getAbsolutePath(), i.getName());		

		FileOutputStream output = new FileOutputStream(o);

		byte[] array = new byte[4096];
		int len;
		// read returns -1 at end of file, which ends the loop.
		while ((len = input.read(array)) > 0) {
			output.write(array, 0, len);
		}
		output.close();
		input.close();
	}
}
