/*
 * Shows the language codes stored in lib/langCodes.xml in a three-column table (code, name, and an
 * asterisk for bidi), and lets the user add, edit and remove entries through the Languages dialog.
 * The table is the working copy. Each change is written back from the table rows by saveLanguages,
 * then loadLanguages rereads the file into three maps keyed by code, and displayItems rebuilds the
 * rows from those maps in sorted code order. saveLanguages relies on doc and root having been set
 * by an earlier loadLanguages, which the constructor performs before anything is shown.
 */
package com.velnelin.dialogs;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class LangCodes extends Dialog {

	Shell shell;
	Display display;
	Table table;
	private Document doc;
	private Element root;
	/**
	 * Maps a language code to its element's text, the name shown in the second column.
	 */
	private Hashtable<String, String> descriptions;
	/**
	 * Maps a code to its raw bidi attribute, "Yes" or "No", with "No" used when the attribute is
	 * absent.
	 */
	private Hashtable<String, String> isBidi;
	/**
	 * Maps each code to itself; only its sorted key set is used, so displayItems lists rows in
	 * ascending code order.
	 */
	private TreeMap<String, String> tree;

	public LangCodes(Shell parent) throws SAXException, IOException {
		super(parent, SWT.NONE);

		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("LangCodes.0"));
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		table = new Table(shell, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		// Sizes the table to show about fifteen rows before it scrolls.
		tableData.heightHint = 15 * table.getItemHeight();
		table.setLayoutData(tableData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn code = new TableColumn(table, SWT.NONE);
		code.setText(Messages.getString("LangCodes.1"));
		TableColumn name = new TableColumn(table, SWT.NONE);
		name.setText(Messages.getString("LangCodes.2"));
		TableColumn bidi = new TableColumn(table, SWT.NONE);
		bidi.setText(Messages.getString("LangCodes.3"));
		bidi.setAlignment(SWT.CENTER);

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(4, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button addButton = new Button(bottom, SWT.PUSH);
		addButton.setText(Messages.getString("LangCodes.4"));
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				Languages lang = new Languages(shell);
				lang.show();
				// Nothing is saved when the entry dialog was closed without an accepted OK.
				if (!lang.wasCancelled()) {
					String[] strings = new String[3];
					strings[0] = lang.getCode();
					strings[1] = lang.getName();
					if (lang.isBidi()) {
						strings[2] = "*";
					} else {
						strings[2] = "";
					}
					// The new row is appended at the end; the save, reload and redisplay below
					// move it to its sorted position.
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(strings);
					try {
						saveLanguages();
						loadLanguages();
						displayItems();
					} catch (Exception e) {
						e.printStackTrace();
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(e.getMessage());
						box.open();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		Button editButton = new Button(bottom, SWT.PUSH);
		editButton.setText(Messages.getString("LangCodes.7"));
		editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				TableItem[] items = table.getSelection();
				// With SWT.SINGLE at most one row is selected, so items[0] is that row whenever
				// row is not -1.
				int row = table.getSelectionIndex();
				if (row == -1) {
					return;
				}
				Languages lang = new Languages(shell);
				lang.setCode(items[0].getText(0));
				lang.setName(items[0].getText(1));
				lang.setBidi(items[0].getText(2).equals("*"));
				lang.show();
				if (!lang.wasCancelled()) {
					// An edit removes the old row and appends the new values, so a changed code is
					// re-sorted after the reload. If the new code matches another row, the reload
					// keeps one entry for that code, holding the values of whichever row was
					// written later.
					table.remove(row);
					String[] strings = new String[3];
					strings[0] = lang.getCode();
					strings[1] = lang.getName();
					if (lang.isBidi()) {
						strings[2] = "*";
					} else {
						strings[2] = "";
					}
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(strings);
					display.update();
					try {
						saveLanguages();
						loadLanguages();
						displayItems();
					} catch (Exception e) {
						e.printStackTrace();
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						box.setMessage(e.getMessage());
						box.open();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		Button removeButton = new Button(bottom, SWT.PUSH);
		removeButton.setText(Messages.getString("LangCodes.11"));
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = table.getSelectionIndex();
				if (index == -1) {
					return;
				}
				// The remaining rows are saved and the maps reloaded; the table already lacks the
				// removed row, so it is not rebuilt here.
				table.remove(index);
				try {
					saveLanguages();
					loadLanguages();
				} catch (Exception e1) {
					e1.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e1.getMessage());
					box.open();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Button closeButton = new Button(bottom, SWT.PUSH);
		closeButton.setText(Messages.getString("LangCodes.12"));
		closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		closeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// The shell closes only after the file was written; on a failure the error is
					// shown and the dialog stays open.
					saveLanguages();
					shell.close();
				} catch (Exception e) {
					e.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		loadLanguages();
		displayItems();
		shell.pack();
		Rectangle area = table.getClientArea();
		int width = area.width;
		// Where the file separator is not a backslash, the vertical scroll bar's width is
		// subtracted from the client area before it is split.
		if (!System.getProperty("file.separator").equals("\\")) { //$NON-NLS-1$
			width = area.width;
			ScrollBar bar = table.getVerticalBar();
			if (bar != null) {
				width -= bar.getSize().x;
			}
		}
		// Columns get 10, 70 and 20 percent of the width; a width of 500 gives 50, 350 and 100
		// pixels.
		code.setWidth(width * 10 / 100);
		name.setWidth(width * 70 / 100);
		bidi.setWidth(width * 20 / 100);
	}

	@SuppressWarnings("unchecked")
	void loadLanguages() throws SAXException, IOException {
		// Because these fields are cleared first, a parse that throws leaves them null instead of
		// holding data from the previous load.
		doc = null;
		root = null;
		descriptions = null;
		tree = null;
		isBidi = null;
		SAXBuilder builder = new SAXBuilder();
		// A relative path, resolved against the working directory.
		doc = builder.build("lib/langCodes.xml"); //$NON-NLS-1$
		root = doc.getRootElement(); 
		List<Element> list = root.getChildren("lang"); //$NON-NLS-1$
		Iterator<Element> i = list.iterator();
		descriptions = new Hashtable<>();
		isBidi = new Hashtable<>();
		tree = new TreeMap<>();
		// A code that appears more than once ends up with the values of its last element in all
		// three maps.
		while (i.hasNext()) {
			Element e = i.next();
			descriptions.put(e.getAttributeValue("code"), e.getText());
			isBidi.put(e.getAttributeValue("code"), e.getAttributeValue("bidi", "No"));
			tree.put(e.getAttributeValue("code"), e.getAttributeValue("code"));
		}
	}

	void displayItems() {
		// Rows are rebuilt from the maps, not from the current table, so afterwards the table
		// matches the last loaded file.
		table.removeAll();
		Set<String> keys = tree.keySet();
		Iterator<String> i = keys.iterator();
		while (i.hasNext()) {
			String lang = i.next();
			String[] strings = new String[3];
			strings[0] = lang;
			strings[1] = descriptions.get(lang);
			if ("Yes".equals(isBidi.get(lang))) {
				strings[2] = "*";
			} else {
				strings[2] = "";
			}
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(strings);
		}
	}

	void saveLanguages() throws IOException {
		// Replacing the root's content drops every existing child, so the file is rebuilt entirely
		// from the table rows, with each lang element followed by a newline text node.
		root.setContent(new Vector<>());
		root.addContent("\n");
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			Element e = new Element("lang");
			// Code and name are trimmed before they are written; the bidi column maps "*" to "Yes"
			// and anything else to "No".
			String s = items[i].getText(0).trim();
			e.setAttribute("code", s);
			e.setText(items[i].getText(1).trim());
			if (items[i].getText(2).equals("*")) {
				e.setAttribute("bidi", "Yes");				
			} else {
				e.setAttribute("bidi", "No");
			}
			root.addContent(e);
			root.addContent("\n");
		}
		XMLOutputter outputter = new XMLOutputter();
		outputter.preserveSpace(true);
		// Overwrites the same file that loadLanguages reads.
		FileOutputStream output = new FileOutputStream("lib/langCodes.xml");
		outputter.output(doc, output);
		output.close();
	}

	public void show() {
		// Blocks the caller by running the event loop until the shell is disposed.
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

}
