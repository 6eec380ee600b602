/*
 * Lets the user view and edit ten text buffers passed in as an array. On Save it writes them to
 * the "buffers" section of the SwordfishIII.xml preferences as buffer1 to buffer10. The
 * constructor builds a modal shell with one labeled field per array entry. show() opens it and
 * runs an event loop until a successful Save, the Close button or the title bar disposes the
 * shell; Close discards any edits.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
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

public class BuffersView extends Dialog {

    /**
     * Owns all widgets; the Save and Close handlers dispose it through close(), which ends the
     * loop in show().
     */
    Shell shell;
    Display display;

    /**
     * buffers must hold at least ten non-null strings: indices 0 to 9 are read, a shorter array
     * throws ArrayIndexOutOfBoundsException, and SWT's Text.setText rejects null.
     */
    public BuffersView(Shell parent, String[] buffers) {
        super(parent, SWT.NONE);

        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(Messages.getString("BuffersView.0")); //$NON-NLS-1$
        shell.setLayout(new GridLayout());
        display = shell.getDisplay();
        // The icon path is relative, so it is resolved against the program's working directory.
        Image logo = new Image(display, "images/Icons/swordfish.png"); //$NON-NLS-1$
        shell.setImage(logo);

        Composite top = new Composite(shell, SWT.NONE);
        // Two columns pair each label with its field, so the twenty widgets below fill ten rows in
        // creation order.
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label label1 = new Label(top, SWT.NONE);
        label1.setText(Messages.getString("BuffersView.1")); //$NON-NLS-1$
        final Text buf1 = new Text(top, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // Only the first field gets a width hint; the other fields sit in the same column and fill
        // horizontally, so they take that width too.
        data.widthHint = 250;
        buf1.setLayoutData(data);
        buf1.setText(buffers[0]);

        Label label2 = new Label(top, SWT.NONE);
        label2.setText(Messages.getString("BuffersView.2")); //$NON-NLS-1$
        final Text buf2 = new Text(top, SWT.BORDER);
        buf2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf2.setText(buffers[1]);

        Label label3 = new Label(top, SWT.NONE);
        label3.setText(Messages.getString("BuffersView.3")); //$NON-NLS-1$
        final Text buf3 = new Text(top, SWT.BORDER);
        buf3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf3.setText(buffers[2]);

        Label label4 = new Label(top, SWT.NONE);
        label4.setText(Messages.getString("BuffersView.4")); //$NON-NLS-1$
        final Text buf4 = new Text(top, SWT.BORDER);
        buf4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf4.setText(buffers[3]);

        Label label5 = new Label(top, SWT.NONE);
        label5.setText(Messages.getString("BuffersView.5")); //$NON-NLS-1$
        final Text buf5 = new Text(top, SWT.BORDER);
        buf5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf5.setText(buffers[4]);

        Label label6 = new Label(top, SWT.NONE);
        // The sixth to tenth labels come from keys 25 to 29 rather than following on from key 5.
        label6.setText(Messages.getString("BuffersView.25")); //$NON-NLS-1$
        final Text buf6 = new Text(top, SWT.BORDER);
        buf6.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf6.setText(buffers[5]);

        Label label7 = new Label(top, SWT.NONE);
        label7.setText(Messages.getString("BuffersView.26")); //$NON-NLS-1$
        final Text buf7 = new Text(top, SWT.BORDER);
        buf7.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf7.setText(buffers[6]);

        Label label8 = new Label(top, SWT.NONE);
        label8.setText(Messages.getString("BuffersView.27")); //$NON-NLS-1$
        final Text buf8 = new Text(top, SWT.BORDER);
        buf8.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf8.setText(buffers[7]);

        Label label9 = new Label(top, SWT.NONE);
        label9.setText(Messages.getString("BuffersView.28")); //$NON-NLS-1$
        final Text buf9 = new Text(top, SWT.BORDER);
        buf9.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf9.setText(buffers[8]);

        Label label10 = new Label(top, SWT.NONE);
        label10.setText(Messages.getString("BuffersView.29")); //$NON-NLS-1$
        final Text buf10 = new Text(top, SWT.BORDER);
        buf10.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buf10.setText(buffers[9]);

        // Two equal-width columns put Save and Close side by side at the same size.
        Composite bottom = new Composite(shell, SWT.BORDER);
        bottom.setLayout(new GridLayout(2, true));

        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button save = new Button(bottom, SWT.PUSH);
        save.setText(Messages.getString("BuffersView.6")); //$NON-NLS-1$
        save.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        save.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The fields are read while the shell is still open; close() runs only after all
                // ten saves, because the widgets are disposed along with the shell.
                try {
                    Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
                    // Field n is stored under key buffern, so buf1 goes to buffer1 and buf10 to
                    // buffer10, all in the "buffers" section.
                    prefs.save("buffers", "buffer1", buf1.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer2", buf2.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer3", buf3.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer4", buf4.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer5", buf5.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer6", buf6.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer7", buf7.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer8", buf8.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer9", buf9.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                    prefs.save("buffers", "buffer10", buf10.getText()); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception e) {
                    // On a failure the message is shown and the handler returns without closing,
                    // so the user can try again; saves made before the failing call are not undone
                    // here.
                    e.printStackTrace();
                    MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    box.setMessage(e.getMessage());
                    box.open();
                    return;
                }
                shell.close();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                // consumed
            }
        });
        // Close disposes the shell without saving, so any edits are dropped.
        Button close = new Button(bottom, SWT.PUSH);
        close.setText(Messages.getString("BuffersView.24")); //$NON-NLS-1$
        close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        close.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                shell.close();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                // consumed
            }
        });
        // Pressing Enter in any field triggers Save rather than Close.
        shell.setDefaultButton(save);
        shell.pack();
    }

    /**
     * Blocks until the shell is disposed, dispatching events and sleeping while none are queued.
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
