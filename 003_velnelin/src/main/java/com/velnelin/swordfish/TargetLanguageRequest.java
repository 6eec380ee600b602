/*
 * Asks the user to pick a target language from a read-only list of language names, starting on the
 * stored default target, and reports the result as a language code. The constructor builds the
 * widgets, reads the default from the "languages"/"defaultTarget" preference and restores the
 * saved window position. show() then runs the event loop until the shell is disposed. A list
 * selection or OK sets the chosen name; OK also saves its code as the new default, and Cancel sets
 * it to an empty string. Every close saves the window position, and getLanguage() is read after
 * show() returns.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class TargetLanguageRequest extends Dialog {

	Shell shell;
	Display display;
	Combo combo;
	/**
	 * Holds a display name, not a code. It stays null until the list selection or OK sets it, and
	 * Cancel sets it to "".
	 */
	String language;
	Button okButton;
	Button cancelButton;

	public TargetLanguageRequest(Shell parent) {
		super(parent, SWT.NONE);
		// PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setText(Messages.getString("LanguageRequest.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(1, false));
		display = shell.getDisplay();
		shell.setImage(new Image(display, "images/Icons/swordfish.png")); //$NON-NLS-1$
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("LanguageRequest.3")); //$NON-NLS-1$
		combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Keeping the name current on each selection means that choosing a language and then using
		// the close box still leaves a value for getLanguage().
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				language = combo.getText();
			}
		});
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String[] languages = TextUtil.getLanguageNames();
		combo.setItems(languages);
		try {
			// The preference stores a language code, which is turned into a name here because the
			// list shows names. A missing entry (the "" default) or any exception while reading
			// falls back to the first item.
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			String lang = prefs.get("languages", "defaultTarget", "");
			if (!lang.equals("")) {
				combo.setText(TextUtil.getLanguageName(lang));
			} else {
				combo.select(0);
			}
		} catch (Exception e) {
			combo.select(0);
		}

		Composite buttonHolder = new Composite(shell, SWT.BORDER);
		buttonHolder.setLayout(new GridLayout(2, true));
		buttonHolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton = new Button(buttonHolder, SWT.PUSH | SWT.OK);
		okButton.setText(Messages.getString("LanguageRequest.1")); //$NON-NLS-1$
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The list text is re-read here because, if the user never changed the preselected
				// item, the selection listener has not run yet.
				language = combo.getText();
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
					// The code is saved, not the name, to match how the constructor reads the
					// default back. If saving fails, an error box is shown, but the dialog still
					// closes below with the language set.
					prefs.save("languages", "defaultTarget", TextUtil.getLanguageCode(language));
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
				}
				shell.close();
			}
		});
		cancelButton = new Button(buttonHolder, SWT.PUSH | SWT.CANCEL);
		cancelButton.setText(Messages.getString("LanguageRequest.2")); //$NON-NLS-1$
		cancelButton.setEnabled(true);
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The empty string lets getLanguage() tell Cancel apart from a window that was
				// closed with nothing chosen (null).
				language = "";
				shell.close();
			}
		});
		shell.setDefaultButton(okButton);
		shell.pack();
		// shell.close() on OK and Cancel sends SWT.Close just as the close box does, so the
		// position is saved under "languageRequest" on every way out.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				Hashtable<String, String> defaultValues = new Hashtable<String, String>();
				defaultValues.put("locx", shell.getLocation().x + "");
				defaultValues.put("locy", shell.getLocation().y + "");
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
					prefs.save("languageRequest", defaultValues);
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}
		});
		// This runs after pack() so the size is fixed before placing the window. A missing entry
		// or a non-numeric coordinate throws and leaves the platform's default position.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			Hashtable<String, String> defaultValues = prefs.get("languageRequest");
			shell.setLocation(Integer.parseInt(defaultValues.get("locx")), Integer.parseInt(defaultValues.get("locy")));
		} catch (Exception e1) {
			// ignore
		}
	}

	/**
	 * Blocks the caller until the shell is disposed, while dispatching UI events.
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
	 * Returns null if nothing was ever chosen, "" after Cancel, and otherwise converts the stored
	 * display name back to its code.
	 */
	public String getLanguage() {
		if (language == null) {
			return null;
		}
		if (language.equals("")) { //$NON-NLS-1$
			return language;
		}
		return TextUtil.getLanguageCode(language);
	}
}
