/*
 * Asks for a minimum match percentage in a modal dialog and hands the accepted number back through
 * getNumber. The constructor builds the window, puts it back at the position stored under the
 * "fuzzyLevel" preference group, and registers a Close listener that stores the position again.
 * Callers construct the dialog, call show, which blocks until the shell is disposed, and then read
 * getNumber. OK closes the window only for a value from 35 to 100. Cancel, closing from the frame,
 * or a rejected entry leaves the constructor's default as the result.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MinimumMatchPercentage extends Dialog {

	Shell shell;
	Text text;
	Button okButton;
	/**
	 * Result read by getNumber. Only the OK handler changes it to typed input, and it resets it to
	 * def on any rejection.
	 */
	float value;
	/**
	 * Fallback kept for the dialog's whole life, so every reject or cancel path can restore it.
	 */
	float def;
	Display display;

	public MinimumMatchPercentage(Shell parent, float defaultValue) {
		super(parent, SWT.NONE);
		this.value = defaultValue;
		this.def = defaultValue;

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setText(Messages.getString("FuzzyLevelRequest.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(1, false));
		display = shell.getDisplay();

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("FuzzyLevelRequest.1")); //$NON-NLS-1$

		text = new Text(composite, SWT.BORDER);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 60;
		text.setLayoutData(textData);
		// The default is cast to int for display, so a default of 70.5 shows as "70".
		text.setText("" + ((int) def)); //$NON-NLS-1$

		Composite composite2 = new Composite(shell, SWT.NONE);
		composite2.setLayout(new GridLayout(2, true));
		composite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		okButton = new Button(composite2, SWT.PUSH);
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.setText(Messages.getString("FuzzyLevelRequest.2")); //$NON-NLS-1$
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String number = text.getText();
				try {
					// Text such as "75" or "75.5" parses; non-numeric text, including an empty
					// field, throws NumberFormatException and goes to the catch below.
					Float parsed = new Float(number);
					value = parsed.floatValue();
					// Both bounds are inclusive: 35 and 100 pass, while 34.9 or 120 is rejected
					// with a warning and the dialog stays open.
					if (value < 35 || value > 100) {
						value = def;
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING
								| SWT.OK);
						box.setMessage(Messages.getString("FuzzyLevelRequest.3")); //$NON-NLS-1$
						box.open();
						box = null;
						// No int cast here, so a default of 70 is written back as "70.0".
						text.setText("" + def); //$NON-NLS-1$
						text.setFocus();
						return;
					}
				} catch (NumberFormatException nfe) {
					// Unparsable input gets no message; the default text is restored and focus
					// returns to the field so the user can retry.
					value = def;
					text.setText("" + ((int) def)); //$NON-NLS-1$
					text.setFocus();
					return;
				}
				// Reached only with a parsed value inside the range, so a closed dialog after OK
				// always holds an accepted number.
				shell.close();
			}
		});

		Button cancelButton = new Button(composite2, SWT.PUSH | SWT.CANCEL);
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.setText(Messages.getString("FuzzyLevelRequest.4")); //$NON-NLS-1$
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Discards anything typed, so getNumber returns the constructor's default.
				value = def;
				shell.close();
			}
		});
		shell.pack();

		text.selectAll();
		text.setFocus();
		// Pressing Enter in the text field triggers the OK handler and its range check.
		shell.setDefaultButton(okButton);
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Runs for every way the shell closes (OK, Cancel or the window frame), so the
				// position is always saved.
				Hashtable<String, String> values = new Hashtable<String, String>();
				values.put("locx", "" + shell.getLocation().x); //$NON-NLS-1$ //$NON-NLS-2$
				values.put("locy", "" + shell.getLocation().y); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					Preferences prefs = Preferences
							.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					prefs.save("fuzzyLevel", values); //$NON-NLS-1$
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}
		});
		// A missing group or key, or a non-numeric entry, throws inside this block; the exception
		// is swallowed and the system picks the position.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			Hashtable<String, String> values = prefs.get("fuzzyLevel"); //$NON-NLS-1$
			shell.setLocation(Integer.parseInt(values.get("locx")), Integer //$NON-NLS-1$
					.parseInt(values.get("locy"))); //$NON-NLS-1$
		} catch (Exception e) {
			// do not set location
		}
	}

	public void show() {
		shell.open();
		// Blocks the caller while dispatching events, so getNumber is only meaningful after this
		// returns.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
	}

	public float getNumber() {
		return value;
	}
}
