/*
 * Builds a small desktop window where the user picks RTF files, and runs RTFCleaner on each one in
 * place; it also shows an about box, a File menu and a language menu. The constructor fixes the
 * locale from the saved preference or the system default before any text is looked up, then builds
 * the shell, menu and toolbar. main creates the display and calls show, which runs the event loop
 * until the shell is disposed. The toolbar button and the File menu item both lead to loadFile.
 * Language choices only store a preference that the constructor reads, so they apply on the next
 * start.
 */
package com.velnelin.gui;

import com.velnelin.rtf.RTFCleaner;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.util.Preferences;

import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RTFCleanerGUI extends Dialog {

    /**
     * Shared by main, the constructor and show; main sets it first, then the constructor sets it
     * again from the parent shell's display.
     */
    private static Display display;
    /**
     * The window actually shown, separate from the parent shell passed in; disposing it ends the
     * loop in show.
     */
    Shell shell;
	/**
	 * Inserted as argument 0 into the Cleaner.22 pattern for the version label.
	 */
	private static String VERSION = "1.0-4";

	public RTFCleanerGUI(Shell parent) {
		super(parent, SWT.NONE);
		// An empty string means no saved language, or the preferences could not be read.
		String lang = loadPreferences("language");
		// Maps the system locale to a language code by prefix. For example es_MX becomes es, and
		// zh_TW is lowercased to zh_tw, which matches zh.tw because the dot matches any one
		// character, giving zh-tw; de_DE matches no branch and is used unchanged.
		if (lang.equals("")) {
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
		// Must run before the first Messages call below, because the Messages bundle is loaded
		// once, when that class is first used, and keeps the default locale of that moment.
		Locale.setDefault(new Locale(lang));
		display = parent.getDisplay();
		shell = new Shell(display, SWT.CLOSE | SWT.MIN);
		shell.setImage(new Image(display, "images/Icons/Blue_squares.png"));
		shell.setText(Messages.getString("Cleaner.0"));
		shell.setLayout(new GridLayout(1, false));

		// Runs after the shell and display are set, since the menu bar attaches to the shell and
		// its icon uses the display.
		createMenu();

		ToolBar toolBar = new ToolBar(shell, SWT.NONE);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolItem openItem = new ToolItem(toolBar, SWT.PUSH);
		openItem.setToolTipText(Messages.getString("Cleaner.1"));
		openItem.setImage(new Image(display, "images/Normal/open.png"));
		openItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				loadFile();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		// The about box and all its labels share this white background.
		Color white = new Color(display, 255, 255, 255);
		Composite box = new Composite(shell, SWT.BORDER);
		box.setLayout(new GridLayout());
		box.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		box.setBackground(white);
		Label name = new Label(box, 16777217);
		name.setText(Messages.getString("Cleaner.21"));
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		name.setBackground(white);
		Image image = new Image(display, "images/Icons/Blue_squares.png");
		Label label = new Label(box, SWT.CENTER);
		label.setImage(image);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setBackground(white);
		Label version = new Label(box, SWT.CENTER);
		MessageFormat mf = new MessageFormat(Messages.getString("Cleaner.22"));
		Object[] args = { VERSION };
		version.setText(mf.format(args));
		version.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		version.setBackground(white);
		Label copyright = new Label(box, SWT.CENTER);
		copyright.setText(Messages.getString("Cleaner.23"));
		copyright.setBackground(white);
		copyright.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label web = new Label(box, SWT.CENTER);
		web.setText(Messages.getString("Cleaner.24"));
		web.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		web.setBackground(white);
		web.setForeground(new Color(display, 0, 0, 255));
		// Only a mouse press opens the site with the system's default handler; double-click and
		// release do nothing.
		web.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent event) {
				// do nothing
			}

			@Override
			public void mouseDown(MouseEvent event) {
				Program.launch("http://www.product-site.example");
			}

			@Override
			public void mouseUp(MouseEvent event) {
				//do nothing
			}
		});

		// Adds an empty row under the box in the shell's one-column grid.
		Label empty = new Label(shell, SWT.CENTER);
		empty.setText("");
		// Sizes the window to its contents' preferred size before show opens it.
		shell.pack();
	}
	
	/**
	 * Only informs the user; the language handlers save the new code after this modal box closes,
	 * and the constructor reads it on the next start.
	 */
	void requestRestart() {
		MessageBox box = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
		box.setMessage(Messages.getString("RTFCleanerGUI.0"));
		box.open();
	}

	/**
	 * Reads a value from the prefs group of RTFCleaner.xml; any exception is swallowed and yields
	 * an empty string, which the constructor treats as no choice made.
	 */
	private String loadPreferences(String type) {
		try {
			Preferences prefs = Preferences.getInstance("RTFCleaner.xml");
			return prefs.get("prefs", type, "");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Failures are shown in an error box rather than thrown, using the localized message when
	 * there is one and getMessage otherwise.
	 */
	void savePreferences(String type, String value) {
		try {
			Preferences prefs = Preferences.getInstance("RTFCleaner.xml");
			prefs.save("prefs", type, value);
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
			if (e.getLocalizedMessage()!=null) {
				box.setMessage(e.getLocalizedMessage());
			} else {
				box.setMessage(e.getMessage());
			}
			box.open();
		}
	}

	/**
	 * Lets the user select several files, then cleans each one in place and reports errors file by
	 * file.
	 */
	void loadFile() {
		FileDialog fd = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		fd.setFilterPath(DirectoryTracker.lastDirectory("RTFCleaner.xml"));
		fd.setText(Messages.getString("Cleaner.4"));
		String[] extensions = { "*.rtf", "*.*" };
		String[] names = { Messages.getString("Cleaner.7"),
				Messages.getString("Cleaner.8") };
		fd.setFilterNames(names);
		fd.setFilterExtensions(extensions);
		fd.open();
		String[] sources = fd.getFileNames();
		// Cancelling the dialog leaves no file names, so no folder is saved and no file is
		// processed.
		if (sources == null || sources.length == 0) {
			return;
		}
		// Remembers the folder for the next dialog, in the same RTFCleaner.xml used for
		// preferences.
		DirectoryTracker.saveDirectory(fd.getFilterPath(),"RTFCleaner.xml");
		int errors = 0;
		for (int i=0; i<sources.length; i++) {
			// getFileNames gives bare names, so each one is joined to the dialog's folder.
			File f = new File(fd.getFilterPath() + "/" + sources[i]);
			Hashtable<String,String> params = new Hashtable<>();
			params.put("source", f.getAbsolutePath());
			// Source and output are the same path, so the cleaned result replaces the original
			// file.
			params.put("output", f.getAbsolutePath());
			Vector<String> result = RTFCleaner.run(params);
			// Element 0 holds the status, with "0" for success; on failure element 1 supplies the
			// text shown for that file.
			if (!"0".equals(result.get(0))) {
				MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("Cleaner.19"));
				Object[] args = { sources[i], result.get(1) };
				box.setMessage(mf.format(args));
				box.open();
				errors++;
			}
		}
		// The success message appears if at least one file worked: with 3 files and 1 error, 1<3
		// shows it; with 3 errors it is skipped.
		if (errors<sources.length) {
			MessageBox box = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(Messages.getString("Cleaner.13"));
			box.open();
		}
	}

	/**
	 * Builds the File and Options menus on the shell's menu bar; display must already be set,
	 * since the menu icons use it.
	 */
	public void createMenu() {
		Menu mainMenu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(mainMenu);
		Menu fileMenu = new Menu(mainMenu);
		MenuItem header = new MenuItem(mainMenu, SWT.CASCADE);
		header.setText(Messages.getString("Cleaner.14"));
		header.setMenu(fileMenu);
		MenuItem clean = new MenuItem(fileMenu, SWT.PUSH);
		clean.setText(Messages.getString("Cleaner.15"));
		clean.setImage(new Image(display, "images/Small/open.png"));
		clean.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				loadFile();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// not implemented
			}
		});
		new MenuItem(fileMenu, SWT.SEPARATOR);
		MenuItem exit = new MenuItem(fileMenu, SWT.PUSH);
		// Guesses the platform from the path separator and the home folder prefix to pick the exit
		// label; only the Windows and last branches set a keyboard shortcut.
		if (System.getProperty("file.separator").equals("\\")) {
			// Windows
			exit.setText(Messages.getString("Cleaner.16"));
			exit.setAccelerator(SWT.ALT + 'X');
		} else if (System.getProperty("user.home").startsWith("/User")) {
			// Macintosh
			exit.setText(Messages.getString("Cleaner.18"));
		} else {
			// Linux
			exit.setText(Messages.getString("Cleaner.17"));
			exit.setAccelerator(SWT.CTRL + 'Q');
		}
		exit.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell ends the loop in show and lets main return.
				shell.dispose();
			}
		});
		Menu options = new Menu(mainMenu);
		MenuItem optItem = new MenuItem(mainMenu, SWT.CASCADE);
		optItem.setText(Messages.getString("RTFCleanerGUI.1"));
		optItem.setMenu(options);
		MenuItem language = new MenuItem(options, SWT.CASCADE);
		language.setText(Messages.getString("RTFCleanerGUI.2"));
		Menu lmenu = new Menu(language);
		language.setMenu(lmenu);
		MenuItem english = new MenuItem(lmenu, SWT.PUSH);
		english.setText(Messages.getString("RTFCleanerGUI.3"));
		english.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Shows the restart notice first; the preference is written only after the user
				// closes it.
				requestRestart();
				savePreferences("language", "en");
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		MenuItem schinese = new MenuItem(lmenu, SWT.PUSH);
		schinese.setText(Messages.getString("RTFCleanerGUI.4"));
		schinese.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				requestRestart();
				// Stored as zh-cn, the same code the constructor derives from a zh_CN system
				// locale.
				savePreferences("language", "zh-cn");
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		MenuItem tchinese = new MenuItem(lmenu, SWT.PUSH);
		tchinese.setText(Messages.getString("RTFCleanerGUI.5"));
		tchinese.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				requestRestart();
				savePreferences("language", "zh-tw");
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		MenuItem japanese = new MenuItem(lmenu, SWT.PUSH);
		japanese.setText(Messages.getString("RTFCleanerGUI.6"));
		japanese.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				requestRestart();
				savePreferences("language", "ja");
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		MenuItem polish = new MenuItem(lmenu, SWT.PUSH);
		polish.setText(Messages.getString("RTFCleanerGUI.7"));
		polish.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				requestRestart();
				savePreferences("language", "pl");
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		MenuItem spanish = new MenuItem(lmenu, SWT.PUSH);
		spanish.setText(Messages.getString("RTFCleanerGUI.8"));
		spanish.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				requestRestart();
				savePreferences("language", "es");
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
	}

	/**
	 * The new Shell only serves as the parent; the window shown is the one the constructor builds.
	 */
	public static void main(String[] args) {
		display = new Display();
		RTFCleanerGUI styler = new RTFCleanerGUI(new Shell(display));
		styler.show();
	}

	/**
	 * Dispatches pending events and sleeps when none remain, until the shell is disposed by Exit
	 * or by the window's close control.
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
