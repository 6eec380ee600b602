/*
 * Builds a modal dialog that shows a splash image, user and key lines filled from an LFile object,
 * and Java, memory and operating-system details. Each line is formatted through a MessageFormat
 * pattern looked up from Messages. The constructor creates, lays out and packs every widget.
 * show() then only opens the shell and runs an event loop, which returns once the Close button or
 * the title bar disposes the shell.
 */
package com.velnelin.swordfish;

import com.velnelin.capi.LFile;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class About extends Dialog {

    /**
     * The shell owns every widget here, and show() loops until it is disposed, so it must stay the
     * one created in the constructor.
     */
    private Shell shell;
    private Display display;

    public About(Shell parent) {
        super(parent, SWT.NONE);

        // The title pattern receives the two strings in args as its {0} and {1}.
        MessageFormat mf = new MessageFormat(Messages.getString("About.0")); //$NON-NLS-1$
        Object[] args = { "3.0-13", "7DC-A-17" }; //$NON-NLS-1$ //$NON-NLS-2$
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        display = shell.getDisplay();
        shell.setText(mf.format(args));
        shell.setLayout(new GridLayout(1, true));

        // The path is relative, so it resolves against the directory the program was started in.
        ImageData data = new ImageData("images/Splash/swordfish.png"); //$NON-NLS-1$
        Label image = new Label(shell, SWT.CENTER);
        image.setImage(new Image(display, data));
        image.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Group bottom = new Group(shell, SWT.NONE);
        bottom.setLayout(new GridLayout());
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label userLabel = new Label(bottom, SWT.NONE);
        userLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        MessageFormat userFormat = new MessageFormat(Messages.getString("About.4")); //$NON-NLS-1$

        Label keyLabel = new Label(bottom, SWT.NONE);
        keyLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        MessageFormat keyFormat = new MessageFormat(Messages.getString("About.6")); //$NON-NLS-1$

        // If any call in this block throws, the labels it has not reached yet stay empty and the
        // dialog still opens.
        try {
            LFile lfile = new LFile("snddrivr.msa", "Swordfish"); //$NON-NLS-1$ //$NON-NLS-2$
            int status = lfile.checkLicense();
            // A status of 1 puts the About.7 message, holding the count from remainingDays(), into
            // the key line; every other status shows getKey() there instead.
            if (status == 1) {
                MessageFormat mf1 = new MessageFormat(Messages.getString("About.7")); //$NON-NLS-1$
                Object[] days = { "" + lfile.remainingDays() }; //$NON-NLS-1$
                keyLabel.setText(keyFormat.format(new Object[] { mf1.format(days) }));
            } else {
                keyLabel.setText(keyFormat.format(new Object[] { lfile.getKey() }));
            }
            userLabel.setText(userFormat.format(new Object[] { lfile.getUser() }));
        } catch (Exception e1) {
            // ignore
        }

        Group info = new Group(shell, SWT.NONE);
        info.setText(Messages.getString("About.1")); //$NON-NLS-1$
        info.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        info.setLayout(new GridLayout());

        Label java1 = new Label(info, SWT.NONE);
        MessageFormat mf1 = new MessageFormat(Messages.getString("About.2")); //$NON-NLS-1$
        java1.setText(mf1.format(new Object[] { System.getProperty("java.version"), System.getProperty("java.vendor") })); //$NON-NLS-1$ //$NON-NLS-2$

        Label java2 = new Label(info, SWT.NONE);
        MessageFormat mf2 = new MessageFormat(Messages.getString("About.9")); //$NON-NLS-1$
        // Each figure is bytes divided by 1048576 (1024 × 1024) with integer division, so
        // 536870912 bytes shows as "512MB" and 1572863 bytes rounds down to "1MB".
        java2.setText(mf2.format(new Object[] {
                (Runtime.getRuntime().maxMemory() / 1048576) + "MB", //$NON-NLS-1$
                (Runtime.getRuntime().totalMemory() / 1048576) + "MB", //$NON-NLS-1$
                (Runtime.getRuntime().freeMemory() / 1048576) + "MB", })); //$NON-NLS-1$

        Label os1 = new Label(info, SWT.NONE);
        MessageFormat mf3 = new MessageFormat(Messages.getString("About.3")); //$NON-NLS-1$
        os1.setText(mf3.format(new Object[] { System.getProperty("os.name"), System.getProperty("os.version") })); //$NON-NLS-1$ //$NON-NLS-2$

        Button close = new Button(shell, SWT.PUSH);
        close.setText(Messages.getString("About.5")); //$NON-NLS-1$
        close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        close.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // consumed
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });
        // Packing sizes the shell to the widgets' preferred sizes; making Close the default button
        // lets Enter dismiss the dialog.
        shell.pack();
        shell.setDefaultButton(close);
        close.setFocus();
    }

    /**
     * Blocks the caller until the shell is disposed, dispatching events meanwhile and sleeping
     * while the queue is empty.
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
