/*
 * Collects a pair of strings, a source text and its equivalent, from two fields prefilled by the
 * caller. show blocks in the event loop and returns SWT.OK only when Save was pressed, otherwise
 * SWT.CANCEL. getSource and getEquivalent then give the values captured when Save was pressed.
 */
package com.velnelin.databasegui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EquivalentText extends Dialog {

	Display display;
	Shell shell;
	Text sourceText;
	Text equivalentText;
	String source;
	String equivalent;
	/**
	 * Stays SWT.CANCEL unless Save runs, so closing the window with its trim counts as a cancel.
	 */
	int accepted = SWT.CANCEL;

	public EquivalentText(Shell parent, String pSource, String pEquivalent) {
		super(parent, SWT.NONE);

		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout());
		shell.setText(Messages.getString("EquivalentText.0"));
		display = shell.getDisplay();

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label setpLabel = new Label(top, SWT.NONE);
		setpLabel.setText(Messages.getString("EquivalentText.1"));

		sourceText = new Text(top, SWT.BORDER);
		GridData descData = new GridData(GridData.FILL_HORIZONTAL);
		descData.widthHint = 150;
		sourceText.setLayoutData(descData);

		Label keyLabel = new Label(top, SWT.NONE);
		keyLabel.setText(Messages.getString("EquivalentText.2"));

		equivalentText = new Text(top, SWT.BORDER);
		equivalentText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// A null argument leaves its field empty.
		if (pSource != null) {
			sourceText.setText(pSource);
		}
		if (pEquivalent != null) {
			equivalentText.setText(pEquivalent);
		}

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button save = new Button(bottom, SWT.PUSH);
		save.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		save.setText(Messages.getString("EquivalentText.3"));
		save.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The field values are copied before shell.close, because closing disposes the
				// Text widgets and they could no longer be read. After a cancel, both strings stay
				// null.
				accepted = SWT.OK;
				source = sourceText.getText();
				equivalent = equivalentText.getText();
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH);
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.setText(Messages.getString("EquivalentText.4"));
		cancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Cancel only closes the shell; accepted keeps SWT.CANCEL and the captured strings
				// keep their null default.
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		shell.pack();
	}

	public int show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return accepted;
	}

	/**
	 * Returns null unless Save was pressed.
	 */
	public String getSource() {
		return source;
	}
	
	public String getEquivalent() {
		return equivalent;
	}

}
