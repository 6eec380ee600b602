/*
 * Shows every database name in a grid with a check box so the user can pick which ones are enabled
 * for terminology, and lets them choose a default one; both choices are written to preferences
 * when OK is pressed. The constructor builds the widgets, loads the previously enabled set into
 * enabledTermDB, fills the grid and combo through loadDatabases, and restores the saved window
 * bounds. show() then runs the event loop until the shell is disposed. Afterwards callers read the
 * outcome through wasCancelled, getDatabases and getDefault, which return state changed by
 * savePreferences and the combo listener.
 */
package com.velnelin.databasegui;

import com.velnelin.tmserver.DatabaseList;
import com.velnelin.util.CommonFunctions;
import com.velnelin.util.Preferences;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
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

public class SelectTermDatabases extends Dialog {

	/**
	 * Preferences file that getPreferences reads the enabled set from and savePreferences writes
	 * the enabled set and default to.
	 */
	private String preferences;
	/**
	 * Starts true and turns false only after savePreferences succeeds, so closing by Cancel, by
	 * the title bar or after a failed save all report a cancel.
	 */
	private boolean cancelled;
	private Shell shell;
	private Display display;
	private Grid table;
	private GridColumn enabled;
	private GridColumn dbname;
	/**
	 * Keys are enabled database names; savePreferences stores an empty string as the value of each
	 * key it adds.
	 */
	private Hashtable<String, String> enabledTermDB;
	private Combo combo;
	/**
	 * Default database name, or an empty string while the combo's first, fixed entry is chosen.
	 */
	private String selection;

	public SelectTermDatabases(Shell parent, String preferencesFile) {
		super(parent, SWT.NONE);
		this.preferences = preferencesFile;
		cancelled = true;

		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.BORDER);
		shell.setLayout(new GridLayout());
		shell.setText(Messages.getString("SelectTermDatabases.0"));

		display = shell.getDisplay();

		table = new Grid(shell, SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		// Ten rows tall before packing, e.g. an item height of 20 gives a 200-pixel hint.
		tableData.heightHint = table.getItemHeight() * 10;
		table.setLayoutData(tableData);
		enabled = new GridColumn(table, SWT.CENTER | SWT.CHECK);
		enabled.setText("\u2611");
		// Clicking the check column header toggles every row. While the header shows the first
		// glyph a click checks all rows and swaps to the second glyph, and the next click unchecks
		// all rows and swaps back.
		enabled.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				GridItem[] items = table.getItems();
				if (enabled.getText().equals("\u2611")) {
					enabled.setText("\u2610");
					for (int i=0;i<items.length;i++) {
						items[i].setChecked(0, true);
					}
				} else {
					enabled.setText("\u2611");
					for (int i=0;i<items.length;i++) {
						items[i].setChecked(0, false);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

		
		dbname = new GridColumn(table, SWT.NONE);
		dbname.setText(Messages.getString("SelectTermDatabases.2"));

		// A missing or unreadable preferences file is ignored, and the null check below then
		// starts with nothing enabled.
		try {
			getPreferences();
		} catch (Exception e1) {
			// No preferences
		}
		if (enabledTermDB == null) {
			enabledTermDB = new Hashtable<>();
		}
		Composite defaultDB = new Composite(shell, SWT.NONE);
		defaultDB.setLayout(new GridLayout(2, false));
		defaultDB.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label defLabel = new Label(defaultDB,SWT.NONE);
		defLabel.setText(Messages.getString("SelectTMDatabases.27"));

		combo = new Combo(defaultDB, SWT.SINGLE | SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Fixed entry at index 0, which the listener and savePreferences map to an empty default,
		// so database names begin at index 1.
		combo.add(Messages.getString("SelectTermDatabases.24"));
		selection = "";
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (combo.getSelectionIndex() == 0) {
					selection = "";
				} else {
					selection = combo.getText();
				}
			}
		});
		
		// Must run after enabledTermDB is non-null and after the fixed combo entry is added, since
		// it checks rows against the map and appends names after that entry.
		loadDatabases();

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("SelectTermDatabases.5"));
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					savePreferences();
					// Set only when saving succeeded; on failure the error is shown and the shell
					// still closes with cancelled left true.
					cancelled = false;
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// nothing to do
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("SelectTermDatabases.6"));
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// nothing to do
			}
		});

		// Pack first so the packed size is kept whenever no saved bounds exist or reading them
		// throws.
		shell.pack();
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			@SuppressWarnings("unchecked")
			Hashtable<String,String> htable = prefs.get("TermdatabaseSelection");
			// Saved bounds are applied only if the window group already has entries; any missing
			// key falls back to 100.
			if (htable.size() != 0) {
				Point size = new Point(Integer.parseInt(prefs.get("TermdatabaseSelection","size-x", "100")),Integer.parseInt(prefs.get("TermdatabaseSelection","size-y", "100")));
				Point location = new Point(Integer.parseInt(prefs.get("TermdatabaseSelection","location-x", "100")),Integer.parseInt(prefs.get("TermdatabaseSelection","location-y", "100")));
				shell.setSize(size);
				shell.setLocation(location);
			}
		} catch (Exception e) {
			// no preferences
		}
		// Splits the grid's client width 10/90 between the check and name columns, e.g. 400 pixels
		// gives 40 and 360.
		int width = table.getClientArea().width;
		enabled.setWidth(width * 10 / 100);
		dbname.setWidth(width * 90 / 100);
	}

	private void  savePreferences() throws IOException, SAXException {
		// Syncs the map with the grid: checked rows are added and unchecked rows removed, while
		// keys for names not shown in the grid are left untouched.
		for (int i=0; i<table.getItemCount(); i++) {
			GridItem item = table.getItem(i);
			if (item.getChecked(0)) {
				if (!enabledTermDB.containsKey(item.getText(1))) {
					enabledTermDB.put(item.getText(1), "");
				}
			} else {
				if (enabledTermDB.containsKey(item.getText(1))) {
					enabledTermDB.remove(item.getText(1));
				}
			}
		}
		Preferences prefs = Preferences.getInstance(preferences);
		prefs.remove("enabledTermDBs");
		prefs.save("enabledTermDBs", enabledTermDB);
		// Index 0 saves an empty default; selection is also refreshed here so getDefault matches
		// what was stored.
		if (combo.getSelectionIndex() == 0) {
			prefs.save("translationOptions", "defaultTermDB", "");
			selection = "";
		} else {
			prefs.save("translationOptions", "defaultTermDB", combo.getText());
			selection = combo.getText();
		}
	}
 
	private void loadDatabases() {
		try {
			// Each name becomes a grid row, checked when it is a key of enabledTermDB, and also a
			// combo entry after the fixed first one.
			Vector<String> names = DatabaseList.getDatabaseNames();
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				GridItem item = new GridItem(table,0);
				if (enabledTermDB.containsKey(name)) {
					item.setChecked(0,true);
				}
				item.setText(1,name);
				combo.add(name);
			}
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			// The stored default is read from the fixed-name file; if it is not among the listed
			// names, the combo shows its first, fixed entry instead.
			String defaultValue = prefs.get("translationOptions", "defaultTermDB", "");
			int index = CommonFunctions.indexOf(names, defaultValue);
			if (index >= 0) {
				combo.setText(names.get(index));
			} else {
				combo.setText(combo.getItem(0));
			}
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * Writes the current size and location as strings under the window group of the fixed-name
	 * file, which the constructor reads back the next time the dialog opens.
	 */
	private void saveSize() {
		try {
			Point size = shell.getSize();
			Point location = shell.getLocation();
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			prefs.save("TermdatabaseSelection", "size-x", "" + size.x);
			prefs.save("TermdatabaseSelection", "size-y", "" + size.y);
			prefs.save("TermdatabaseSelection", "location-x", "" + location.x);
			prefs.save("TermdatabaseSelection", "location-y", "" + location.y);
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	@SuppressWarnings("unchecked")
	private void getPreferences() throws IOException, SAXException {
		Preferences prefs = Preferences.getInstance(preferences);
		// Can leave enabledTermDB null; the constructor replaces null with an empty map.
		enabledTermDB = (Hashtable<String, String>) prefs.get("enabledTermDBs");
	}

	public void show() {
		shell.open();
		// Listeners are added after open, so resize and move events raised while the shell opens
		// are not saved; each later resize also rescales the columns 10/90.
		shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				saveSize();
				int width = table.getClientArea().width;
				enabled.setWidth(width * 10 / 100);
				dbname.setWidth(width * 90 / 100);
			}
		});
		shell.addListener(SWT.Move, new Listener() {
			public void handleEvent(Event event) {
				saveSize();
			}
		});
		// Blocks the caller until the shell is disposed by OK, Cancel or closing the window.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Updated in place by savePreferences; after Cancel it still holds the map loaded from
	 * preferences.
	 */
	public Hashtable<String, String> getDatabases() {
		return enabledTermDB;
	}
	
	public boolean wasCancelled() {
		return cancelled;
	}
	
	public String getDefault() {
		return selection;
	}
}
