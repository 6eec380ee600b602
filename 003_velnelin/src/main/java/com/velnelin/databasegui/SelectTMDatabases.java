/*
 * Shows an application-modal dialog for choosing which databases from DatabaseList are enabled,
 * each with a percentage penalty, and which one is the default. Enabled names and penalties live
 * in enabledDB, which is loaded from and saved to the enabledDBs group of the preferences file
 * given to the constructor. loadDatabases and savePreferences keep the grid, the default combo and
 * that map in step. Setting penalties saves at once and rebuilds the grid and combo, while OK
 * saves and clears the cancelled flag. Geometry is restored in the constructor and saved from
 * listeners added in show(), which runs the event loop until the shell is disposed.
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

public class SelectTMDatabases extends Dialog {

	private Shell shell;
	private Display display;
	private Grid table;
	private GridColumn enabled;
	private GridColumn dbname;
	private GridColumn penalty;
	/**
	 * Maps a database name to its penalty as a number string without the percent sign; for
	 * example, "10" is shown in the grid as "10%".
	 */
	private Hashtable<String, String> enabledDB;
	private String preferences;
	private boolean cancelled;
	/**
	 * Entry 0 is a placeholder meaning no default, and entry i+1 is the i-th database name,
	 * because loadDatabases appends the names after it.
	 */
	private Combo combo;
	/**
	 * Holds the default database name, or "" when the placeholder is chosen; it is set by the
	 * combo listener and by savePreferences.
	 */
	private String selection;

	public SelectTMDatabases(Shell parent, String preferencesFile) {
		super(parent, SWT.NONE);
		preferences = preferencesFile;
		cancelled = true;
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setLayout(new GridLayout());
		shell.setText(Messages.getString("SelectTMDatabases.0")); //$NON-NLS-1$
		display = shell.getDisplay();

		table = new Grid(shell, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.READ_ONLY);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = table.getItemHeight() * 10;
		// The 330-pixel width hint fixes the grid's width before pack; the column split at the end
		// of the constructor uses the resulting client width.
		tableData.widthHint = 330;
		table.setLayoutData(tableData);

		enabled = new GridColumn(table, SWT.CHECK | SWT.CENTER);
		enabled.setText("\u2611"); //$NON-NLS-1$
		// Each header click ticks or unticks every row in turn and swaps the header symbol.
		enabled.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				GridItem[] items = table.getItems();
				if (enabled.getText().equals("\u2611")) { //$NON-NLS-1$
					enabled.setText("\u2610"); //$NON-NLS-1$
					for (int i=0 ; i<items.length ; i++) {
						items[i].setChecked(0, true);
					}
				} else {
					enabled.setText("\u2611"); //$NON-NLS-1$
					for (int i=0 ; i<items.length ; i++) {
						items[i].setChecked(0, false);;
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing
			}
		});

		dbname = new GridColumn(table, SWT.NONE);
		dbname.setText(Messages.getString("SelectTMDatabases.2")); //$NON-NLS-1$

		penalty = new GridColumn(table, SWT.CENTER);
		penalty.setText("%"); //$NON-NLS-1$

		// Any failure reading preferences leaves enabledDB unset; the check below then starts an
		// empty map, so every row loads unticked with 0%.
		try {
			getPreferences();
		} catch (Exception e) {
			// Do nothing
		}

		if (enabledDB == null) {
			enabledDB = new Hashtable<String, String>();
		}

		Composite defaultDB = new Composite(shell, SWT.NONE);
		defaultDB.setLayout(new GridLayout(2, false));
		defaultDB.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label defLabel = new Label(defaultDB, SWT.NONE);
		defLabel.setText(Messages.getString("SelectTMDatabases.27")); //$NON-NLS-1$

		combo = new Combo(defaultDB, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The placeholder is added before loadDatabases so that database names start at index 1.
		combo.add(Messages.getString("SelectTMDatabases.28")); //$NON-NLS-1$
		selection = ""; //$NON-NLS-1$

		combo.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 is the placeholder, so it maps to an empty default.
				if (combo.getSelectionIndex() == 0) {
					selection = ""; //$NON-NLS-1$
				} else {
					selection = combo.getText();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				//  Do nothing				
			}
		});
		
		// Needs both enabledDB and the combo placeholder in place first.
		loadDatabases();

		Button setPenalty = new Button(shell, SWT.PUSH);
		setPenalty.setText(Messages.getString("SelectTMDatabases.6")); //$NON-NLS-1$
		setPenalty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setPenalty.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setPenalties();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("SelectTMDatabases.7")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// On failure the error is printed and shown, cancelled stays true, and the
					// dialog still closes.
					savePreferences();
					cancelled = false;
				} catch (Exception ex) {
					ex.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					box.setText(ex.getMessage());
					box.open();
				}
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("SelectTMDatabases.8")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});

		shell.pack();

		// Geometry is read from a fixed preferences file, not the constructor's, and is applied
		// only when its group has entries. Missing keys default to 100, and any failure keeps the
		// packed size.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			Hashtable<String, String> htable = prefs.get("databaseSelection"); //$NON-NLS-1$
			if (htable.size() != 0) {
				Point size = new Point(Integer.parseInt(prefs.get("databaseSelection", "size-x", "100")), Integer.parseInt(prefs.get("databaseSelection", "size-y", "100"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Point location = new Point(Integer.parseInt(prefs.get("databaseSelection", "location-x", "100")), Integer.parseInt(prefs.get("databaseSelection", "location-y", "100"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				shell.setSize(size);
				shell.setLocation(location);
			}
		} catch (Exception e) {
			// Do nothing
		}

		// The vertical scrollbar's width is subtracted when it is visible. The penalty column
		// takes what is left after integer division; for a 333-pixel width, the split is 33, 233
		// and 67.
		int scroll = 0;
		if (table.getVerticalBar().isVisible()) {
			scroll = table.getVerticalBar().getSize().x;
		}
		int width =  table.getClientArea().width - scroll;
		enabled.setWidth(width * 10 / 100);
		dbname.setWidth(width * 70 / 100);
		penalty.setWidth(width - enabled.getWidth() - dbname.getWidth());
	}

	void setPenalties() {
		// With no row selected, a warning is shown and nothing is changed or saved.
		if (table.getSelectionIndices().length == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("SelectTMDatabases.26")); //$NON-NLS-1$
			box.open();
			return;
		}
		PenaltyDialog pbox = new PenaltyDialog(shell);
		pbox.show();
		// The dialog's value is stored for every selected row, ticked or not; for example, rows A
		// and B given 5 both map to "5".
		if (!pbox.wasCancelled()) {
			int value = pbox.getPenalty();
			int [] indices = table.getSelectionIndices();
			for (int i=0 ; i<indices.length ; i++) {
				enabledDB.put(table.getItem(indices[i]).getText(1), "" + value); //$NON-NLS-1$
			}
		}
		try {
			// Saving runs whether or not the penalty dialog was cancelled. It also drops unticked
			// rows from the map, so a penalty given to an unticked row is lost and that row
			// reloads as 0%.
			savePreferences();
			// Rows and default choices are rebuilt so the % column shows the new values.
			table.removeAll();
			combo.removeAll();
			// The placeholder is re-added first so that names again start at index 1.
			combo.add(Messages.getString("SelectTMDatabases.28")); //$NON-NLS-1$
			loadDatabases();
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setText(e.getMessage());
			box.open();
		}
	}

	private void getPreferences() throws IOException, SAXException {
		Preferences prefs = Preferences.getInstance(preferences);
		enabledDB = prefs.get("enabledDBs"); //$NON-NLS-1$
	}

	private void savePreferences() throws IOException, SAXException {
		// Ticked rows already in the map keep their stored penalty. Ticked rows not in it take the
		// % column text with "%" stripped, so "0%" becomes "0". Unticked rows are removed.
		for (int i=0 ; i<table.getItemCount() ; i++) {
			GridItem item = table.getItem(i);
			if (item.getChecked(0)) {
				if (!enabledDB.containsKey(item.getText(1))) {
					enabledDB.put(item.getText(1), item.getText(2).replaceAll("%", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				if (enabledDB.containsKey(item.getText(1))) {
					enabledDB.remove(item.getText(1));
				}
			}
		}
		Preferences prefs = Preferences.getInstance(preferences);
		// The group is removed and then rewritten from the current map.
		prefs.remove("enabledDBs"); //$NON-NLS-1$
		prefs.save("enabledDBs", enabledDB); //$NON-NLS-1$
		// The default goes to translationOptions/defaultTMDB in the constructor's file, with ""
		// for the placeholder, and selection is refreshed to match.
		if (combo.getSelectionIndex() == 0) {
			prefs.save("translationOptions", "defaultTMDB", ""); //$NON-NLS-1$ //$NON-NLS-2$
			selection = ""; //$NON-NLS-1$
		} else {
			prefs.save("translationOptions", "defaultTMDB", combo.getText()); //$NON-NLS-1$ //$NON-NLS-2$
			selection = combo.getText();
		}		
	}

	private void loadDatabases() {
		try {
			// Each name gets a row that is ticked and shows its stored penalty if it is in
			// enabledDB, or is unticked with 0% otherwise; the name is also appended to the combo.
			Vector<String> names = DatabaseList.getDatabaseNames();
			for (int i=0 ; i<names.size() ; i++) {
				String name = names.get(i);
				GridItem item = new GridItem(table, SWT.NONE);
				if (enabledDB.containsKey(name)) {
					item.setChecked(0, true);
				}
				item.setText(1, name);
				if (enabledDB.containsKey(name)) {
					item.setText(2, enabledDB.get(name)+ "%"); //$NON-NLS-1$
				} else {
					item.setText(2,  "0%"); //$NON-NLS-1$
				}
				combo.add(name);
			}
			// The default is read from the fixed geometry file rather than the constructor's file.
			// When CommonFunctions.indexOf gives a negative index, the placeholder is shown.
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			String defaultValue = prefs.get("translationOptions", "defaultTMDB", ""); //$NON-NLS-1$ //$NON-NLS-2$
			int index = CommonFunctions.indexOf(names, defaultValue);
			if (index >= 0) {
				// On a read-only combo, setText selects the matching entry, so getSelectionIndex
				// in savePreferences sees it; selection itself is not updated here.
				combo.setText(names.get(index));
			} else {
				combo.setText(combo.getItem(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * Called from the resize and move listeners added in show; it writes to the fixed file and
	 * group the constructor reads geometry from.
	 */
	private void saveSize() {
		try {
			Point size = shell.getSize();
			Point location = shell.getLocation();
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			prefs.save("databaseSelection", "size-x", "" +size.x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("databaseSelection", "size-y", "" +size.y); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			prefs.save("databaseSelection", "location-x", "" +location.x); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			prefs.save("databaseSelection", "location-y", "" +location.y); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	public void show() {
		// Listeners are added after opening, so geometry applied before that is not saved by them.
		// Unlike the constructor, the resize handler splits the full client width without
		// subtracting the scrollbar.
		shell.open();
		shell.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				saveSize();
				int width = table.getClientArea().width;
				enabled.setWidth(width * 10 / 100);
				dbname.setWidth(width * 70 / 100);
				penalty.setWidth(width - enabled.getWidth() - dbname.getWidth());
			}
		});
		shell.addListener(SWT.Move, new Listener() {

			@Override
			public void handleEvent(Event event) {
				saveSize();
			}
		});
		// Blocks the caller until the shell is disposed by OK, Cancel or the window's close
		// button.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Returns the map as savePreferences last left it, including after a failed OK or a penalty
	 * change; before either, it is the map read at construction.
	 */
	public Hashtable<String, String> getDatabases() {
		// return names of enabled Databases
		return enabledDB;
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	/**
	 * "" means no default. After a cancel, this still holds whatever the combo listener or a
	 * penalty save last set.
	 */
	public String getDefault() {
		return selection;
	}
}
