/*
 * Shows a modal SWT dialog with the set's name and languages prefilled, and choosing a language in
 * the combo appends its code to the languages text. Call show, which blocks in its own event loop
 * until the shell is disposed, then read wasCancelled and, when it is false, getName and
 * getLanguages. OK requires both fields to be non-blank and stores them trimmed.
 */
package com.velnelin.stopwords;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the name of a language set and its languages, a ';'-separated list of codes; a language
 * picked from the list is added to it. Closing it any way but OK counts as a cancel.
 */
public class LangSetEditor extends Dialog {

	private Shell shell;
	private Display display;
	/**
	 * Starts true and only the OK path clears it, so the window's close box and Cancel both report
	 * a cancel.
	 */
	private boolean cancelled = true;
	/**
	 * Stays null until OK, so after a cancel the getters return null rather than the initial
	 * values.
	 */
	private String name;
	private String languages;

	public LangSetEditor(Shell parent, String setName, String setLanguages) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("LangSetEditor.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(2, false));
		display = shell.getDisplay();

		Label nameLabel = new Label(shell, SWT.NONE);
		nameLabel.setText(Messages.getString("LangSetEditor.1")); //$NON-NLS-1$
		final Text nameText = new Text(shell, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Gives the name field a preferred width of 300 pixels, and the fields below in its column
		// fill to the same width.
		data.widthHint = 300;
		nameText.setLayoutData(data);
		nameText.setText(setName);

		Label langsLabel = new Label(shell, SWT.NONE);
		langsLabel.setText(Messages.getString("LangSetEditor.2")); //$NON-NLS-1$
		final Text langsText = new Text(shell, SWT.BORDER);
		langsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		langsText.setText(setLanguages);

		Label addLabel = new Label(shell, SWT.NONE);
		addLabel.setText(Messages.getString("LangSetEditor.3")); //$NON-NLS-1$
		final Combo langs = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		langs.setItems(TextUtil.getLanguageNames());
		langs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		langs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String current = langsText.getText().trim();
				String code = TextUtil.getLanguageCode(langs.getText());
				// Adds a ';' only when needed: "" becomes "de", "fr" becomes "fr;de" and "fr;"
				// becomes "fr;de". The text is trimmed first, and a code already present is added
				// again.
				langsText.setText(current.equals("") || current.endsWith(";") ? current + code : current + ";" + code); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("LangSetEditor.4")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Blank or space-only fields bring up the warning and keep the dialog open.
				if (nameText.getText().trim().equals("") || langsText.getText().trim().equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("LangSetEditor.6")); //$NON-NLS-1$
					box.open();
					return;
				}
				name = nameText.getText().trim();
				languages = langsText.getText().trim();
				cancelled = false;
				shell.close();
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("LangSetEditor.5")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// Enter triggers OK.
		shell.setDefaultButton(ok);
		shell.pack();
	}

	/**
	 * Blocks the caller by dispatching events until OK or Cancel closes and disposes the shell.
	 */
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

	public String getName() {
		return name;
	}

	public String getLanguages() {
		return languages;
	}
}
