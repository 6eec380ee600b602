/*
 * Edits a single note in a resizable dialog. Save copies the text into resultNote and clears the
 * cancelled flag, while Close leaves both unchanged, so getNote returns the original note after a
 * cancel. The dialog's position and size are restored from the "noteEditor" section of the
 * preferences file when it is built, and written back whenever the shell closes, whatever closed
 * it.
 */
package com.velnelin.dialogs;

import com.velnelin.util.Preferences;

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
import org.eclipse.swt.widgets.Text;

public class NoteEditor extends Dialog {

	Shell shell;
	String resultNote;
	Display display;
	private Text note;
	private boolean cancelled = true;

	public NoteEditor(Shell parent, String currentNote) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.BORDER | SWT.RESIZE);
		shell.setText(Messages.getString("NoteEditor.0")); 
		shell.setLayout(new GridLayout(1, false));
		display = shell.getDisplay();
		note = new Text(shell, SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		// The text area starts about five lines tall and 250 pixels wide; the user can resize it
		// afterwards.
		data.heightHint = note.getLineHeight() * 5;
		data.widthHint = 250;
		note.setLayoutData(data);
		note.setText(currentNote);
		// Seeded with the incoming note so that a cancelled edit returns it unchanged.
		resultNote = currentNote;
		
		Composite buttons = new Composite(shell, SWT.BORDER);
		GridLayout buttonsLayout = new GridLayout(2, true);
		buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttons.setLayout(buttonsLayout);
		
		Button saveButton = new Button(buttons, SWT.PUSH);
		saveButton.setText(Messages.getString("NoteEditor.1")); 
		saveButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		saveButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelled = false;
				resultNote = note.getText();
				shell.close();
			}			
		});
		
		Button closeButton = new Button(buttons, SWT.PUSH);
		closeButton.setText(Messages.getString("NoteEditor.2")); 
		closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		closeButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}			
		});
		
		shell.pack();
		// Saved bounds replace the packed ones only when both values of a pair are present. Any
		// exception, such as an unparsable number, stops the restore at that point without
		// reporting an error.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			String x = prefs.get("noteEditor", "x", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String y = prefs.get("noteEditor", "y", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!x.equals("") && !y.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				shell.setLocation(Integer.parseInt(x), Integer.parseInt(y));
			}
			String width = prefs.get("noteEditor", "width", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String height = prefs.get("noteEditor", "height", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!width.equals("") && !height.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				shell.setSize(Integer.parseInt(width), Integer.parseInt(height));
			}
		} catch (Exception e1) {
			// ignore
		}
		// Runs for both buttons and for the title bar, since shell.close() also raises SWT.Close,
		// so the last bounds are stored on every exit.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					Point loc = shell.getLocation();
					prefs.save("noteEditor", "x", loc.x +""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					prefs.save("noteEditor", "y", loc.y+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Point size = shell.getSize();
					prefs.save("noteEditor", "width", size.x +""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					prefs.save("noteEditor", "height", size.y+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(Messages.getString("NoteEditor.31")); 
					box.open();
				}
			}
		});
	}

	public void open() {
		shell.open();
		// forceActive brings the editor to the front, and the loop then blocks the caller until
		// the shell is disposed.
		shell.forceActive();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public String getNote() {
		return resultNote;
	}

	public boolean wasCancelled() {
		return cancelled;
	}
}
