/*
 * Collects a minimum and a maximum text length, applied either to all segments or to the current
 * one. For all segments the limits can be percentages or character counts; for the current segment
 * the choice of type is disabled and the fields are filled from setCurrValues(). OK checks the
 * fields according to the chosen mode and, on success only, copies the texts and choices into the
 * result fields. The accessors read those fields after show() returns. Every close saves the
 * window position under "textLimits", and the constructor restores it.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextLimits extends Dialog {

	Shell shell;
	private Display display;
	/**
	 * True until OK succeeds, so closing the window with its close box counts as a cancel.
	 */
	boolean cancelled = true;
	Label maxLabel;
	Label minLabel;
	Button percentage;
	Button chars;
	Composite top;
	Button current;
	Button all;
	Text minText;
	Text maxText;
	/**
	 * These results are set only when OK passes validation. After a cancel they keep their
	 * defaults (null and false).
	 */
	String minimum;
	String maximum;
	boolean allSegments;
	boolean percentages;
	/**
	 * This starts as "" so that selecting the current-segment scope without setCurrValues() fills
	 * the fields with empty text, not null.
	 */
	String currMin = ""; //$NON-NLS-1$
	String currMax = ""; //$NON-NLS-1$

	public TextLimits(Shell parent) {
		super(parent, SWT.NONE);
		// APPLICATION_MODAL blocks input to every other window of the application until this one
		// closes.
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("TextLimits.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		Composite holder = new Composite(shell, SWT.NONE);
		holder.setLayout(new GridLayout(2, true));
		holder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group scope = new Group(holder, SWT.NONE);
		scope.setLayout(new GridLayout());
		scope.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		scope.setText(Messages.getString("TextLimits.1")); //$NON-NLS-1$
		all = new Button(scope, SWT.RADIO);
		all.setText(Messages.getString("TextLimits.2")); //$NON-NLS-1$
		// The all-segments scope with percentages is the starting state, matching
		// percentage.setSelection(true) below.
		all.setSelection(true);
		all.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used here
			}

			// Returning to all segments enables the type choice again and resets it to percentage.
			// The fields are cleared because the current-segment values are character counts.
			public void widgetSelected(SelectionEvent arg0) {
				maxLabel.setText(Messages.getString("TextLimits.3")); //$NON-NLS-1$
				minLabel.setText(Messages.getString("TextLimits.4")); //$NON-NLS-1$
				percentage.setEnabled(true);
				percentage.setSelection(true);
				chars.setEnabled(true);
				// The labels' text changes length here, so top is laid out again to resize them.
				top.layout();
				maxText.setText("");
				minText.setText("");
			}
		});
		current = new Button(scope, SWT.RADIO);
		current.setText(Messages.getString("TextLimits.5")); //$NON-NLS-1$
		current.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used here
			}

			public void widgetSelected(SelectionEvent arg0) {
				maxLabel.setText(Messages.getString("TextLimits.6")); //$NON-NLS-1$
				minLabel.setText(Messages.getString("TextLimits.7")); //$NON-NLS-1$
				// Both type buttons are disabled and cleared, so percentages() is false after OK
				// in current-segment mode.
				percentage.setEnabled(false);
				chars.setEnabled(false);
				percentage.setSelection(false);
				chars.setSelection(false);
				top.layout();
				// currMax and currMin are empty unless setCurrValues gave them.
				maxText.setText(currMax);
				minText.setText(currMin);
			}
		});

		Group type = new Group(holder, SWT.NONE);
		type.setLayout(new GridLayout());
		type.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		type.setText(Messages.getString("TextLimits.8")); //$NON-NLS-1$
		percentage = new Button(type, SWT.RADIO);
		percentage.setText(Messages.getString("TextLimits.9")); //$NON-NLS-1$
		percentage.setSelection(true);
		chars = new Button(type, SWT.RADIO);
		chars.setText(Messages.getString("TextLimits.10")); //$NON-NLS-1$

		top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		maxLabel = new Label(top, SWT.NONE);
		maxLabel.setText(Messages.getString("TextLimits.11")); //$NON-NLS-1$
		maxText = new Text(top, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 50;
		maxText.setLayoutData(data);

		minLabel = new Label(top, SWT.NONE);
		minLabel.setText(Messages.getString("TextLimits.12")); //$NON-NLS-1$
		minText = new Text(top, SWT.BORDER);
		minText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("TextLimits.13")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used here
			}

			public void widgetSelected(SelectionEvent arg0) {
				// For the current segment, both values must be integers with min ≤ max. Only this
				// branch compares the two. For example, max "10" with min "12" shows a warning and
				// keeps the dialog open.
				if (current.getSelection()) {
					// Validate numbers as integers
					if (maxText.getText().equals("")) { //$NON-NLS-1$
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("TextLimits.14")); //$NON-NLS-1$
						box.open();
						return;
					}
					int max;
					try {
						// Trimming lets " 12 " parse as 12. Non-numbers and values outside the int
						// range throw and show a warning.
						max = Integer.parseInt(maxText.getText().trim());
					} catch (Exception e) {
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("TextLimits.15")); //$NON-NLS-1$
						box.open();
						return;
					}
					if (minText.getText().equals("")) { //$NON-NLS-1$
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("TextLimits.16")); //$NON-NLS-1$
						box.open();
						return;
					}
					int min;
					try {
						min = Integer.parseInt(minText.getText().trim());
					} catch (Exception e) {
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("TextLimits.17")); //$NON-NLS-1$
						box.open();
						return;
					}
					if (min > max) {
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("TextLimits.25")); //$NON-NLS-1$
						box.open();
						return;
					}
				} else {
					if (maxText.getText().equals("")) { //$NON-NLS-1$
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("TextLimits.18")); //$NON-NLS-1$
						box.open();
						return;
					}
					if (minText.getText().equals("")) { //$NON-NLS-1$
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("TextLimits.19")); //$NON-NLS-1$
						box.open();
						return;
					}
					// Percentages accept decimals such as "12.5", while character counts below
					// must be whole numbers. These checks only confirm the text parses and keep no
					// value.
					if (percentage.getSelection()) {
						// Validate numbers as floats
						try {
							Float.parseFloat(maxText.getText().trim());
						} catch (Exception e) {
							MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
							box.setMessage(Messages.getString("TextLimits.20")); //$NON-NLS-1$
							box.open();
							return;
						}
						try {
							Float.parseFloat(minText.getText().trim());
						} catch (Exception e) {
							MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
							box.setMessage(Messages.getString("TextLimits.21")); //$NON-NLS-1$
							box.open();
							return;
						}
					} else {
						// Validate numbers as integers
						try {
							Integer.parseInt(maxText.getText().trim());
						} catch (Exception e) {
							MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
							box.setMessage(Messages.getString("TextLimits.22")); //$NON-NLS-1$
							box.open();
							return;
						}
						try {
							Integer.parseInt(minText.getText().trim());
						} catch (Exception e) {
							MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
							box.setMessage(Messages.getString("TextLimits.23")); //$NON-NLS-1$
							box.open();
							return;
						}
					}
				}
				// The stored limits are the raw, untrimmed field texts, so callers get " 12 "
				// exactly as typed and must parse it themselves.
				maximum = maxText.getText();
				minimum = minText.getText();
				// This is set before close() so the flag already reads false when the Close
				// listener and the caller look at it.
				cancelled = false;
				allSegments = all.getSelection();
				percentages = percentage.getSelection();
				shell.close();
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("TextLimits.24")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used here
			}

			public void widgetSelected(SelectionEvent arg0) {
				// Setting the flag again covers a dialog reopened after an earlier OK, although
				// each new instance starts cancelled anyway.
				cancelled = true;
				shell.close();
			}
		});
		// pack() runs before the saved location is applied, so the window's size is fixed before
		// it is placed.
		shell.pack();
		// OK, Cancel and the close box all go through shell.close(), which sends SWT.Close, so the
		// position is saved each time.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				Hashtable<String, String> defaultValues = new Hashtable<String, String>();
				defaultValues.put("locx", shell.getLocation().x + ""); //$NON-NLS-1$ //$NON-NLS-2$
				defaultValues.put("locy", shell.getLocation().y + ""); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					prefs.save("textLimits", defaultValues); //$NON-NLS-1$
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}
		});
		// A missing "textLimits" entry or a bad coordinate throws and leaves the default position.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			Hashtable<String, String> defaultValues = prefs.get("textLimits"); //$NON-NLS-1$
			shell.setLocation(Integer.parseInt(defaultValues.get("locx")), Integer.parseInt(defaultValues.get("locy"))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e1) {
			// ignore
		}
	}

	/**
	 * Stays true unless OK passed validation, which includes closing by the close box.
	 */
	protected boolean cancelled() {
		return cancelled;
	}

	protected boolean allSegments() {
		return allSegments;
	}

	/**
	 * Returns the same field as isPercentages().
	 */
	protected boolean percentages() {
		return percentages;
	}

	protected String getMaximum() {
		return maximum;
	}

	protected String getMinimum() {
		return minimum;
	}

	protected boolean isPercentages() {
		return percentages;
	}

	/**
	 * Blocks the caller until the shell is disposed, while dispatching UI events. Read the results
	 * only after this returns.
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
	 * Stores the current segment's limits as text for the current-segment scope. Both values go
	 * into fields as given, so passing null here would later put null into setText().
	 */
	public void setCurrValues(String max, String min) {
		currMax = max;
		currMin = min;
	}

}
