/*
 * Asks the user for a source and a target language in a modal dialog and reports their codes. The
 * two read-only combos list language names from TextUtil, and choosing an entry converts the name
 * back to a code. show() blocks until the shell closes; the caller then checks wasCancelled()
 * before reading the codes.
 */
package com.velnelin.swordfish;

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
import org.eclipse.swt.widgets.Shell;

public class LanguageSelector extends Dialog {

	Shell shell;
	Display display;
	Combo srcCombo;
	String srcLanguage;
	String tgtLanguage;
	Combo tgtCombo;
	/**
	 * Starts true so that Cancel and the title-bar close both report cancellation. Only OK clears
	 * it.
	 */
	private boolean cancelled;

	public LanguageSelector(Shell parent, String srcLang, String tgtLang) {

		super(parent, SWT.NONE);
		cancelled = true;
		// Holding the codes that were passed in means a combo the user never touches still returns
		// its original code.
		srcLanguage = srcLang;
		tgtLanguage = tgtLang;

		// APPLICATION_MODAL blocks input to the application's other windows while the selector is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("LanguageSelector.0"));
		shell.setLayout(new GridLayout());

		display = shell.getDisplay();

		String[] languages = TextUtil.getLanguageNames();

		Composite main = new Composite(shell, SWT.NONE);
		main.setLayout(new GridLayout(2, false));
		main.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(main, SWT.NONE);
		label.setText(Messages.getString("LanguageSelector.1"));
		srcCombo = new Combo(main, SWT.DROP_DOWN | SWT.READ_ONLY);
		srcCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo shows language names, so the chosen name is mapped back to its code
				// before it is stored.
				srcLanguage = TextUtil.getLanguageCode(srcCombo.getText());
			}
		});
		srcCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		srcCombo.setItems(languages);
		// An empty code leaves the combo blank. The argument must be non-null, because equals is
		// called on it.
		if (!srcLang.equals("")) {
			srcCombo.setText(TextUtil.getLanguageName(srcLang));
		}

		label = new Label(main, SWT.NONE);
		label.setText(Messages.getString("LanguageSelector.2"));
		tgtCombo = new Combo(main, SWT.DROP_DOWN | SWT.READ_ONLY);
		tgtCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tgtLanguage = TextUtil.getLanguageCode(tgtCombo.getText());
			}
		});
		tgtCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tgtCombo.setItems(languages);
		if (!tgtLang.equals("")) {
			tgtCombo.setText(TextUtil.getLanguageName(tgtLang));
		}

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button okButton = new Button(bottom, SWT.PUSH | SWT.OK);
		okButton.setText(Messages.getString("LanguageSelector.3"));
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// OK is the only action that marks the choice as confirmed.
				cancelled = false;
				shell.close();
			}
		});
		Button cancelButton = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancelButton.setText(Messages.getString("LanguageSelector.4"));
		cancelButton.setEnabled(true);
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		shell.pack();
	}

	/**
	 * Brings the dialog to the front and then runs the event loop until the shell is disposed, so
	 * this call returns only after OK, Cancel or a close.
	 */
	public void show() {
		shell.open();
		shell.forceActive();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public String getSrcLanguage() {
		return srcLanguage;
	}

	public String getTgtLanguage() {
		return tgtLanguage;
	}

	public boolean wasCancelled() {
		return cancelled;
	}

}
