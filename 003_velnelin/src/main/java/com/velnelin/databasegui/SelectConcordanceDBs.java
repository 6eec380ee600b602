/*
 * Shows a dialog with a checkbox grid of the databases reported by DatabaseList, pre-ticking those
 * named in the concordanceDBs group of the preferences file passed in. The constructor builds the
 * widgets, reads the stored names, fills the rows and restores the window size and position from a
 * fixed second preferences file. show() then runs the event loop until the shell is disposed. OK
 * rewrites the stored group from the ticked rows and clears the cancelled flag, while Cancel just
 * closes. Callers read getDatabases and wasCancelled after show returns.
 */
package com.velnelin.databasegui;

import com.velnelin.tmserver.DatabaseList;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

public class SelectConcordanceDBs extends Dialog {

	private String preferences;
	/**
	 * Starts true and is cleared only when OK saves without error, so closing the window any other
	 * way reports a cancel.
	 */
	private boolean cancelled;
	private Shell shell;
	private Display display;
	private Grid table;
	private GridColumn enabled;
	private GridColumn dbname;
	/**
	 * Keys are enabled database names; when the map is rebuilt here, every value is an empty
	 * string.
	 */
	private Hashtable<String, String> enabledDBs;

	public SelectConcordanceDBs(Shell parent, String preferencesFile) {
		super(parent, SWT.NONE);
		preferences = preferencesFile;
		cancelled = true;
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setLayout(new GridLayout());
		shell.setText(Messages.getString("SelectConcordanceDBs.0")); //$NON-NLS-1$
		display = shell.getDisplay();

		table = new Grid(shell, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.READ_ONLY);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		// Asks for room for ten rows before pack sizes the shell.
		tableData.heightHint = table.getItemHeight() * 10;
		table.setLayoutData(tableData);

		enabled = new GridColumn(table, SWT.CHECK | SWT.CENTER);
		enabled.setText("\u2611"); //$NON-NLS-1$
		// While the header shows the ticked symbol, a click ticks every row and switches the
		// header to the empty symbol. The next click unticks every row and switches it back.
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
						items[i].setChecked(0, false);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Do nothing
			}
		});

		dbname = new GridColumn(table, SWT.NONE);
		dbname.setText(Messages.getString("SelectConcordanceDBs.1")); //$NON-NLS-1$

		// A missing or unreadable preferences file is ignored; the null check below then supplies
		// an empty map, so no row starts ticked.
		try {
			getPreferences();
		} catch (Exception e) {
			// Do nothing
		}

		if (enabledDBs == null) {
			enabledDBs = new Hashtable<String, String>();
		}
		
		// Must run after enabledDBs is set, because each row's tick is taken from it.
		loadDatabases();

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("SelectConcordanceDBs.2")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// If saving fails, the error is shown, cancelled stays true, and the dialog still
				// closes.
				try {
					savePreferences();
					cancelled = false;
				} catch (Exception ex) {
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
		cancel.setText(Messages.getString("SelectConcordanceDBs.3")); //$NON-NLS-1$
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

		// pack gives a natural size first; a stored geometry below overrides it.
		shell.pack();

		// Geometry comes from a fixed preferences file, not the one given to the constructor, and
		// is applied only when its group has entries. Missing keys fall back to 100, and any
		// failure, such as a non-numeric value, keeps the packed size.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			Hashtable<String, String> htable = prefs.get("ConcordanceDbSelection"); //$NON-NLS-1$
			if (htable.size() != 0) {
				Point size = new Point(Integer.parseInt(prefs.get("ConcordanceDbSelection", "size-x", "100")), Integer.parseInt(prefs.get("ConcordanceDbSelection", "size-y", "100"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Point location = new Point(Integer.parseInt(prefs.get("ConcordanceDbSelection", "location-x", "100")), Integer.parseInt(prefs.get("ConcordanceDbSelection", "location-y", "100"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				shell.setSize(size);
				shell.setLocation(location);
			}
		} catch (Exception e) {
			// Do nothing
		}

		// Whatever was restored, the width is raised to at least 300 pixels.
		if (shell.getSize().x < 300) {
			shell.setSize(300, shell.getSize().y);
		}

		// Columns split the grid's client width 10/90; for a 400-pixel client area that is 40 and
		// 360, with integer division dropping any fraction.
		int width = table.getClientArea().width;
		enabled.setWidth(width * 10 / 100);
		dbname.setWidth(width * 90 / 100);
	}

	private void savePreferences() throws IOException, SAXException {
		// The map is replaced rather than edited, so it holds only the rows ticked now.
		enabledDBs = null;
		enabledDBs = new Hashtable<String, String>();
		for (int i=0 ; i<table.getItemCount(); i++) {
			GridItem item = table.getItem(i);
			if (item.getChecked(0)) {
				enabledDBs.put(item.getText(1), ""); //$NON-NLS-1$
			} 
		}
		Preferences prefs = Preferences.getInstance(preferences);
		// The stored group is removed and then saved again from the new map.
		prefs.remove("concordanceDBs"); //$NON-NLS-1$
		prefs.save("concordanceDBs", enabledDBs); //$NON-NLS-1$
	}

	private void loadDatabases() {
		try {
			// Rows follow the order of the returned names. On failure the error is shown, and any
			// rows added so far stay.
			Vector<String> names = DatabaseList.getDatabaseNames();
			for (int i=0 ; i<names.size() ; i++) {
				String name = names.get(i);
				GridItem item = new GridItem(table, SWT.NONE);
				if (enabledDBs.containsKey(name)) {
					item.setChecked(0, true);
				}
				item.setText(1, name);
			}
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * Called from the resize, move and close listeners registered in show; it writes to the same
	 * fixed file and group the constructor reads geometry from.
	 */
	private void saveSize() {
		try {
			Point size = shell.getSize();
			Point location = shell.getLocation();
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			prefs.save("ConcordanceDbSelection", "size-x", "" + size.x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("ConcordanceDbSelection", "size-y", "" + size.y); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("ConcordanceDbSelection", "location-x", "" + location.x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("ConcordanceDbSelection", "location-y", "" + location.y); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	private void getPreferences() throws IOException, SAXException {
		Preferences prefs = Preferences.getInstance(preferences);
		enabledDBs = prefs.get("concordanceDBs"); //$NON-NLS-1$
	}

	public void show() {
		// Listeners are added after opening, so the geometry applied in the constructor and while
		// opening is not written back by them.
		shell.open();
		shell.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				saveSize();
				// The 10/90 column split is redone on every resize to follow the new client width.
				int width = table.getClientArea().width;
				enabled.setWidth(width * 10 / 100);
				dbname.setWidth(width * 90 / 100);
			}
		});
		shell.addListener(SWT.Move, new Listener() {

			@Override
			public void handleEvent(Event event) {
				saveSize();
			}
		});
		shell.addListener(SWT.Close, new Listener() {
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
	 * Once OK has been pressed, this holds the map rebuilt from ticked rows, even if saving then
	 * failed; before that, it is the map read at construction or an empty one.
	 */
	public Hashtable<String, String> getDatabases() {
		// return names of enabled databases
		return enabledDBs;
	}
	
	public boolean wasCancelled() {
		return cancelled;
	}
}
