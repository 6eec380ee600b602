/*
 * Shows a modal about box on a white background: a centered message, the application icon, a
 * second message, an empty spacer row, a caption and a blue address label that opens that address
 * when pressed. The constructor builds and packs every widget. `show` then opens the shell and
 * runs its own event loop until the shell is disposed, so the caller waits until the box is
 * closed.
 */
package com.velnelin.propviewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class About extends Dialog {

	private Shell shell;
	private Display display;

	public About(Shell parent) {
		super(parent, SWT.NONE);
		// The box uses its own shell rather than the Dialog's parent. PRIMARY_MODAL blocks input
		// to the parent window only while this box is open.
		shell = new Shell(parent, SWT.DIALOG_TRIM|SWT.PRIMARY_MODAL);
		display = shell.getDisplay();
		shell.setText(Messages.getString("About.0"));
		shell.setLayout(new GridLayout(1, true));
		// A single color is set on the shell and on every label, so no label keeps the default
		// widget background.
		Color bgColor = new Color(display, 255,255,255);
		shell.setBackground(bgColor);

		Label message = new Label(shell, SWT.CENTER);
		message.setText(Messages.getString("About.1"));
		message.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		message.setBackground(bgColor);
		
		// This relative path is resolved against the process working directory.
		ImageData icon = new ImageData("./images/Icons/Brown_squares.png");
		Image i = new Image(display,icon);
		Label image = new Label(shell,SWT.CENTER);
		image.setImage(i);
		image.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		image.setBackground(bgColor);

		Label message2 = new Label(shell, SWT.CENTER);
		message2.setText(Messages.getString("About.2"));
		message2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		message2.setBackground(bgColor);

		// The empty label has no layout data, so it only adds one blank row of spacing.
		Label message3 = new Label(shell, SWT.NONE);
		message3.setText("");
		message3.setBackground(bgColor);

		Label message4 = new Label(shell, SWT.CENTER);
		message4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		message4.setText(Messages.getString("About.4"));
		message4.setBackground(bgColor);

		Label message5 = new Label(shell, SWT.CENTER);
		message5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		message5.setText("http://www.toolvendor.example");
		message5.setBackground(bgColor);
		// The blue foreground marks the label as a clickable address.
		message5.setForeground(new Color(display, 0, 0, 255));
		message5.addMouseListener(new MouseListener(){
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}
			@SuppressWarnings("restriction")
			@Override
			public void mouseDown(MouseEvent arg0) {
				// `Program.launch` hands the address to the operating system's default handler. It
				// fires on mouse press, not on release.
				Program.launch("http://www.toolvendor.example");
			}
			@Override
			public void mouseUp(MouseEvent arg0) {
			}
		});
		shell.pack();
	}
	
	/**
	 * This blocks in a nested loop that keeps dispatching events for the whole display and returns
	 * once the shell is disposed.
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
