/*
 * Shows a splash image in an always-on-top shell with a wait cursor, placed by a centring formula.
 * show only opens the shell and runs no event loop of its own. close restores the arrow cursor
 * before closing.
 */
package com.velnelin.swordfish;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class Splash extends Dialog {

    private Shell shell;
    private Display display;

    public Splash(Shell parent) {
        super(parent, SWT.NONE);
        shell = new Shell(parent, SWT.ON_TOP);
        display = shell.getDisplay();
        shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);

        Image logo = new Image(display, "images/Icons/swordfish.png"); //$NON-NLS-1$
        shell.setImage(logo);

        // A relative path like this is resolved against the process working directory, not the
        // class path.
        ImageData data = new ImageData("images/Splash/swordfish.png"); //$NON-NLS-1$
        Image splash = new Image(display, data);

        Label image = new Label(shell, SWT.CENTER);
        image.setImage(splash);
        image.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        shell.pack();

        int screens = display.getMonitors().length;
        // Guards the division below against a zero monitor count.
        if (screens == 0) {
            screens = 1;
        }
        Point size = shell.getSize();
        Rectangle scr = display.getClientArea();
        Point location = shell.getLocation();
        // The client width is split evenly by the monitor count. A 3840-pixel client area on two
        // monitors with a 600-pixel image gives x = (1920 - 600) / 2 = 660.
        location.x = (scr.width / screens - size.x) / 2;
        location.y = (scr.height - size.y) / 2;
        shell.setLocation(location);
    }

    public void show() {
        shell.open();
    }

    public void close() {
        shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
        shell.close();
    }

}
