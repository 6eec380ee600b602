/*
 * Shows a modal dialog for an auto-save on/off checkbox and an interval. The constructor builds
 * the widgets; show() then runs the SWT event loop until the shell is disposed and returns SWT.OK
 * or SWT.CANCEL. getSeconds and isEnabled hold the entered values only after show() has returned
 * SWT.OK.
 */
package com.velnelin.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AutoSaveConfig extends Dialog {

	/**
	 * Starts as SWT.CANCEL, so closing the window with its title-bar button reports cancel.
	 */
	int result;
	Shell editShell;
	Display display;
	/**
	 * Filled only by the OK handler, and only when parsing succeeds. Otherwise they stay at 0 and
	 * false.
	 */
	int seconds;
	boolean enabled;

	public AutoSaveConfig(Shell parent, int interval,
			boolean active) {

		super(parent, SWT.NONE);

		display = parent.getDisplay();
		result = SWT.CANCEL;
		editShell = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		editShell.setLayout(new GridLayout(1, false));
		editShell.setText(Messages.getString("AutoSaveConfig.0")); 

		final Button userEnabled = new Button(editShell, SWT.CHECK);
		userEnabled.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		userEnabled.setText(Messages.getString("AutoSaveConfig.1")); 
		userEnabled.setSelection(active);

		Composite middle = new Composite(editShell, SWT.NONE);
		middle.setLayout(new GridLayout(2, false));
		middle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		Label labelInterval = new Label(middle, SWT.NONE);
		labelInterval.setText(Messages.getString("AutoSaveConfig.2")); 

		final Text userInterval = new Text(middle, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 40;
		userInterval.setLayoutData(data);
		// The current interval is prefilled as text and parsed back on OK.
		userInterval.setText(Integer.toString(interval));
		
		Composite bottom = new Composite(editShell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button okButton = new Button(bottom, SWT.PUSH);
		okButton.setText(Messages.getString("AutoSaveConfig.3")); 
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// The parse runs first, so input such as "abc" throws before enabled is read.
					// The error box shows the exception message, and the return keeps the dialog
					// open for another try.
					seconds = Integer.parseInt(userInterval.getText());
					enabled = userEnabled.getSelection();
				} catch (Exception e) {
					MessageBox box = new MessageBox(editShell,SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
					return;
				}
				// show() reads result only after its loop sees the shell disposed, so setting it
				// after close still reaches the caller.
				editShell.close();
				result = SWT.OK;
			}
		});
		Button cancel = new Button(bottom, SWT.PUSH);
		cancel.setText(Messages.getString("AutoSaveConfig.4")); 
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				editShell.close();
				result = SWT.CANCEL;
			}
		});
		editShell.pack();
	}

	/**
	 * Blocks the calling thread on the display's event loop until one of the buttons or the title
	 * bar closes the shell.
	 */
	public int show() {

		editShell.open();
		editShell.forceActive();
		while (!editShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	public int getSeconds() {
		return seconds;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
