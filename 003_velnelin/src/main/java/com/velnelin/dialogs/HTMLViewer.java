package com.velnelin.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Window that shows a web page or a local HTML file in an embedded browser. show() blocks until
 * the window is closed.
 */
public class HTMLViewer {

	private Shell shell;
	private Display display;
	private Browser browser;

	public HTMLViewer(Shell parent) {
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.MAX | SWT.RESIZE);
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();
		browser = new Browser(shell, SWT.NONE);
		// The hints size the browser at 700 by 500 pixels on first opening. FILL_BOTH lets it grow
		// or shrink with the window.
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 700;
		data.heightHint = 500;
		browser.setLayoutData(data);
		shell.pack();
	}

	public void setTitle(String title) {
		shell.setText(title);
	}

	public void display(String url) {
		browser.setUrl(url);
	}

	/**
	 * A page set with display loads while this loop dispatches events.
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
