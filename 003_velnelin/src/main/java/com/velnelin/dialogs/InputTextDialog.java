/*
 * Shows a modal single-line text prompt. One constructor adds a label beside the field; the other
 * shows only the field. Both prefill optional default text, and OK stores the typed text in value.
 * show() runs the event loop until the shell is disposed and returns SWT.OK or SWT.CANCEL.
 * getValue stays null unless OK was pressed.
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InputTextDialog extends Dialog {

	/**
	 * Starts as SWT.CANCEL, so closing through the title bar reports cancel.
	 */
	int result;
	String value;
	Shell editShell;
	Display display;

	/**
	 * Two grid columns put the label and the field on one row.
	 */
	public InputTextDialog(Shell parent, String title, String labelText,
			String defaultText) {

		super(parent, 0);

		display = parent.getDisplay();
		result = SWT.CANCEL;
		editShell = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		editShell.setLayout(new GridLayout(2, false));
		editShell.setText(title);

		Label lblLabel = new Label(editShell, SWT.NONE);
		lblLabel.setText(labelText);

		final Text userText = new Text(editShell, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		userText.setLayoutData(data);

		if (defaultText != null) {
			userText.setText(defaultText);
			// Placing the selection at the text's length puts the caret at the end with nothing
			// highlighted.
			userText.setSelection(defaultText.length());
		}

		Composite bottom = new Composite(editShell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		data = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning two columns puts the button row under both the label and the field.
		data.horizontalSpan = 2;
		bottom.setLayoutData(data);

		Button okButton = new Button(bottom, SWT.PUSH);
		okButton.setText(Messages.getString("InputTextDialog.0")); //$NON-NLS-1$
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// The text is read before close(), because closing disposes the shell and the Text
				// widget with it.
				value = userText.getText();
				editShell.close();
				result = SWT.OK;
			}
		});
		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("InputTextDialog.1")); //$NON-NLS-1$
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
	 * Same behavior as the labelled form, but in one column, so the field and the button row stack
	 * vertically.
	 */
	public InputTextDialog(Shell parent, String title, String defaultText) {

		super(parent, 0);

		display = parent.getDisplay();
		result = SWT.CANCEL;
		editShell = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		editShell.setLayout(new GridLayout(1, false));
		editShell.setText(title);

		final Text userText = new Text(editShell, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		userText.setLayoutData(data);

		if (defaultText != null) {
			userText.setText(defaultText);
			userText.setSelection(defaultText.length());
		}

		Composite bottom = new Composite(editShell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button okButton = new Button(bottom, SWT.PUSH);
		okButton.setText(Messages.getString("InputTextDialog.0")); //$NON-NLS-1$
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				value = userText.getText();
				editShell.close();
				result = SWT.OK;
			}
		});
		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("InputTextDialog.1")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				editShell.close();
				result = SWT.CANCEL;
			}
		});
		editShell.pack();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Blocks on the display's event loop until a button or the title bar closes the shell, then
	 * returns the stored result.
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

}
