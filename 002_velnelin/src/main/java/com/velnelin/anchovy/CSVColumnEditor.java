/*
 * Shows a modal SWT dialog with four exclusive roles and a language list for one CSV column,
 * preset from the given type and language. Call show, which runs its own event loop until the
 * shell is disposed, then read wasCancelled, getType and getLanguage. The language list is enabled
 * only for the term and definition roles, and OK refuses those roles without a language.
 */
package com.velnelin.anchovy;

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

/**
 * Gives one CSV column its role: the term or the definition in a language ("term", "def"), a
 * comment ("comment") or a column to ignore ("ignore"). Closing it any way but OK counts as a
 * cancel.
 */
public class CSVColumnEditor extends Dialog {

	private Shell shell;
	private Display display;
	/**
	 * Starts true and only the OK path clears it, so closing the window or pressing Cancel reports
	 * a cancel.
	 */
	private boolean cancelled = true;
	/**
	 * Preset by the constructor and replaced on OK. For the comment and ignore roles, the language
	 * stays as it was passed in.
	 */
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

		final Button term = new Button(top, SWT.RADIO);
		term.setText(Messages.getString("CSVColumnEditor.1")); //$NON-NLS-1$
		term.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Button definition = new Button(top, SWT.RADIO);
		definition.setText(Messages.getString("CSVColumnEditor.2")); //$NON-NLS-1$
		definition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label langLabel = new Label(top, SWT.NONE);
		langLabel.setText(Messages.getString("CSVColumnEditor.3")); //$NON-NLS-1$
		final Combo langs = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		langs.setItems(TextUtil.getLanguageNames());
		langs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null or empty language leaves the list with no selection.
		if (language != null && !language.equals("")) { //$NON-NLS-1$
			langs.select(langs.indexOf(TextUtil.getLanguageName(language)));
		}
		final Button comment = new Button(top, SWT.RADIO);
		comment.setText(Messages.getString("CSVColumnEditor.4")); //$NON-NLS-1$
		comment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Button ignore = new Button(top, SWT.RADIO);
		ignore.setText(Messages.getString("CSVColumnEditor.5")); //$NON-NLS-1$
		ignore.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// columnType must not be null. Any type other than def, comment and ignore selects term,
		// so "term" and "xyz" both do.
		definition.setSelection(type.equals("def")); //$NON-NLS-1$
		comment.setSelection(type.equals("comment")); //$NON-NLS-1$
		ignore.setSelection(type.equals("ignore")); //$NON-NLS-1$
		term.setSelection(!definition.getSelection() && !comment.getSelection() && !ignore.getSelection());
		langs.setEnabled(term.getSelection() || definition.getSelection());
		// One listener on all four radios recomputes the list's enabled state from the current
		// selection.
		SelectionAdapter roleChanged = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				langs.setEnabled(term.getSelection() || definition.getSelection());
			}
		};
		term.addSelectionListener(roleChanged);
		definition.addSelectionListener(roleChanged);
		comment.addSelectionListener(roleChanged);
		ignore.addSelectionListener(roleChanged);

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("CSVColumnEditor.6")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (term.getSelection() || definition.getSelection()) {
					// -1 means no language was chosen, and the warning leaves the dialog open.
					if (langs.getSelectionIndex() == -1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("CSVColumnEditor.8")); //$NON-NLS-1$
						box.open();
						return;
					}
					type = term.getSelection() ? "term" : "def"; //$NON-NLS-1$ //$NON-NLS-2$
					// The stored language is the code for the displayed name, not the name itself.
					language = TextUtil.getLanguageCode(langs.getText());
				} else {
					type = comment.getSelection() ? "comment" : "ignore"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				cancelled = false;
				shell.close();
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("CSVColumnEditor.7")); //$NON-NLS-1$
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
	 * Blocks the caller by dispatching events until the shell is disposed, which closing it does.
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

	public String getType() {
		return type;
	}

	public String getLanguage() {
		return language;
	}
}
