/*
 * Asks for a bookmark comment in a single text field, with a title that depends on whether add is
 * true. The caller builds it and calls show(), which blocks until the shell is disposed, then
 * reads wasCanceled() and getComment(). Only the OK button with non-empty text records a comment;
 * every other way of closing leaves the dialog reporting a cancellation.
 */
package com.velnelin.swordfish;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BookmarkDialog {

    private Shell shell;
    private Display display;
    private boolean cancelled;
    /**
     * Stays null unless OK accepted the text, so getComment() returns null after a cancellation.
     */
    private String bookmark;
    private Text text;

    public BookmarkDialog(Shell parent, boolean add, String comment) {
        // Starts as true so that closing by Cancel or the title bar reports a cancellation; only
        // the OK handler sets it to false.
        cancelled = true;

        shell = new Shell(parent, SWT.DIALOG_TRIM);
        if (add) {
            shell.setText(Messages.getString("BookmarkDialog.0")); //$NON-NLS-1$
        } else {
            shell.setText(Messages.getString("BookmarkDialog.1")); //$NON-NLS-1$
        }
        display = shell.getDisplay();
        shell.setLayout(new GridLayout());

        Composite top = new Composite(shell, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label label = new Label(top, SWT.NONE);
        label.setText(Messages.getString("BookmarkDialog.2")); //$NON-NLS-1$
        text = new Text(top, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ((GridData) text.getLayoutData()).widthHint = 350;
        // SWT's Text.setText rejects null, so comment must not be null.
        text.setText(comment);

        Composite bottom = new Composite(shell, SWT.BORDER);
        bottom.setLayout(new GridLayout(2, true));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button ok = new Button(bottom, SWT.PUSH);
        ok.setText(Messages.getString("BookmarkDialog.3")); //$NON-NLS-1$
        ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ok.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Only a completely empty field is refused; a comment made of spaces, such as "
                // ", passes and is stored exactly as typed.
                if (text.getText().equals("")) { //$NON-NLS-1$
                    MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    box.setMessage(Messages.getString("BookmarkDialog.5")); //$NON-NLS-1$
                    box.open();
                    return;
                }
                // The text is copied before close() disposes the field, because a disposed SWT
                // widget can no longer be read.
                bookmark = text.getText();
                cancelled = false;
                shell.close();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                // consumed
            }

        });

        Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
        cancel.setText(Messages.getString("BookmarkDialog.6")); //$NON-NLS-1$
        cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cancel.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                shell.close();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                // consumed
            }
        });
        shell.pack();
    }

    /**
     * Opens the shell and dispatches events until it is disposed, so wasCanceled() and
     * getComment() hold the final answer when this returns.
     */
    public void show() {
        shell.open();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

    public boolean wasCanceled() {
        return cancelled;
    }

    public String getComment() {
        return bookmark;
    }
}
