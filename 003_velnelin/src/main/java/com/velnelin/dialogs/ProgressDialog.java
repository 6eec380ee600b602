/*
 * Shows a borderless, application-modal window with a title and up to three labelled progress
 * bars, and keeps it painted while the caller works on the UI thread. The constructor builds only
 * the widgets the style asks for. After open, each update method changes one label or bar, then
 * handles one pending event and forces a repaint, since no event loop runs between the caller's
 * steps. Both windows show a wait cursor until showFinish or close restores the arrow.
 */
package com.velnelin.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressDialog {

	/**
	 * Style levels build on each other: each level adds a label and bar above those of the level
	 * below. An update method for a bar or label the style did not create finds a null field and
	 * throws NullPointerException.
	 */
	public static short NO_BARS = 0;
	public static short SINGLE_BAR = 1;
	public static short DOUBLE_BARS = 2;
	public static short TRIPLE_BARS = 3;

	/**
	 * The parent window supplies the display and the placement, gets the wait cursor, and is the
	 * shell that the message updates lay out again.
	 */
	Shell shell;
	Shell proShell;
	
	private Label centerLabel;
	private ProgressBar centerBar;

	private Label progressLabel;
	private ProgressBar progressBar;

	private Label topLabel;
	private ProgressBar topBar;

	private Display display;

	private Label titleLabel;

	/**
	 * Places the window a third of the way into the parent: a parent at (100, 50) sized 900 by 600
	 * puts its corner at (400, 250); pack at the end sizes it around the 300-pixel width hints.
	 */
	public ProgressDialog(Shell currentShell, String title, String progressMessage, short style){
		display = currentShell.getDisplay();
		proShell = new Shell(display, SWT.BORDER | SWT.APPLICATION_MODAL | SWT.NO_TRIM);
		proShell.setCursor(new Cursor(proShell.getDisplay(), SWT.CURSOR_WAIT));
		proShell.setLayout(new GridLayout());
		Point loc = currentShell.getLocation();
		Point size = currentShell.getSize();
		loc.x = loc.x + size.x/3;
		loc.y = loc.y + size.y/3;
		proShell.setLocation(loc);
		shell = currentShell;
		shell.setCursor(new Cursor(proShell.getDisplay(), SWT.CURSOR_WAIT));
		Composite holder = new Composite(proShell,SWT.BORDER);
		holder.setLayout(new GridLayout());
		holder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		titleLabel = new Label(holder, 1);
		titleLabel.setText(title);
		titleLabel.setBackground(new Color(display,82,129,131));
		titleLabel.setForeground(new Color(display,255,255,255));
		titleLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Only a style above 2 gets the top row, which carries the first message; with style 3 the
		// center label starts blank, because its text is set only for exactly 2.
		if (style > DOUBLE_BARS){
			topLabel = new Label(holder,SWT.NONE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			topLabel.setLayoutData(gd);
			topLabel.setText(progressMessage);

			topBar = new ProgressBar(holder, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			topBar.setLayoutData(gd);
			topBar.setMinimum(0);
			topBar.setMaximum(100);
		}

		if (style > SINGLE_BAR){
			centerLabel = new Label(holder, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			centerLabel.setLayoutData(gd);
			if (style == 2){
				centerLabel.setText(progressMessage);
			}

			centerBar = new ProgressBar(holder, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			centerBar.setLayoutData(gd);
			centerBar.setMinimum(0);
			centerBar.setMaximum(100);
		}

		// The bottom label is built for every style, so updateProgressMessage and showFinish also
		// work with NO_BARS.
		progressLabel = new Label(holder,SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		progressLabel.setLayoutData(gd);
		progressLabel.setText(progressMessage);

		if (style != NO_BARS){
			progressBar = new ProgressBar(holder, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			progressBar.setLayoutData(gd);
			progressBar.setMinimum(0);
			progressBar.setMaximum(100);
		}

		proShell.pack();
	}

	/**
	 * Must follow the constructor; the single readAndDispatch plus update draws the window before
	 * the caller starts its work.
	 */
	public void open(){
		proShell.open();
		display.readAndDispatch();
		display.update();
	}

	/**
	 * Bars run from 0 to 100, so progress is a percentage; the tooltip reads the value back from
	 * the bar rather than echoing the argument.
	 */
	public void updateCenterProgress(int progress){
		centerBar.setSelection(progress);
		centerBar.setToolTipText(Integer.toString(centerBar.getSelection()) + "%");
		display.readAndDispatch();
		display.update();
	}
	
	public void updateProgress(int progress){
		progressBar.setSelection(progress);
		progressBar.setToolTipText(Integer.toString(progressBar.getSelection()) + "%");
		display.readAndDispatch();
		display.update();		
	}

	/**
	 * New text can need more width, so the parent shell is laid out again before the repaint.
	 */
	public void updateProgressMessage(String message){
		progressLabel.setText(message);
		shell.layout();
		display.readAndDispatch();
		display.update();		
	}

	public void updateTopProgress(int progress){
		topBar.setSelection(progress);
		topBar.setToolTipText(Integer.toString(topBar.getSelection()) + "%");
		display.readAndDispatch();
		display.update();		
	}

	public void updateTopMessage(String message){
		topLabel.setText(message);
		shell.layout();
		display.readAndDispatch();
		display.update();		
	}

	public void updateCenterMessage(String message){
		centerLabel.setText(message);
		shell.layout();
		display.readAndDispatch();
		display.update();		
	}

	public void updateTitle(String message){
		titleLabel.setText(message);
		shell.layout();
		display.readAndDispatch();
		display.update();	
	}

	public void updateProgress(int progress, String message){
		progressBar.setSelection(progress);
		progressBar.setToolTipText(Integer.toString(progressBar.getSelection()) + "%");
		progressLabel.setText(message);
		display.readAndDispatch();
		display.update();		
	}

	public void updateCenter(int progress, String message){
		centerBar.setSelection(progress);
		centerBar.setToolTipText(Integer.toString(centerBar.getSelection()) + "%");
		centerLabel.setText(message);
		display.readAndDispatch();
		display.update();		
	}

	/**
	 * Leaves the window open showing the final message; only the cursors change, so close is still
	 * needed.
	 */
	public void showFinish(String message){
		progressLabel.setText(message);
		shell.layout();
		display.readAndDispatch();
		display.update();
		shell.setCursor(new Cursor(proShell.getDisplay(), SWT.CURSOR_ARROW));
		proShell.setCursor(new Cursor(proShell.getDisplay(), SWT.CURSOR_ARROW));
	}
	
	/**
	 * Restores the arrow on the parent only, since the progress window is disposed right after.
	 */
	public void close(){
		shell.setCursor(new Cursor(proShell.getDisplay(), SWT.CURSOR_ARROW));
		proShell.close();
		proShell.dispose();
	}

	public boolean isDisposed(){
		return proShell.isDisposed();
	}

	public Shell getShell() {
		return proShell;
	}

}
