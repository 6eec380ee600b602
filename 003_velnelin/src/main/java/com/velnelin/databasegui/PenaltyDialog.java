/*
 * Asks for a penalty as an integer of at most two characters. OK parses the value, clears
 * cancelled and closes the shell; Cancel or the window's close box leave cancelled true. The
 * window location is restored from the "PenaltyDialog" group in SwordfishIII.xml when the dialog
 * is built. Shell.close() sends SWT.Close, so the location is saved again on every way of closing.
 * Callers read wasCancelled() and getPenalty() after show() returns.
 */
package com.velnelin.databasegui;

import com.velnelin.util.Preferences;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PenaltyDialog extends Dialog {

    private boolean cancelled;
    private Shell shell;
    private Display display;
    private int penalty;

    public PenaltyDialog(Shell parent) {
        super(parent, SWT.NONE);
        cancelled = true;
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.BORDER);
        shell.setLayout(new GridLayout());
        // Runs for OK, Cancel and the window's close box alike, since each of them closes the
        // shell.
        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event event) {
                saveSize();
            }
        });
        display = shell.getDisplay();

        Composite top = new Composite(shell, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label label = new Label(top, SWT.NONE);
        label.setText(Messages.getString("PenaltyDialog.0")); //$NON-NLS-1$
        final Text text = new Text(top, SWT.BORDER);
        // Two characters bound the accepted values to the range -9 through 99; for example "-9"
        // parses to -9 and "99" to 99.
        text.setTextLimit(2);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite bottom = new Composite(shell, SWT.BORDER);
        bottom.setLayout(new GridLayout(2, true));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button ok = new Button(bottom, SWT.PUSH);
        ok.setText(Messages.getString("PenaltyDialog.1")); //$NON-NLS-1$
        ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ok.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Empty or non-numeric text, such as "7a", throws NumberFormatException. A
                    // warning is shown and the dialog stays open with cancelled still true.
                    penalty = Integer.parseInt(text.getText());
                } catch (Exception ex) {
                    MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
                    box.setMessage(Messages.getString("PenaltyDialog.2")); //$NON-NLS-1$
                    box.open();
                    return;
                }
                cancelled = false;
                shell.close();
            }
        });

        Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
        cancel.setText(Messages.getString("PenaltyDialog.3")); //$NON-NLS-1$
        cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cancel.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });
        shell.pack();
        try {
            Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
            Hashtable<String, String> htable = prefs.get("PenaltyDialog");
            // The saved location is restored only when the "PenaltyDialog" preferences group is
            // non-empty; otherwise, or on any error, the default placement is kept.
            if (htable.size() != 0) {
                // If the group exists but lacks a coordinate, 120 is used for that coordinate; a
                // stored value that is not a number falls to the catch block below.
                Point location = new Point(Integer.parseInt(prefs.get("PenaltyDialog", "location-x", "120")),
                        Integer.parseInt(prefs.get("PenaltyDialog", "location-y", "120")));
                shell.setLocation(location);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Stores the shell's current x and y as strings under location-x and location-y. A failure is
     * reported in an error box, and the close still proceeds because the listener does not veto
     * it.
     */
    private void saveSize() {
        try {
            Point location = shell.getLocation();
            Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
            prefs.save("PenaltyDialog", "location-x", location.x + "");
            prefs.save("PenaltyDialog", "location-y", location.y + "");
        } catch (Exception e) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage(e.getMessage());
            box.open();
        }
    }

    /**
     * Blocks the caller in a local event loop until the shell is disposed.
     */
    public void show() {
        shell.open();
        shell.forceActive();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Meaningful only when wasCancelled() is false; otherwise it returns the field's default value
     * of 0.
     */
    public int getPenalty() {
        return penalty;
    }

}
