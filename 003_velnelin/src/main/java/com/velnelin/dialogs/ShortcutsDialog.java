/*
 * Edits and serves keyboard shortcuts kept in an XML file, where each child of the root holds a
 * method name, a key and yes/no flags for ctrl, shift, alt and cmd. The constructor parses the
 * file into the static doc and shortcuts, builds one row of modifier checkboxes and a key combo
 * per child, and validates the rows with checkKeys. OK writes the rows into those same elements
 * and saves the file, and Reset copies a ".original" file into the rows. The static lookups read
 * the same shared list, parsing the file only when it is null, to turn a method name into an SWT
 * accelerator or its display text.
 */
package com.velnelin.dialogs;

import com.velnelin.util.CommonFunctions;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

public class ShortcutsDialog extends Dialog {

	Shell shell;

	private Display display;

	/**
	 * Shared by every instance and by the static lookups; whichever call parsed last decides what
	 * the others read.
	 */
	private static Document doc;
	private static List<Element> shortcuts = null;

	/**
	 * Parallel arrays indexed by row, where row i matches shortcuts element i; cmds is filled only
	 * in the Cmd layout and stays null otherwise.
	 */
	Label[] labels;
	Button[] shifts;
	Button[] alts;
	Button[] ctrls;
	Button[] cmds;
	Combo[] keys;
	/**
	 * Named keys offered in every combo; checkKeys accepts a key longer than one character only if
	 * it is one of these, and getShortcut maps each to an SWT key code.
	 */
	String[] values = new String[] { "Home", "End", "PgUp", "PgDn", "Left", "Right", "Up", "Down",
			"F1", "F2","F3","F4","F5","F6","F7","F8","F9","F10","F11","F12","F13","F14","F15"};

	private int size;

	private Color WHITE;

	private Color ORANGE;

	private Color BUTTON;

	/**
	 * Set by checkKeys when any row is invalid; the OK handler reads it right after calling
	 * checkKeys.
	 */
	boolean errors;

	public ShortcutsDialog(Shell parent, String configFile) throws SAXException, IOException {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.BORDER);
		shell.setText(Messages.getString("ShortcutsDialog.26")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		WHITE = new Color(display,255,255,255);
		ORANGE = new Color(display,255,102,00);

		loadConfig(configFile);		

		labels = new Label[size];		
		shifts = new Button[size];
		alts = new Button[size];
		ctrls = new Button[size];
		cmds = new Button[size];
		keys = new Combo[size];

		ScrolledComposite scrolled = new ScrolledComposite(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData scrolledLayoutData = new GridData(GridData.FILL_BOTH);
		scrolledLayoutData.heightHint = 300;
		scrolled.setLayoutData(scrolledLayoutData);
		
		Composite holder = new Composite(scrolled, SWT.NONE);
		scrolled.setContent(holder);
		// A "/" separator together with a home under /Users is the test used everywhere for the
		// Cmd column, which gives six grid columns instead of five; every access to cmds repeats
		// this test.
		if (System.getProperty("file.separator").equals("/") && System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
			holder.setLayout(new GridLayout(6, false));
		} else {
			holder.setLayout(new GridLayout(5, false));
		}

		FocusListener focusListener = new FocusListener() {

			@Override
			public void focusGained(FocusEvent event) {
			}

			@Override
			public void focusLost(FocusEvent event) {
				checkKeys();
			}
		};

		KeyListener keyListener = new KeyListener() {

			@Override
			public void keyPressed(KeyEvent event) {
				// Typing is limited to letters, digits, Delete, Backspace and a few punctuation
				// marks; any other key, including keys that carry no character, is vetoed.
				if (Character.isLetterOrDigit(event.character) 
						|| event.character == SWT.DEL
						|| event.character == SWT.BS
						|| event.character == '/'
						|| event.character == '+'
						|| event.character == '-'
						|| event.character == '*'
						|| event.character == '\\'
						|| event.character == '['
						|| event.character == ']') {
					event.doit = true;
				} else {
					event.doit = false;
				}
			}

			@Override
			public void keyReleased(KeyEvent event) {
			}
		};

		for (int i = 0; i < size; i++) {
			Element shortcut = shortcuts.get(i);

			labels[i] = new Label(holder, SWT.CENTER);
			// The method attribute doubles as a message key, so the row label is its localized
			// text.
			labels[i].setText(Messages.getString(shortcut.getAttributeValue("method"))); //$NON-NLS-1$

			ctrls[i] = new Button(holder, SWT.CHECK | SWT.CENTER);
			ctrls[i].setText("Ctrl"); //$NON-NLS-1$
			ctrls[i].setSelection(shortcut.getAttributeValue("ctrl", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
			ctrls[i].addFocusListener(focusListener);

			shifts[i] = new Button(holder, SWT.CHECK | SWT.CENTER);
			shifts[i].setText("Shift"); //$NON-NLS-1$
			shifts[i].setSelection(shortcut.getAttributeValue("shift", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
			shifts[i].addFocusListener(focusListener);

			alts[i] = new Button(holder, SWT.CHECK | SWT.CENTER);
			alts[i].setText("Alt"); //$NON-NLS-1$
			alts[i].setSelection(shortcut.getAttributeValue("alt", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
			alts[i].addFocusListener(focusListener);

			if (System.getProperty("file.separator").equals("/") && System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
				cmds[i] = new Button(holder, SWT.CHECK | SWT.CENTER);
				cmds[i].setText("Cmd"); //$NON-NLS-1$
				cmds[i].setSelection(shortcut.getAttributeValue("cmd", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
				cmds[i].addFocusListener(focusListener);
			}

			keys[i] = new Combo(holder, SWT.DROP_DOWN);
			keys[i].setItems(values);
			keys[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			String key = shortcut.getAttributeValue("key", ""); //$NON-NLS-1$ //$NON-NLS-2$

			if ( key.equals("Home") ) {	//$NON-NLS-1$
				key = "Home"; //$NON-NLS-1$
			} 
			if ( key.equals("End") ) { //$NON-NLS-1$
				key = "End"; //$NON-NLS-1$
			} 
			if ( key.equals("PgUp") ) { //$NON-NLS-1$
				key = "PgUp"; //$NON-NLS-1$
			}
			if ( key.equals("PgDn") ) { //$NON-NLS-1$
				key = "PgDn"; //$NON-NLS-1$
			}
			// A stored key found in values is selected; anything else, such as "K" or an empty
			// key, is added as an extra item and shown as the combo's text.
			int idx = CommonFunctions.indexOf(values,key);
			if ( idx != -1 ) {
				keys[i].select(idx);
			} 
			else {
				keys[i].add(key);
				keys[i].setText(key);
			}
			keys[i].addKeyListener(keyListener);
			keys[i].addFocusListener(focusListener);

		}
		// The scrolled content needs an explicit size, here its preferred size, for the scroll
		// bars to reach all rows.
		holder.setSize(holder.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(3,true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button okButton = new Button(bottom, SWT.PUSH);
		okButton.setText(Messages.getString("ShortcutsDialog.43")); //$NON-NLS-1$
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Validation runs first, so a save happens only when every row is valid; a failed
				// save keeps the dialog open and shows the exception message.
				checkKeys();
				if ( errors ){
					MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					mb.setMessage(Messages.getString("ShortcutsDialog.21")); //$NON-NLS-1$
					mb.open();
					return;
				}

				try {
					saveShortcuts( configFile );
					MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					box.setMessage(Messages.getString("ShortcutsDialog.20")); //$NON-NLS-1$
					box.open();
					shell.close();

				} catch (Exception e) {
					e.printStackTrace();
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(e.getMessage());
					mb.open();
					return;
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		Button resetButton = new Button(bottom, SWT.PUSH);
		resetButton.setText(Messages.getString("ShortcutsDialog.44")); //$NON-NLS-1$
		resetButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		resetButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Only fills the rows; nothing is written to disk until OK.
				loadDefaults(configFile);

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		Button cancelButton = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancelButton.setText(Messages.getString("ShortcutsDialog.45")); //$NON-NLS-1$
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		// Reset replaces the shared document with the defaults; closing reloads the file so the
		// lookups read what it holds, saved or not.
		shell.addListener(SWT.Dispose, new Listener() {

			@Override
			public void handleEvent(Event event) {
				try {
					// If the file cannot be parsed, the list is cleared so that the next static
					// lookup parses it again.
					loadConfig(configFile);
				} catch (Exception e) {
					shortcuts = null;
				}
			}
		});

		// The default button colour is kept so checkKeys can return modifier buttons to it after
		// marking them orange.
		if ( size > 0 ){
			BUTTON = alts[0].getBackground();
		} else {
			BUTTON = okButton.getBackground();
		}

		checkKeys();
		shell.pack();
	}

	/**
	 * Validates each row and marks errors in orange. A one-character key is uppercased and valid;
	 * a longer key must be in values; an empty key is valid only when no modifier is ticked, and
	 * otherwise the ticked modifiers turn orange. Each non-empty key and its modifiers form a text
	 * such as "Ctrl + Shift + K". A later row that forms the same text is marked invalid, while
	 * the first row keeps its colour. Valid rows get their trimmed text written back to the combo.
	 */
	void checkKeys() {
		boolean out = false;
		Hashtable<String,String> hash = new Hashtable<String,String>();	
		errors = false;
		for (int i = 0; i < size; i++) {

			out = false;
			String text = keys[i].getText().trim();

			// A length of 0 also lands here and matches nothing, leaving out false until the
			// empty-key branch below decides.
			if ( text.length() != 1 ){
				for ( int i1 = 0; i1 < values.length ; i1++){
					if ( text.equals(values[i1])) {
						out = true;
						break;
					}
				}
			}
			else {
				text = text.toUpperCase();
				out = true;
			}

			boolean alt = alts[i].getSelection();
			boolean shift = shifts[i].getSelection();
			boolean ctrl = ctrls[i].getSelection();
			boolean cmd = false;

			if (System.getProperty("file.separator").equals("/") && System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
				cmd = cmds[i].getSelection();
			}

			if (text.length() == 0) {
				if (alt || shift || ctrl || cmd) {
					if (alt) {
						alts[i].setBackground(ORANGE);
					}
					if (ctrl) {
						ctrls[i].setBackground(ORANGE);
					}
					if (shift) {
						shifts[i].setBackground(ORANGE);
					}
					if (cmd) {
						cmds[i].setBackground(ORANGE);
					}
					out = false;
				} else {
					out = true;
					alts[i].setBackground(BUTTON);
					shifts[i].setBackground(BUTTON);
					ctrls[i].setBackground(BUTTON);
					if (System.getProperty("file.separator").equals("/") && System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
						cmds[i].setBackground(BUTTON);
					}
				}
			} else {
				// Prefixes are added from the key outward, so alt, shift and ctrl ticked on "k"
				// give "Ctrl + Shift + Alt + K", the same order getShortcutText uses.
				String key = text.toUpperCase();
				if (alt) {
					key = "Alt + " + key; //$NON-NLS-1$
				}
				if (shift) {
					key = "Shift + " + key; //$NON-NLS-1$
				}
				if (ctrl) {
					key = "Ctrl + " + key; //$NON-NLS-1$
				}
				if (cmd) {
					key = "Cmd + " + key; //$NON-NLS-1$
				}
				if ( ! hash.containsKey(key)) {
					hash.put(key,"1");  //$NON-NLS-1$
				}
				else {
					out = false;
				}
			}
			if (out) {
				keys[i].setBackground(WHITE);
				keys[i].setText(text);
			} else {
				keys[i].setBackground(ORANGE);
				errors = true;
			}
		}

	}

	/**
	 * Loads the file named configFile plus ".original", which replaces the shared document and
	 * size, then copies its rows into the existing widgets by position. Because doc now holds the
	 * defaults, a later OK writes those elements, with any edits, over configFile. Colours are not
	 * rechecked here; that happens at the next focus loss or at OK. Any error, including a
	 * defaults file with more rows than the form, goes to a message box, and rows already copied
	 * keep their new values.
	 */
	void loadDefaults(String configFile) {

		try {
			loadConfig(configFile + ".original"); //$NON-NLS-1$
			boolean mac = System.getProperty("file.separator").equals("/") && System.getProperty("user.home").startsWith("/Users");	 //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < size; i++) {
				Element shortcut = shortcuts.get(i);

				ctrls[i].setSelection(shortcut.getAttributeValue("ctrl", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
				shifts[i].setSelection(shortcut.getAttributeValue("shift", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
				alts[i].setSelection(shortcut.getAttributeValue("alt", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
				if ( mac ) {
					cmds[i].setSelection(shortcut.getAttributeValue("cmd", "no").equalsIgnoreCase("yes")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				keys[i].setText(shortcut.getAttributeValue("key", "")); //$NON-NLS-1$ //$NON-NLS-2$
			}

		} catch (Exception e) {
			e.printStackTrace();
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(e.getMessage());
			mb.open();
			return;
		}

	}

	/**
	 * Every child of the root counts as a row, and size follows that count.
	 */
	void loadConfig(String config) throws SAXException, IOException{

		SAXBuilder builder = new SAXBuilder();
		doc = builder.build(config);
		shortcuts = doc.getRootElement().getChildren();
		size = shortcuts.size();
	}

	/**
	 * Writes each row into shortcuts element i by position, then writes the whole document over
	 * configFile. All four flags are always written as yes or no, so outside the Cmd layout cmd is
	 * saved as "no". The key is read untrimmed, but OK runs checkKeys first, and that writes the
	 * trimmed text back into every valid row.
	 */
	void saveShortcuts( String configFile ) throws UnsupportedEncodingException, IOException{

		for (int i = 0; i < size; i++) {

			String text = keys[i].getText();

			boolean alt = alts[i].getSelection();
			boolean shift = shifts[i].getSelection();
			boolean ctrl = ctrls[i].getSelection();
			boolean cmd = false;

			if (System.getProperty("file.separator").equals("/") && System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
				cmd = cmds[i].getSelection();
			}

			if ( text.equals("Home") ) {	//$NON-NLS-1$
				text = "Home"; //$NON-NLS-1$
			} 
			if ( text.equals("End") ) { //$NON-NLS-1$
				text = "End"; //$NON-NLS-1$
			} 
			if ( text.equals("PgUp") ) { //$NON-NLS-1$
				text = "PgUp"; //$NON-NLS-1$
			}
			if ( text.equals("PgDn") ) { //$NON-NLS-1$
				text = "PgDn"; //$NON-NLS-1$
			}

			Element shortcut = shortcuts.get(i);
			shortcut.setAttribute("key", text); //$NON-NLS-1$
			if (alt) {
				shortcut.setAttribute("alt", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				shortcut.setAttribute("alt", "no"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (shift) {
				shortcut.setAttribute("shift", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				shortcut.setAttribute("shift", "no"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (ctrl) {
				shortcut.setAttribute("ctrl", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				shortcut.setAttribute("ctrl", "no"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (cmd) {
				shortcut.setAttribute("cmd", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				shortcut.setAttribute("cmd", "no"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		FileOutputStream output = new FileOutputStream(configFile);
		XMLOutputter outputter = new XMLOutputter();
		outputter.preserveSpace(true);
		outputter.output(doc, output);
		output.close();
	}

	/**
	 * Runs its own event loop and returns only once the dialog is disposed, by OK, Cancel or the
	 * close box.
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
	 * Returns the accelerator of the first element whose method matches. It returns 0 when nothing
	 * matches or anything throws, and it parses config first only if the shared list is null.
	 */
	public static int getShortcut(String method, String config) {

		try {
			if ( shortcuts == null ) {
				SAXBuilder builder = new SAXBuilder();
				doc = builder.build(config);
				shortcuts = doc.getRootElement().getChildren();
			}

			for (Iterator<Element> i = shortcuts.iterator(); i.hasNext();) {

				Element shortcut = i.next();
				if (method.equals(shortcut.getAttributeValue("method"))) { //$NON-NLS-1$
					String key = shortcut.getAttributeValue("key"); //$NON-NLS-1$
					String alt = shortcut.getAttributeValue("alt","no"); //$NON-NLS-1$ //$NON-NLS-2$
					String shift = shortcut.getAttributeValue("shift","no"); //$NON-NLS-1$ //$NON-NLS-2$
					String ctrl = shortcut.getAttributeValue("ctrl","no"); //$NON-NLS-1$ //$NON-NLS-2$
					String cmd = shortcut.getAttributeValue("cmd","no"); //$NON-NLS-1$ //$NON-NLS-2$

					// The second overload takes key fourth and cmd fifth, while getShortcutText
					// takes cmd fourth and the key fifth.
					return getShortcut(alt, shift, ctrl, key, cmd);
				}

			}

			return 0;

		} catch (Exception e) {
			return 0;
		}
	} 

	/**
	 * Starts from the key's code: a single character gives its char value, each name in values
	 * gives its SWT constant, and any other text keeps SWT.SPACE. An empty key returns 0 before
	 * any modifier is added. Each flag equal to "yes", ignoring case, ORs in its SWT mask, so key
	 * "S" with ctrl "yes" gives 'S' | SWT.CTRL.
	 */
	public static int getShortcut(String alt, String shift, String ctrl, String key, String cmd) {                    

		if ( key.equals("") ) { //$NON-NLS-1$
			return 0;
		}

		int c = SWT.SPACE;

		if ( key.length() == 1 ) {
			c = key.charAt(0);
		}

		else if (key.equals("Home") ){   //$NON-NLS-1$
			c = SWT.HOME;
		}

		else if (key.equals("End") ){  //$NON-NLS-1$
			c = SWT.END;
		}

		else if (key.equals("PgUp") ){  //$NON-NLS-1$
			c = SWT.PAGE_UP;
		}

		else if (key.equals("PgDn") ){    //$NON-NLS-1$
			c = SWT.PAGE_DOWN;
		}

		else if (key.equals("Down") ){  //$NON-NLS-1$
			c = SWT.ARROW_DOWN;
		}

		else if (key.equals("Up") ){  //$NON-NLS-1$
			c = SWT.ARROW_UP;
		}

		else if (key.equals("Left") ){  //$NON-NLS-1$
			c = SWT.ARROW_LEFT;
		}

		else if (key.equals("Right") ){  //$NON-NLS-1$
			c = SWT.ARROW_RIGHT;
		}

		else if (key.equals("F1") ){  //$NON-NLS-1$
			c = SWT.F1;
		}

		else if (key.equals("F2") ){  //$NON-NLS-1$
			c = SWT.F2;
		}

		else if (key.equals("F3") ){  //$NON-NLS-1$
			c = SWT.F3;
		}

		else if (key.equals("F4") ){  //$NON-NLS-1$
			c = SWT.F4;
		}

		else if (key.equals("F5") ){  //$NON-NLS-1$
			c = SWT.F5;
		}

		else if (key.equals("F6") ){  //$NON-NLS-1$
			c = SWT.F6;
		}

		else if (key.equals("F7") ){  //$NON-NLS-1$
			c = SWT.F7;
		}

		else if (key.equals("F8") ){  //$NON-NLS-1$
			c = SWT.F8;
		}

		else if (key.equals("F9") ){  //$NON-NLS-1$
			c = SWT.F9;
		}

		else if (key.equals("F10") ){  //$NON-NLS-1$
			c = SWT.F10;
		}

		else if (key.equals("F11") ){  //$NON-NLS-1$
			c = SWT.F11;
		}

		else if (key.equals("F12") ){  //$NON-NLS-1$
			c = SWT.F12;
		}

		else if (key.equals("F13") ){  //$NON-NLS-1$
			c = SWT.F13;
		}

		else if (key.equals("F14") ){  //$NON-NLS-1$
			c = SWT.F14;
		}

		else if (key.equals("F15") ){  //$NON-NLS-1$
			c = SWT.F15;
		}

		if (shift.equalsIgnoreCase("yes") ){ //$NON-NLS-1$
			c = c | SWT.SHIFT;
		}
		if (ctrl.equalsIgnoreCase("yes") ){ //$NON-NLS-1$
			c = c | SWT.CTRL;
		}
		if (alt.equalsIgnoreCase("yes") ){ //$NON-NLS-1$
			c = c | SWT.ALT;
		}
		if (cmd.equalsIgnoreCase("yes") ){ //$NON-NLS-1$
			c = c | SWT.COMMAND;
		}

		return c;        
	}


	/**
	 * Uses the same lookup as getShortcut, but returns "" when no element matches or when parsing
	 * fails.
	 */
	public static String getShortcutText(String method, String config) {

		try {
			if ( shortcuts == null ) {
				SAXBuilder builder = new SAXBuilder();
				doc = builder.build(config);
				shortcuts = doc.getRootElement().getChildren();
			}

			for (Iterator<Element> i = shortcuts.iterator(); i.hasNext();) {

				Element shortcut = i.next();
				if (method.equals(shortcut.getAttributeValue("method"))) { //$NON-NLS-1$
					String key = shortcut.getAttributeValue("key"); //$NON-NLS-1$
					String alt = shortcut.getAttributeValue("alt","no"); //$NON-NLS-1$ //$NON-NLS-2$
					String shift = shortcut.getAttributeValue("shift","no"); //$NON-NLS-1$ //$NON-NLS-2$
					String ctrl = shortcut.getAttributeValue("ctrl","no"); //$NON-NLS-1$ //$NON-NLS-2$
					String cmd = shortcut.getAttributeValue("cmd","no"); //$NON-NLS-1$ //$NON-NLS-2$

					return getShortcutText(alt, shift, ctrl, cmd, key);
				}

			}

			return ""; //$NON-NLS-1$

		} catch (Exception e) {
			return ""; //$NON-NLS-1$
		}
	} 

	/**
	 * Each "yes" flag adds a prefix, alt first so it sits nearest the key: all four flags on "K"
	 * give "Cmd + Ctrl + Shift + Alt + K".
	 */
	public static String getShortcutText(String alt, String shift, String ctrl, String cmd, String text) {

		if ( alt.equalsIgnoreCase("yes") ) { //$NON-NLS-1$
			text = "Alt + " + text; //$NON-NLS-1$
		} 	
		if ( shift.equalsIgnoreCase("yes") ) { //$NON-NLS-1$
			text = "Shift + " + text; //$NON-NLS-1$
		} 
		if ( ctrl.equalsIgnoreCase("yes") ) { //$NON-NLS-1$
			text = "Ctrl + " + text; //$NON-NLS-1$
		} 
		if ( cmd.equalsIgnoreCase("yes") ) { //$NON-NLS-1$
			text = "Cmd + " + text; //$NON-NLS-1$
		} 

		return text;
	} 

}
