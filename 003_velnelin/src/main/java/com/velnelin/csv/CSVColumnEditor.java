/*
 * Lets the user give one CSV column its role in a modal window: an entry with a language, a
 * comment, or a column to ignore. The constructor builds the controls and preselects them from the
 * current type and language code. show() runs the event loop until the window is disposed. After
 * that, wasCancelled, getType and getLanguage report the choice, with the type as "entry",
 * "comment" or "ignore" and the language as the code TextUtil gives for the chosen name.
 */
package com.velnelin.csv;

import com.velnelin.util.TextUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Gives one CSV column its role: a language entry (with its language), a comment or a column to
 * ignore. Closing it any way but OK counts as a cancel.
 */
public class CSVColumnEditor extends Dialog {

	private Shell shell;
	private Display display;
	/**
	 * Starts true, and only an accepted OK sets it to false, so closing the window with its
	 * title-bar button also reports a cancel.
	 */
	private boolean cancelled = true;
	private String type;
	private String language;

	public CSVColumnEditor(Shell parent, String columnType, String columnLanguage) {
		super(parent, SWT.NONE);
		type = columnType;
		language = columnLanguage;
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("CSVColumnEditor.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Button entry = new Button(top, SWT.RADIO);
		entry.setText(Messages.getString("CSVColumnEditor.1")); //$NON-NLS-1$
		final Combo langs = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		langs.setItems(TextUtil.getLanguageNames());
		langs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Preselects the display name that matches the stored language code, so the list shows
		// names while the caller works with codes.
		if (language != null && !language.equals("")) { //$NON-NLS-1$
			langs.select(langs.indexOf(TextUtil.getLanguageName(language)));
		}
		final Button comment = new Button(top, SWT.RADIO);
		comment.setText(Messages.getString("CSVColumnEditor.2")); //$NON-NLS-1$
		// Empty cell that fills the grid's second column, so the ignore button starts a new row
		// under the comment button.
		new Composite(top, SWT.NONE).setLayoutData(new GridData(0, 0));
		final Button ignore = new Button(top, SWT.RADIO);
		ignore.setText(Messages.getString("CSVColumnEditor.3")); //$NON-NLS-1$

		// Any type other than "comment" or "ignore" selects the entry button, including "entry"
		// itself.
		entry.setSelection(!type.equals("comment") && !type.equals("ignore")); //$NON-NLS-1$ //$NON-NLS-2$
		comment.setSelection(type.equals("comment")); //$NON-NLS-1$
		ignore.setSelection(type.equals("ignore")); //$NON-NLS-1$
		langs.setEnabled(entry.getSelection());
		// SWT also sends a selection event to a radio button when it is deselected, so this one
		// listener disables the list when comment or ignore is chosen.
		entry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				langs.setEnabled(entry.getSelection());
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("CSVColumnEditor.4")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (entry.getSelection()) {
					// An entry needs a language: without one a warning is shown and the window
					// stays open with the previous values unchanged.
					if (langs.getSelectionIndex() == -1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("CSVColumnEditor.6")); //$NON-NLS-1$
						box.open();
						return;
					}
					type = "entry"; //$NON-NLS-1$
					// Turns the displayed name back into a language code.
					language = TextUtil.getLanguageCode(langs.getText());
				} else {
					// The language keeps its earlier value for comment and ignore columns.
					type = comment.getSelection() ? "comment" : "ignore"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				cancelled = false;
				shell.close();
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("CSVColumnEditor.5")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// Pressing Enter runs the same checks as clicking OK.
		shell.setDefaultButton(ok);
		shell.pack();
	}

	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	public String getType() {
		return type;
	}

	public String getLanguage() {
		return language;
	}
}
