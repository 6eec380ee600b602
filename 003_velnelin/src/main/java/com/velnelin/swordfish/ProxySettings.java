/*
 * A modal dialog for editing four proxy settings: server, port, user and password. It opens with
 * the values saved in the proxySettings group of SwordfishIII.xml, each empty when it has not been
 * set. Save writes all four back to that group and closes the dialog. If saving fails, an error
 * box appears and the dialog stays open with the values as typed. Cancel closes without writing
 * anything.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;

import java.util.Hashtable;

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

/**
 * Edits the HTTP proxy that the dictionary download and the licence requests use: server, port,
 * user and password, kept in the preferences group proxySettings of SwordfishIII.xml.
 */
public class ProxySettings extends Dialog {

	Shell shell;
	private Display display;

	public ProxySettings(Shell parent) {
		super(parent, SWT.NONE);
		// The dialog has its own application-modal shell, and show() runs its event loop, so the
		// Dialog superclass only supplies the parent.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("ProxySettings.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Each call adds a label and then a text to the two-column grid, so each caption sits
		// beside its own field.
		final Text server = field(top, "ProxySettings.1", SWT.BORDER); //$NON-NLS-1$
		final Text port = field(top, "ProxySettings.2", SWT.BORDER); //$NON-NLS-1$
		final Text user = field(top, "ProxySettings.3", SWT.BORDER); //$NON-NLS-1$
		final Text password = field(top, "ProxySettings.4", SWT.BORDER | SWT.PASSWORD); //$NON-NLS-1$
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			server.setText(prefs.get("proxySettings", "server", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			port.setText(prefs.get("proxySettings", "port", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			user.setText(prefs.get("proxySettings", "user", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			password.setText(prefs.get("proxySettings", "password", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (Exception e) {
			// no settings yet: the fields stay empty
		}

		Composite bottom = new Composite(shell, SWT.BORDER);
		// Equal-width columns give Save and Cancel the same width.
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button save = new Button(bottom, SWT.PUSH);
		save.setText(Messages.getString("ProxySettings.5")); //$NON-NLS-1$
		save.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Server and port are trimmed before saving, while user and password are stored
				// exactly as typed, surrounding spaces included.
				Hashtable<String, String> values = new Hashtable<>();
				values.put("server", server.getText().trim()); //$NON-NLS-1$
				values.put("port", port.getText().trim()); //$NON-NLS-1$
				values.put("user", user.getText()); //$NON-NLS-1$
				values.put("password", password.getText()); //$NON-NLS-1$
				try {
					Preferences.getInstance("SwordfishIII.xml").save("proxySettings", values); //$NON-NLS-1$ //$NON-NLS-2$
					// Closing only after save returns means a failed write leaves the fields
					// intact for another try.
					shell.close();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
				}
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("ProxySettings.6")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		// With Save as the default button, pressing Enter in any field saves.
		shell.setDefaultButton(save);
		shell.pack();
	}

	/**
	 * The label text comes from the message key, and the 200-pixel width hint sets each field's
	 * minimum width when pack() sizes the shell.
	 */
	private static Text field(Composite parent, String key, int style) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.getString(key));
		Text text = new Text(parent, style);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * This blocks until the shell is disposed, whether by Save succeeding, by Cancel or by the
	 * window's close box.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
