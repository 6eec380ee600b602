/*
 * Builds a resizable window under the parent shell holding a bordered row of two equally wide push
 * buttons, with texts looked up through Messages. The constructor lays out and packs everything.
 * show then opens the window and blocks in the event loop until it is disposed, which the second
 * button triggers by closing it.
 */
package com.velnelin.termextract;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CommonWordsDialog extends Dialog {

    private Shell shell;
    private Display display;

    public CommonWordsDialog(Shell parent) {
        super(parent);
        // The window is a Shell of its own rather than the inherited Dialog's; DIALOG_TRIM gives
        // it a title bar and close box, and RESIZE lets the user resize it.
        shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(Messages.getString("CommonWordsDialog.0")); //$NON-NLS-1$
        shell.setLayout(new GridLayout());
        display = shell.getDisplay();

        Composite bottom = new Composite(shell,SWT.BORDER);
        bottom.setLayout(new GridLayout(2,true));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Button ok = new Button(bottom,SWT.PUSH);
        ok.setText(Messages.getString("CommonWordsDialog.1")); //$NON-NLS-1$
        ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ok.addSelectionListener(new SelectionListener(){

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }

            @Override
            public void widgetSelected(SelectionEvent arg0) {
            }});
        
        Button cancel = new Button(bottom,SWT.PUSH);
        cancel.setText(Messages.getString("CommonWordsDialog.2")); //$NON-NLS-1$
        cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cancel.addSelectionListener(new SelectionListener(){

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Closing disposes the shell, which ends the loop in show.
                shell.close();
            }});
        // Packing sizes the shell to the buttons' preferred sizes before it is opened.
        shell.pack();
    }
    
    /**
     * Blocks the caller until the shell is disposed, sleeping whenever no event is waiting; like
     * all SWT widget calls it must run on the display's thread.
     */
    public void show() {
        shell.open();
        while(!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }        
    }
}
