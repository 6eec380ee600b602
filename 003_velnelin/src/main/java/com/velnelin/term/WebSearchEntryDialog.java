/*
 * Shows a modal form for entering a web search entry: a description, a URL and a separator (plus,
 * underscore or space) chosen with radio buttons. The constructor builds every widget, and
 * `show()` then blocks in its own event loop until the shell is disposed. The Accept handler
 * validates the two text fields and copies them into `desc` and `url`. It also sets `cancelled` to
 * false and closes the shell. After `show()` returns, the caller checks `wasCancelled()` and reads
 * the getters.
 */
package com.velnelin.term;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WebSearchEntryDialog extends Dialog {

    private Shell shell;
    private Display display;
    /**
     * Stays true unless Accept passes every check, so closing through Cancel or the window frame
     * reports a cancel.
     */
    private boolean cancelled = true;

    private Text descText;
    private Text urlText;

    protected String desc;
    protected String url;

    /**
     * Starts as "+" to match the plus radio, which is preselected. Each radio listener overwrites
     * it as soon as it is clicked, so `getSeparator()` reflects the last click even after a
     * cancel.
     */
    private String separator = "+";

    private Button plus;
    private Button under;
    private Button space;

    public WebSearchEntryDialog(Shell parent) {
        super(parent, 0);
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(Messages.getString("WebSearchEntryDialog.1"));
        shell.setLayout(new GridLayout());
        display = shell.getDisplay();

        Composite top = new Composite(shell, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label descLabel = new Label(top, SWT.NONE);
        descLabel.setText(Messages.getString("WebSearchEntryDialog.2"));
        descText = new Text(top, SWT.BORDER);
        descText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label urlLabel = new Label(top, SWT.NONE);
        urlLabel.setText(Messages.getString("WebSearchEntryDialog.3"));
        urlText = new Text(top, SWT.BORDER);
        GridData urlData = new GridData(GridData.FILL_HORIZONTAL);
        // Fixes the preferred width of the URL field, which sets the dialog width that
        // `shell.pack()` computes.
        urlData.widthHint = 400;
        urlText.setLayoutData(urlData);

		Group group = new Group(shell, SWT.NONE);
		group.setLayout(new GridLayout(3, false));
		group.setText(Messages.getString("WebSearchEntryDialog.4")); //$NON-NLS-1$

		plus = new Button(group, SWT.RADIO);
		plus.setText(Messages.getString("WebSearchEntryDialog.5")); //$NON-NLS-1$
		plus.setSelection(true);
		plus.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				separator = "+";//$NON-NLS-1$
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// unused
			}
		});

		under = new Button(group, SWT.RADIO);
		under.setText(Messages.getString("WebSearchEntryDialog.7")); //$NON-NLS-1$
		under.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				separator = "_";//$NON-NLS-1$
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// unused
			}
		});

		space = new Button(group, SWT.RADIO);
		space.setText(Messages.getString("WebSearchEntryDialog.9")); //$NON-NLS-1$
		space.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				separator = " ";//$NON-NLS-1$
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// unused
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bottom.setLayout(new GridLayout(2, true));

		Button accept = new Button(bottom, SWT.PUSH);
		accept.setText(Messages.getString("WebSearchEntryDialog.11")); //$NON-NLS-1$
		accept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		accept.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checks run in order and the first failure shows a single warning. The dialog
				// then stays open with the typed text untouched.
				if (descText.getText().equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("WebSearchEntryDialog.13")); //$NON-NLS-1$
					box.open();
					return;
				}
				if (urlText.getText().equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("WebSearchEntryDialog.15")); //$NON-NLS-1$
					box.open();
					return;
				}
				// The URL must contain the literal placeholder %%%TERM%%%. For example, a URL
				// without it is rejected here even though it is not empty.
				if (urlText.getText().indexOf("%%%TERM%%%") == -1) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("WebSearchEntryDialog.17")); //$NON-NLS-1$
					box.open();
					return;
				}

				// This is the only place where typed text reaches `desc` and `url`. After a
				// cancel, the getters return whatever the setters stored, or null.
				desc = descText.getText();
				url = urlText.getText();
				cancelled = false;
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// unused
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("WebSearchEntryDialog.18")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only closes the shell; `cancelled` keeps its initial true.
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// unused
			}
		});

        // Sizes the shell to its preferred size before `show()` opens it.
        shell.pack();
    }

    /**
     * Blocks the caller until the shell is disposed, by Accept, Cancel or the frame. Results are
     * read only after this returns.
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

    public String getDescription() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getSeparator() {
        return separator;
    }

    /**
     * Writes both the field and the text widget. Call it before `show()`, because the widgets are
     * disposed once the shell closes.
     */
    public void setDescription(String value) {
        desc = value;
        descText.setText(value);
    }

    public void setUrl(String value) {
        url = value;
        urlText.setText(value);
    }

    /**
     * Only "+", " " and "_" change the radio selection. Any other value is stored and returned by
     * `getSeparator()`, but the radios keep their previous state.
     */
    public void setSeparator(String value) {
        separator = value;
        if (separator.equals("+")) {
            plus.setSelection(true);
            space.setSelection(false);
            under.setSelection(false);
        }
        if (separator.equals(" ")) {
            plus.setSelection(false);
            space.setSelection(true);
            under.setSelection(false);
        }
        if (separator.equals("_")) {
            plus.setSelection(false);
            space.setSelection(false);
            under.setSelection(true);
        }
    }

}
