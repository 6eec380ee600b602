/*
 * Modal dialog with two check boxes that decide whether a preview shows tags and notes. Both
 * choices are stored as "yes" or "no" under the "previewSettings" preference group. The
 * constructor loads the saved choices, letting IOException or SAXException propagate, restores the
 * saved position, and registers a Close listener that saves the position. Accept writes both
 * choices and closes; Cancel closes without writing them. Callers call show, which blocks until
 * the shell is disposed, then read wasCancelled and the two getters.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

public class PreviewSettings extends Dialog {

	private Shell shell;
	private boolean cancelled = true;
	private Display display;

	private Button notes;
	/**
	 * Mirrors the check boxes; loadPreferences sets it and every click updates it, so after Cancel
	 * it still holds the unsaved click state.
	 */
	private boolean showNotes;
	private boolean showTags;
	private Button tags;

	public PreviewSettings(Shell parent) throws IOException, SAXException {
		super(parent, 0);
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("PreviewSettings.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		tags = new Button(shell, SWT.CHECK);
		tags.setText(Messages.getString("PreviewSettings.1")); //$NON-NLS-1$
		tags.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showTags = tags.getSelection();
			}
		});

		notes = new Button(shell, SWT.CHECK);
		notes.setText(Messages.getString("PreviewSettings.2")); //$NON-NLS-1$
		notes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showNotes = notes.getSelection();
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button accept = new Button(bottom, SWT.PUSH);
		accept.setText(Messages.getString("PreviewSettings.3")); //$NON-NLS-1$
		accept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		accept.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelled = false;
				savePreferences();
				shell.close();
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("PreviewSettings.4")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelled = true;
				shell.close();
			}
		});

		shell.pack();

		// Runs after pack and outside any try, so a preferences read failure here aborts
		// construction, unlike the location lookup below.
		loadPreferences();

		shell.setDefaultButton(accept);

		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			String x = prefs.get("previewSettings", "x", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String y = prefs.get("previewSettings", "y", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// An empty default signals that no position was saved; a non-numeric value throws and
			// is ignored.
			if (!x.equals("") && !y.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				shell.setLocation(Integer.parseInt(x), Integer.parseInt(y));
			}
		} catch (Exception e) {
			// do not set location
		}

		// Runs for every way of closing, so the position is saved whether or not the choices were
		// accepted.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					Preferences prefs = Preferences
							.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					Point loc = shell.getLocation();
					prefs.save("previewSettings", "x", "" + loc.x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					prefs.save("previewSettings", "y", "" + loc.y); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR
							| SWT.OK);
					box.setMessage(Messages.getString("PreviewSettings.33")); //$NON-NLS-1$
					box.open();
				}
			}
		});
	}

	private void loadPreferences() throws IOException, SAXException {
		Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
		// Anything other than exactly "yes", including a missing key, leaves the box unchecked and
		// the field false.
		if (prefs.get("previewSettings", "showTags", "no").equals("yes")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			tags.setSelection(true);
			showTags = true;
		}
		if (prefs.get("previewSettings", "showNotes", "no").equals("yes")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			notes.setSelection(true);
			showNotes = true;
		}
	}

	private void savePreferences() {
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			// Called only from Accept, so Cancel never changes the stored choices.
			prefs.save("previewSettings", "showTags", showTags ? "yes" : "no"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("previewSettings", "showNotes", showNotes ? "yes" : "no");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (Exception e) {
			// On failure the error is printed and shown, but the Accept handler still closes the
			// shell and leaves cancelled false.
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * False only after Accept; closing from the window frame counts as Cancel.
	 */
	protected boolean wasCancelled() {
		return cancelled;
	}

	protected void show() {
		shell.open();
		// Blocks the caller while dispatching events until the shell is disposed; the results can
		// only be read after this returns.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Returns the box state at close; callers check wasCancelled first, because a cancelled dialog
	 * can still report clicked values.
	 */
	protected boolean showTags() {
		return showTags;
	}

	protected boolean showNotes() {
		return showNotes;
	}
}
