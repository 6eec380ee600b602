/*
 * Shows a modal dialog for entering a source term, a target term and their two languages, and
 * stores the pair as one translation unit in the named database. Each language is preset from the
 * constructor argument, or, when that argument is null or empty, from the languages saved under
 * "addtermdialog" in the preferences file. OK passes the input to the static addTerm, which checks
 * the languages, builds a TMX-style unit and stores it. Only when addTerm returns true are the
 * chosen languages saved as the new defaults and the dialog closed. Callers construct the dialog
 * and then call show, which blocks until the dialog is disposed.
 */
package com.velnelin.term;

import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddTermDialog extends Dialog {

	/**
	 * The dialog's own shell; the constructor builds every widget on it, and show opens it.
	 */
	Shell shell;
	/**
	 * Start as the constructor arguments and are overwritten from the text fields when OK is
	 * pressed.
	 */
	String sourceTerm;
	String targetTerm;
	/**
	 * Empty means no language was passed in, so the saved default is used instead; this is why
	 * null arguments are stored as "".
	 */
	String sourceLang = "";
	String targetLang = "";
	String database;

	public AddTermDialog(Shell parent, String configFile, String sourcetrm,
			String targettrm, String srcLang, String tgtLang, String db) {
		super(parent, SWT.NONE);
		database = db;
		sourceTerm = sourcetrm;
		targetTerm = targettrm;
		if (srcLang != null) {
			sourceLang = srcLang;
		}
		if (tgtLang != null) {
			targetLang = tgtLang;
		}

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setText(Messages.getString("AddTermDialog.0"));
		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);
		Composite main = new Composite(shell, SWT.NONE);
		main.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		main.setLayout(new GridLayout(2, true));
		Composite left = new Composite(main, SWT.NONE);
		left.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		left.setLayout(new GridLayout(2, false));
		Composite right = new Composite(main, SWT.NONE);
		right.setLayout(new GridLayout(2, false));
		right.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Languages saved after the last successful add; they stay null when the preferences
		// cannot be read.
		String sourceLang1 = null;
		String targetLang1 = null;

		try {
			Preferences prefs = Preferences.getInstance(configFile);
			Hashtable<String, String> defaultValues = prefs
					.get("addtermdialog");
			sourceLang1 = defaultValues.get("sourcelang");
			targetLang1 = defaultValues.get("targetlang");

		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e1.getMessage());
			box.open();
		}

		Label labelSource = new Label(left, SWT.LEFT);
		labelSource.setText(Messages.getString("AddTermDialog.1"));
		final Text textSource = new Text(left, SWT.BORDER);
		textSource.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textSource.setText(sourceTerm);

		Label labelLang1 = new Label(right, SWT.LEFT);
		labelLang1.setText(Messages.getString("AddTermDialog.2"));
		final Combo comboLang1 = new Combo(right, SWT.DROP_DOWN
				| SWT.READ_ONLY | SWT.FLAT);
		comboLang1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboLang1.setItems(TextUtil.getLanguageNames());
		// An explicit language wins over the saved one. The combo lists names, so a code is turned
		// into its name before it is looked up; if that name is not listed, indexOf gives -1 and
		// SWT's select ignores it, leaving the combo empty.
		if (!sourceLang.equals("")) {
			comboLang1.select(comboLang1.indexOf(TextUtil
					.getLanguageName(sourceLang)));
		} else if (sourceLang1 != null) {
			comboLang1.setText(TextUtil.getLanguageName(sourceLang1));
		}

		Label labelTarget = new Label(left, SWT.LEFT);
		labelTarget.setText(Messages.getString("AddTermDialog.3"));
		final Text textTarget = new Text(left, SWT.BORDER);
		textTarget.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textTarget.setText(targetTerm);

		Label labelLang2 = new Label(right, SWT.LEFT);
		labelLang2.setText(Messages.getString("AddTermDialog.4"));
		final Combo comboLang2 = new Combo(right, SWT.DROP_DOWN
				| SWT.READ_ONLY | SWT.FLAT);
		comboLang2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboLang2.setItems(TextUtil.getLanguageNames());
		if (!targetLang.equals("")) {
			comboLang2.select(comboLang2.indexOf(TextUtil
					.getLanguageName(targetLang)));
		} else if (targetLang1 != null) {
			comboLang2.setText(TextUtil.getLanguageName(targetLang1));
		}

		Composite buttons = new Composite(shell, SWT.BORDER);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button okButton = new Button(buttons, SWT.PUSH);
		okButton.setText(Messages.getString("AddTermDialog.5"));
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sourceTerm = textSource.getText();
				targetTerm = textTarget.getText();
				// Names are turned back into codes here, and addTerm rejects an empty code with a
				// warning.
				sourceLang = TextUtil.getLanguageCode(comboLang1.getText());
				targetLang = TextUtil.getLanguageCode(comboLang2.getText());
				try {
					// addTerm shows its own messages and returns false on failure; the dialog then
					// stays open with the user's input.
					if (!addTerm(shell, sourceTerm, targetTerm, sourceLang,
							targetLang, database)) {
						return;
					}
					// Defaults are saved only after a successful store, so a rejected or failed
					// add keeps the previous defaults.
					Hashtable<String, String> defaultValues = new Hashtable<String, String>();
					defaultValues.put("sourcelang", sourceLang);
					defaultValues.put("targetlang", targetLang);
					Preferences prefs = Preferences.getInstance(configFile);
					prefs.save("addtermdialog", defaultValues);
					// If saving the preferences throws, the error is shown and the dialog stays
					// open even though the term has already been stored.
					shell.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e1.getMessage());
					box.open();
				}
			}
		});

		// Cancel closes the dialog without storing anything or touching the saved languages.
		Button cancelButton = new Button(buttons, SWT.PUSH | SWT.CANCEL);
		cancelButton.setText(Messages.getString("AddTermDialog.6"));
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// Packing sizes the shell to its widgets; show only opens it.
		shell.pack();
	}

	/**
	 * Validates, builds and stores one term pair, showing its own warnings and errors and
	 * returning false after any of them. Both language codes must be non-null, because equals is
	 * called on them directly. Being static, it can be called without opening the dialog.
	 */
	public static boolean addTerm(Shell currentShell, String sourceTerm,
			String targetTerm, String sourceLang, String targetLang,
			String databaseName) {
		if (sourceLang.equals("")) {
			MessageBox box = new MessageBox(currentShell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("AddTermDialog.7"));
			box.open();
			return false;
		}
		if (targetLang.equals("")) {
			MessageBox box = new MessageBox(currentShell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("AddTermDialog.18"));
			box.open();
			return false;
		}

		// Terms pass through TextUtil.cleanString before they go inside seg, while language codes
		// are inserted as given. With codes en and fr the unit holds two tuv elements, en first,
		// each wrapping one seg.
		StringBuffer buffer = new StringBuffer();

		buffer.append("<tu creationtool=\"Swordfish\" creationtoolversion=\"3.0-13\" origin=\"tbx\">\n");
		buffer.append("<tuv xml:lang=\"" + sourceLang + "\"><seg>"
				+ TextUtil.cleanString(sourceTerm) + "</seg></tuv>\n");
		buffer.append("<tuv xml:lang=\"" + targetLang + "\"><seg>"
				+ TextUtil.cleanString(targetTerm) + "</seg></tuv>\n");
		buffer.append("</tu>");

		SAXBuilder builder = new SAXBuilder();

		try {
			// The database is opened for this one call and closed right after the unit is stored.
			SwordfishTM db = new SwordfishTM(databaseName, 0);
			// The markup is encoded as UTF-8 and parsed back, to get the Element tree that storeTU
			// takes.
			Element e = builder
					.build(new ByteArrayInputStream(buffer.toString().getBytes(
							"UTF-8"))).getRootElement();
			db.storeTU(e, sourceLang);
			db.close();
		} catch (Exception e) {
			MessageBox box = new MessageBox(currentShell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			return false;
		}
		return true;
	}

	/**
	 * Returns only after the shell is disposed, that is, after a successful OK, Cancel or a window
	 * close.
	 */
	public void show() {
		shell.open();
		shell.forceActive();
		// Event loop
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}
	}
}
