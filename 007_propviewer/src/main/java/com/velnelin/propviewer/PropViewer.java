/*
 * Shows a Java properties file read-only as a two-column table of keys and values. The file comes
 * from the command line, the toolbar button or the File menu. `main` stores the Display in a
 * static field before the constructor reads it for shells and images. The constructor picks the
 * interface language from a saved preference or the default locale, then builds the menu, toolbar
 * and table. `openFile` reads the file text once, takes values from a PropertyResourceBundle and
 * key order from `getKeys`. The language items only store a preference and ask for a restart,
 * because the Messages bundle is fixed at first use.
 */
package com.velnelin.propviewer;

import com.velnelin.util.DirectoryTracker;
import com.velnelin.util.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class PropViewer extends Dialog {

	/**
	 * This is the main window. Every message box and the About box use it as their parent.
	 */
	Shell shell;
	private Table table;
	/**
	 * This static field is set by `main` before any instance is built; the constructor and the
	 * image loads need it non-null.
	 */
	private static Display display;
	
	/**
	 * `parent` only goes to Dialog; the window is a new shell on the static display. If `args` is
	 * non-empty, its first element is opened as a file.
	 */
	public PropViewer(Shell parent, String[] args) {
		super(parent, SWT.NONE);
		
	
		String lang = loadPreferences("language");
		// An empty string means there is no saved language or reading the preferences failed,
		// since `loadPreferences` returns "" on any exception.
		if (lang.equals("")) {
			// `Locale.toString` gives forms such as "en_US" or "zh_TW". For example, "zh_TW"
			// matches "zh.tw" because '.' matches the underscore, giving "zh-tw". A locale like
			// "de_DE" matches no branch and is kept unchanged. `matches` needs the whole string to
			// match, so only a five-character Chinese tag qualifies.
			lang = Locale.getDefault().toString();
			if (lang.toLowerCase().startsWith("en")) {
				lang = "en";
			} else if (lang.toLowerCase().startsWith("es")) {
				lang = "es";
			} else if (lang.toLowerCase().startsWith("pl")) {
				lang = "pl";
			} else if (lang.toLowerCase().startsWith("ja")) {
				lang = "ja";				
			} else if (lang.toLowerCase().matches("zh.cn")) {
				lang = "zh-cn";
			} else if (lang.toLowerCase().matches("zh.tw")) {
				lang = "zh-tw";
			}
		}
		// This must run before any Messages lookup, because Messages loads its bundle once, for
		// the default locale in force at that moment.
		Locale.setDefault(new Locale(lang));
		
		shell = new Shell(display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);

		// The window icon path is relative to the working directory, like every other image path
		// here.
		shell.setImage(new Image(display, "images/Icons/Brown_squares.png"));
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("PropViewer.6"));
		createMenu();

		ToolBar toolBar = new ToolBar(shell,SWT.NONE);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		ToolItem open = new ToolItem(toolBar,SWT.PUSH);
		open.setToolTipText(Messages.getString("PropViewer.0"));
		open.setImage(new Image(display, "images/Normal/open.png"));
		open.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				loadFile();

			}
		});

		// READ_ONLY plus FULL_SELECTION lets a user select whole rows but not edit them.
		table = new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.FULL_SELECTION);
		GridData gData = new GridData(GridData.FILL_BOTH);
		// The size hints scale with row height: twenty rows tall and twenty-five row heights wide.
		gData.heightHint = table.getItemHeight() * 20;
		gData.widthHint = table.getItemHeight() * 25;
		table.setLayoutData(gData);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		final TableColumn col1 = new TableColumn(table, SWT.NONE);
		col1.setText(Messages.getString("PropViewer.7"));

		final TableColumn col2 = new TableColumn(table, SWT.NONE);
		col2.setText(Messages.getString("PropViewer.8"));

		// The shell is packed first so that the table size read below reflects the laid-out
		// window.
		shell.pack();

		// Twenty empty rows draw the grid before any file is loaded. `openFile` clears them with
		// `removeAll`.
		for (int i = 0; i < 20; i++) {
			new TableItem(table,SWT.NONE);
		}
		// This is the width left for the columns after the borders and the vertical scrollbar. For
		// example, width 500, border 1 and bar 17 give 500-4-17-2=477. The columns then get
		// 477*30/100=143 and 477*70/100=333, because integer division truncates.
		int width = table.getSize().x
				- 4 * table.getBorderWidth()
				- table.getVerticalBar().getSize().x - 2;
		col1.setWidth(width * 30 / 100);
		col2.setWidth(width * 70 / 100);

		
		if (args.length > 0) {
			// The window title shows the path given on the command line.
			shell.setText(args[0]);
			openFile(args[0]);
		}
	}

	
	/**
	 * This only tells the user to restart; nothing restarts the program. Callers show it before
	 * saving, so a save failure brings a second, error box.
	 */
	void requestRestart() {
		MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		box.setMessage(Messages.getString("PropViewer.16"));
		box.open();
	}


	/**
	 * Any failure reading the preferences, including a missing file, yields "", which the
	 * constructor treats as "not set".
	 */
	private static String loadPreferences(String type) {
		try {
			Preferences prefs = Preferences.getInstance("PropViewer.xml");
			return prefs.get("prefs", type, "");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * This stores `value` under `type` in the "prefs" section. Errors appear in a box that prefers
	 * the localized message and otherwise uses `getMessage`.
	 */
	void savePreferences(String type, String value) {
		try {
			Preferences prefs = Preferences.getInstance("PropViewer.xml");
			prefs.save("prefs", type, value);
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			if (e.getLocalizedMessage() != null) {
				box.setMessage(e.getLocalizedMessage());
			} else {
				box.setMessage(e.getMessage());
			}
			box.open();
		}
	}
	
	/**
	 * The dialog starts in the directory last saved to the preferences file. A null result from
	 * `open` means the user cancelled, so neither the directory nor the table changes.
	 */
	void loadFile() {
		FileDialog fd = new FileDialog(shell, SWT.OPEN);
		fd.setFilterPath(DirectoryTracker.lastDirectory("PropViewer.xml"));
		// Extensions and names pair by index, and the first pair is the initially selected filter.
		String[] extensions = new String[2];
		extensions[0] = "*.properties";
		extensions[1] = "*.*";
		
		String[] names = new String[2];
		names[0] = Messages.getString("PropViewer.11");
		names[1] = Messages.getString("PropViewer.12");
		
		fd.setFilterNames(names);
		fd.setFilterExtensions(extensions);
		
		final String name = fd.open();
		if (name == null) {
			return;
		}
		// After `open`, `getFilterPath` holds the directory the user finished in, so the next
		// dialog starts there.
		DirectoryTracker.saveDirectory(fd.getFilterPath(), "PropViewer.xml");
		openFile(name);
	}

	private void openFile(String name) {
		try {
			// The bundle supplies the parsed values. getKeys supplies the order, because the
			// bundle does not keep file order. Both read the same decoded text.
			String text = readText(name);
			PropertyResourceBundle p = new PropertyResourceBundle(new StringReader(text));
			// The table is cleared only after reading and parsing succeed, so a failing file
			// leaves the previous contents shown.
			table.removeAll();
			Vector<String> keys = getKeys(text);
			Iterator<String> it = keys.iterator();
			while(it.hasNext()) {
				String key = it.next();
				// A key that appears twice in the file is listed twice by `getKeys`. Both rows
				// then show the bundle's value, which is the last occurrence.
				String value = p.getString(key);
				TableItem t = new TableItem(table, SWT.NONE);
				t.setText(0, key);
				t.setText(1, value);
			}
			// Laying out and updating at once repaints the new rows without waiting for the event
			// loop.
			table.layout();
			display.update();
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			if (e.getLocalizedMessage() != null) {
				box.setMessage(e.getLocalizedMessage());
			} else if (e.getMessage() != null) {
				box.setMessage(e.getMessage());
			} else {
			box.setMessage(Messages.getString("PropViewer.13"));
			}
			box.open();
		}
	}

	
	/**
	 * Reads the file as the bundle does: UTF-8, or ISO-8859-1 when it is not valid UTF-8.
	 */
	private static String readText(String name) throws IOException {
		byte[] bytes = Files.readAllBytes(Paths.get(name));
		try {
			// A fresh decoder reports malformed input instead of replacing it, which is what
			// triggers the ISO-8859-1 fallback. `new String(bytes, UTF_8)` would silently
			// substitute characters.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	/** Get the list of keys in file order 
	 * @throws IOException 
	 */
	private static Vector<String> getKeys(String text) throws IOException {
		// Each entry is parsed the way the bundle parses it, so "=", ":" or whitespace separate
		// the key and escapes in the key are decoded.
		BufferedReader buffer = new BufferedReader(new StringReader(text));

		String line = "";
		Vector<String> result = new Vector<String>();

		while (( line= buffer.readLine()) != null) {
			// Blank lines and lines whose first non-blank character is '#' or '!' are comments,
			// matching the bundle's own rules.
			if (line.trim().length()==0) {
				continue;
			}
			if( line.trim().startsWith("#") || line.trim().startsWith("!")) {
				continue;
			}
			String tmp = line;
			// A line ending in a backslash continues onto the next, so the following lines are
			// joined until one does not end that way. For example, "a = 1 \" followed by "  2"
			// becomes one entry with key "a".
			if(line.trim().endsWith("\\")) {
				do {
					line = buffer.readLine();
					tmp = tmp + "\n" + line;
				} while (line != null && line.trim().endsWith("\\"));
			}
			Properties entry = new Properties();
			// Each logical entry is loaded into its own Properties object, so the set below holds
			// just that entry's key and its iteration order does not matter.
			entry.load(new StringReader(tmp));
			result.addAll(entry.stringPropertyNames());
		}
		buffer.close();
		return result;
	}
	
	/**
	 * Builds the File, Options and Help menus. Every item acts only through its selection
	 * listener.
	 */
	private void createMenu() {
		Menu mainMenu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(mainMenu);

		Menu fileMenu = new Menu(mainMenu);
		MenuItem header = new MenuItem(mainMenu, SWT.CASCADE);
		header.setText(Messages.getString("PropViewer.1"));
		header.setMenu(fileMenu);

		MenuItem open = new MenuItem(fileMenu, SWT.PUSH);
		open.setText(Messages.getString("PropViewer.2"));
		open.setImage(new Image(display, "images/Small/open.png"));
		open.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				loadFile();

			}
		});
		
		new MenuItem(fileMenu, SWT.SEPARATOR);

		MenuItem exit = new MenuItem(fileMenu, SWT.PUSH);
		// The exit label and accelerator depend on the platform. A backslash separator gives
		// Alt+F4. A home directory outside "/User…" gives Ctrl+Q. Otherwise the Command key is
		// used.
		if (System.getProperty("file.separator").equals("\\")) {
			exit.setText(Messages.getString("PropViewer.3"));
			exit.setAccelerator(SWT.ALT+SWT.F4);
		} else if(!System.getProperty("user.home").startsWith("/User")) {
			exit.setText(Messages.getString("PropViewer.4"));
			exit.setAccelerator(SWT.CTRL+'Q');
		} else {
			exit.setText(Messages.getString("PropViewer.5"));
			exit.setAccelerator(SWT.COMMAND+'Q');
		}
		exit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell ends the loop in `show`, so `main` returns.
				shell.dispose();
			}
		});
		
		
		Menu options = new Menu(mainMenu);
		MenuItem optItem = new MenuItem(mainMenu, SWT.CASCADE);
		optItem.setText(Messages.getString("PropViewer.17"));
		optItem.setMenu(options);
		
		MenuItem language = new MenuItem(options, SWT.CASCADE);
		language.setText(Messages.getString("PropViewer.18"));

		Menu lmenu = new Menu(language);
		language.setMenu(lmenu);
		
		MenuItem english = new MenuItem(lmenu, SWT.PUSH);
		english.setText(Messages.getString("PropViewer.19"));
		english.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The language takes effect only at the next start, when the constructor reads it
				// back before any string is loaded.
				requestRestart();
				savePreferences("language", "en");
			}
		});
		
		MenuItem schinese = new MenuItem(lmenu, SWT.PUSH);
		schinese.setText(Messages.getString("PropViewer.20"));
		schinese.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				requestRestart();
				savePreferences("language", "zh-cn");
			}
		});
		
		MenuItem tchinese = new MenuItem(lmenu, SWT.PUSH);
		tchinese.setText(Messages.getString("PropViewer.21"));
		tchinese.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				requestRestart();
				savePreferences("language", "zh-tw");
			}
		});
		
		MenuItem japanese = new MenuItem(lmenu, SWT.PUSH);
		japanese.setText(Messages.getString("PropViewer.22"));
		japanese.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				requestRestart();
				savePreferences("language", "ja");
			}
		});
		
		MenuItem polish = new MenuItem(lmenu, SWT.PUSH);
		polish.setText(Messages.getString("PropViewer.23"));
		polish.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				requestRestart();
				savePreferences("language", "pl");
			}
		});
		
		MenuItem spanish = new MenuItem(lmenu, SWT.PUSH);
		spanish.setText(Messages.getString("PropViewer.24"));
		spanish.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				requestRestart();
				savePreferences("language", "es");
			}
		});
		
		
		Menu helpMenu = new Menu(mainMenu);
		MenuItem help = new MenuItem(mainMenu, SWT.CASCADE);
		help.setText(Messages.getString("PropViewer.14"));
		help.setMenu(helpMenu);

		MenuItem about = new MenuItem(helpMenu, SWT.PUSH);
		about.setText(Messages.getString("PropViewer.15"));
		about.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				// About runs its own nested event loop, so this handler returns only after the
				// about box is closed.
				About aBox = new About(shell);
				aBox.show();
			}
		});
	}

	public static void main(String[] args) {
		// The display must exist before the constructor, which reads the static field. The new
		// shell only serves as the Dialog parent.
		display = new Display();
		PropViewer viewer = new PropViewer(new Shell(display),args);
		viewer.show();
	}

	/**
	 * This blocks until the main window is disposed by the Exit item or by closing the window.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
