package com.velnelin.plugins;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits one plugin of the plugins file: its name, the command that runs it, its shortcut, what is
 * sent to it (nothing, the current segment through an exchange file, or the whole document) and
 * whether the exchange file is read back. show() returns SWT.OK once the values are accepted.
 */
public class PluginsConfiguration extends Dialog {

	/**
	 * The names of the plugin attributes that the plugins file holds, which are also the keys of
	 * the settings.
	 */
	public static final String OUTPUTTOPLUGIN = "output"; //$NON-NLS-1$
	public static final String INPUTFROMPLUGIN = "input"; //$NON-NLS-1$

	/**
	 * These are the values of output and input. Each is also the suffix of its label's bundle key,
	 * e.g. PluginsConfiguration.segment.
	 */
	public static final String NONE = "none"; //$NON-NLS-1$
	public static final String SEGMENT = "segment"; //$NON-NLS-1$
	public static final String DOCUMENT = "document"; //$NON-NLS-1$
	public static final String EXCHANGEFILE = "exchangefile"; //$NON-NLS-1$

	/**
	 * Order matters. The stored value is taken at the combo's selection index, and the combo items
	 * follow these arrays.
	 */
	private static final String[] OUTPUTS = { NONE, SEGMENT, DOCUMENT };
	private static final String[] INPUTS = { NONE, EXCHANGEFILE };
	/**
	 * Each key is stored as "yes" or "no". The labels below pair with these keys by index.
	 */
	private static final String[] SHORTCUT_KEYS = { "shortcut-ctrl", "shortcut-shift", "shortcut-alt", "shortcut-cmd" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private Shell shell;
	private Display display;
	/**
	 * Stays SWT.CANCEL unless OK accepts the values. Closing the window any other way counts as a
	 * cancel.
	 */
	private int result = SWT.CANCEL;
	private Hashtable<String, String> settings;

	/**
	 * @param plugin the settings of the plugin to edit, or null for a new one
	 */
	public PluginsConfiguration(Shell parent, String configFile, Hashtable<String, String> plugin) {
		super(parent, SWT.NONE);
		// A new plugin starts from an empty table: blank fields, clear modifiers, and the first
		// choice ("none") in both combos.
		Hashtable<String, String> values = plugin != null ? plugin : new Hashtable<>();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("PluginsConfiguration.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(3, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Text name = text(top, "PluginsConfiguration.1", values.get("name")); //$NON-NLS-1$ //$NON-NLS-2$
		// This empty label fills the third column, which the other text rows use for their browse
		// button.
		new Label(top, SWT.NONE);
		Text command = text(top, "PluginsConfiguration.2", values.get("command")); //$NON-NLS-1$ //$NON-NLS-2$
		browse(top, command, SWT.OPEN);

		new Label(top, SWT.NONE).setText(Messages.getString("PluginsConfiguration.3")); //$NON-NLS-1$
		Composite shortcut = new Composite(top, SWT.NONE);
		shortcut.setLayout(new GridLayout(6, false));
		// Spans two columns to sit beside its label in the three-column grid. Its own six columns
		// hold four check boxes, a label and the key field.
		shortcut.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, SWT.CENTER, true, false, 2, 1));
		Button[] modifiers = new Button[SHORTCUT_KEYS.length];
		String[] labels = { "Ctrl", "Shift", "Alt", "Cmd" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < modifiers.length; i++) {
			modifiers[i] = new Button(shortcut, SWT.CHECK);
			modifiers[i].setText(labels[i]);
			// Only an exact "yes" checks the box. A missing or other value leaves it clear.
			modifiers[i].setSelection("yes".equals(values.get(SHORTCUT_KEYS[i]))); //$NON-NLS-1$
		}
		new Label(shortcut, SWT.NONE).setText(Messages.getString("PluginsConfiguration.4")); //$NON-NLS-1$
		Text key = new Text(shortcut, SWT.BORDER);
		GridData keyData = new GridData();
		keyData.widthHint = 40;
		key.setLayoutData(keyData);
		key.setText(value(values.get("shortcut-key"))); //$NON-NLS-1$

		Combo output = combo(top, "PluginsConfiguration.5", OUTPUTS, values.get(OUTPUTTOPLUGIN)); //$NON-NLS-1$
		Text path = text(top, "PluginsConfiguration.6", values.get("outputpath")); //$NON-NLS-1$ //$NON-NLS-2$
		browse(top, path, SWT.SAVE);
		Combo input = combo(top, "PluginsConfiguration.7", INPUTS, values.get(INPUTFROMPLUGIN)); //$NON-NLS-1$

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("PluginsConfiguration.8")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addListener(SWT.Selection, event -> {
			String message = null;
			// Name and command are required. Text made only of spaces counts as empty.
			if (name.getText().trim().equals("") || command.getText().trim().equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				message = Messages.getString("PluginsConfiguration.10"); //$NON-NLS-1$
			} else if (!name.getText().trim().equals(values.get("name")) && named(configFile, name.getText().trim())) { //$NON-NLS-1$
				message = Messages.getString("PluginsConfiguration.11"); //$NON-NLS-1$
			}
			if (message != null) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(message);
				box.open();
				return;
			}
			// A new table on each accepted OK. Until then settings stays null.
			settings = new Hashtable<>();
			settings.put("name", name.getText().trim()); //$NON-NLS-1$
			settings.put("command", command.getText().trim()); //$NON-NLS-1$
			for (int i = 0; i < modifiers.length; i++) {
				settings.put(SHORTCUT_KEYS[i], modifiers[i].getSelection() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			settings.put("shortcut-key", key.getText().trim()); //$NON-NLS-1$
			// The index cannot be -1, because combo() always selects an item and a read-only combo
			// cannot be cleared by the user.
			settings.put(OUTPUTTOPLUGIN, OUTPUTS[output.getSelectionIndex()]);
			settings.put("outputpath", path.getText().trim()); //$NON-NLS-1$
			settings.put(INPUTFROMPLUGIN, INPUTS[input.getSelectionIndex()]);
			result = SWT.OK;
			shell.close();
		});
		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("PluginsConfiguration.9")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addListener(SWT.Selection, event -> shell.close());
		shell.setDefaultButton(ok);
		shell.pack();
	}

	private static String value(String text) {
		return text == null ? "" : text; //$NON-NLS-1$
	}

	private static Text text(Composite parent, String label, String value) {
		new Label(parent, SWT.NONE).setText(Messages.getString(label));
		Text text = new Text(parent, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		text.setLayoutData(data);
		text.setText(value(value));
		return text;
	}

	/**
	 * SWT.OPEN picks an existing file for the command. SWT.SAVE lets a new output file name be
	 * typed. Cancelling the file dialog leaves the field as it was.
	 */
	private void browse(Composite parent, Text text, int style) {
		Button browse = new Button(parent, SWT.PUSH);
		browse.setText(Messages.getString("PluginsConfiguration.12")); //$NON-NLS-1$
		browse.addListener(SWT.Selection, event -> {
			FileDialog dialog = new FileDialog(shell, style);
			String file = dialog.open();
			if (file != null) {
				text.setText(file);
			}
		});
	}

	/**
	 * A read-only list of choices, whose labels are the bundle's texts for the values.
	 */
	private static Combo combo(Composite parent, String label, String[] choices, String value) {
		new Label(parent, SWT.NONE).setText(Messages.getString(label));
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, SWT.CENTER, true, false, 2, 1));
		for (String choice : choices) {
			combo.add(Messages.getString("PluginsConfiguration." + choice)); //$NON-NLS-1$
		}
		// A null value, or one not among the choices, selects the first choice.
		int index = 0;
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equals(value)) {
				index = i;
			}
		}
		combo.select(index);
		return combo;
	}

	/**
	 * @return true when the plugins file has a plugin of that name
	 */
	private static boolean named(String configFile, String name) {
		// Any failure while reading the plugins file counts as no plugin of that name, so the name
		// is accepted.
		try {
			return PluginsManagement.getPluginSettings(configFile, name) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Blocks in this event loop until the window is disposed.
	 */
	public int show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * @return the accepted values, under the keys of the plugins file's attributes
	 */
	public Hashtable<String, String> getPluginSettings() {
		// null unless show() returned SWT.OK.
		return settings;
	}
}
