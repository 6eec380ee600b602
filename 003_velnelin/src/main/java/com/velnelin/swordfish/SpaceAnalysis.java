/*
 * Shows a dialog that lists the segments whose target has different leading or trailing whitespace
 * from its source. The constructor builds the table and the three buttons, restores the saved size
 * and position, registers a close listener that stores them again, and fills the table once.
 * analyseSpaces first asks the owner to save and redisplay the current target, then scans the
 * shared segment vector and adds one row per mismatch. jump reads a row's 1-based number back and
 * passes it to the owner. The static analyseSpaces(Element) applies the same test to a single
 * segment without any dialog.
 */
package com.velnelin.swordfish;

import com.velnelin.util.CommonFunctions;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SpaceAnalysis extends Dialog {

    Shell shell;
    Table tagsTable;
    /**
     * The same vector the caller passed in. Row numbers are positions in it, so its order must
     * stay fixed while the dialog is open.
     */
    Vector<Element> segments;
    Button gotoButton;
    Display display;
    Swordfish owner;

    SpaceAnalysis(Shell parent, Swordfish sword, Vector<Element> segments) {
        super(parent, SWT.NONE);
        this.owner = sword;
        this.segments = segments;
        shell = new Shell(parent, SWT.DIALOG_TRIM);
        shell.setText(Messages.getString("SpaceAnalysis.0")); //$NON-NLS-1$
        shell.setLayout(new GridLayout(1, true));
        display = shell.getDisplay();

        Group upperPanel = new Group(shell, SWT.CENTER);
        upperPanel.setLayout(new GridLayout());
        GridData upperGroup = new GridData(GridData.FILL_BOTH);
        upperGroup.widthHint = 350;
        upperGroup.heightHint = 200;
        upperPanel.setLayoutData(upperGroup);

        tagsTable = new Table(upperPanel, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        tagsTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        tagsTable.setHeaderVisible(true);
        tagsTable.addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent event) {
                // A line feed or character code 3 triggers the same jump as a double-click or the
                // go-to button.
                if (event.character == SWT.LF || event.character == 3) {
                    jump();
                }
            }

            @Override
            public void keyReleased(KeyEvent event) {
            }
        });

        tagsTable.addMouseListener(new MouseListener() {

            @Override
            public void mouseDoubleClick(MouseEvent event) {
                jump();
            }

            @Override
            public void mouseDown(MouseEvent event) {
            }

            @Override
            public void mouseUp(MouseEvent event) {
            }
        });

        TableColumn segnum = new TableColumn(tagsTable, SWT.NONE);
        segnum.setText(Messages.getString("SpaceAnalysis.1")); //$NON-NLS-1$
        segnum.setWidth(100);

        TableColumn desc = new TableColumn(tagsTable, SWT.NONE);
        desc.setText(Messages.getString("SpaceAnalysis.2")); //$NON-NLS-1$
        desc.setWidth(240);

        Composite composite = new Composite(shell, SWT.BORDER);
        composite.setLayout(new GridLayout(3, true));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        gotoButton = new Button(composite, SWT.PUSH);
        gotoButton.setText(Messages.getString("SpaceAnalysis.3")); //$NON-NLS-1$
        gotoButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        gotoButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                jump();
            }
        });

        Button refreshButton = new Button(composite, SWT.PUSH);
        refreshButton.setText(Messages.getString("SpaceAnalysis.4")); //$NON-NLS-1$
        refreshButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                analyseSpaces();
            }
        });

        Button closeButton = new Button(composite, SWT.PUSH);
        closeButton.setText(Messages.getString("SpaceAnalysis.5")); //$NON-NLS-1$
        closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        closeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });
        shell.setDefaultButton(closeButton);

        composite.layout();
        composite.pack();
        // The packed size is kept when no geometry has been stored yet.
        shell.pack();

        try {
            Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
            Hashtable<String, String> table = prefs.get("spaceAnalysis"); //$NON-NLS-1$
            // Geometry is restored only when the spaceAnalysis group has entries, and each missing
            // key falls back to "100". An empty group raises nothing, so the shell keeps its
            // packed size and default position.
            if (table.size() != 0) {
                Point size = new Point(Integer.parseInt(prefs.get("spaceAnalysis", "size-x", "100")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        Integer.parseInt(prefs.get("spaceAnalysis", "size-y", "100"))); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                Point location = new Point(Integer.parseInt(prefs.get("spaceAnalysis", "location-x", "100")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                        Integer.parseInt(prefs.get("spaceAnalysis", "location-y", "100"))); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                shell.setSize(size);
                shell.setLocation(location);
            }
        } catch (Exception e) {
            // Reached only when reading or parsing the preferences throws. The shell's left edge
            // goes to the parent's horizontal middle, 60 pixels below its top: a parent at
            // (200,100) and 800 wide gives (600,160).
            Point location = parent.getLocation();
            Point size = parent.getSize();
            shell.setLocation(location.x + size.x / 2, location.y + 60);
        }

        // shell.close() from the close button also fires SWT.Close, so the geometry is saved
        // however the dialog is closed.
        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event event) {
                saveSize();
            }
        });

        // Fills the table before show() opens the shell.
        analyseSpaces();
    }

    /**
     * Stores the four values as decimal strings under spaceAnalysis. A failure is shown in a box
     * and not rethrown, so the close that triggered it still goes ahead.
     */
    void saveSize() {
        try {
            Point size = shell.getSize();
            Point location = shell.getLocation();
            Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
            prefs.save("spaceAnalysis", "size-x", size.x + ""); //$NON-NLS-1$ //$NON-NLS-2$
            prefs.save("spaceAnalysis", "size-y", size.y + ""); //$NON-NLS-1$//$NON-NLS-2$
            prefs.save("spaceAnalysis", "location-x", location.x + ""); //$NON-NLS-1$//$NON-NLS-2$
            prefs.save("spaceAnalysis", "location-y", location.y + ""); //$NON-NLS-1$//$NON-NLS-2$
        } catch (Exception e) {
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            box.setMessage(e.getMessage());
            box.open();
        }
    }

    /**
     * Blocks in its own event loop until the shell is disposed, so the caller resumes only after
     * the dialog closes.
     */
    public void show() {
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    void analyseSpaces() {
        // Clearing first keeps a refresh from adding the same rows twice.
        tagsTable.removeAll();
        try {
            // The target being edited is saved first so the scan sees it. If saving fails, the
            // table stays empty and the scan is skipped.
            owner.saveCurrTarget();
        } catch (Exception e) {
            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
            MessageFormat mf = new MessageFormat(
                    Messages.getString("SpaceAnalysis.6")); //$NON-NLS-1$
            Object[] args = { e.getMessage() };
            box.setMessage(mf.format(args));
            box.open();
            return;
        }
        owner.displaySegment();
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            Element e = segments.get(i);
            Element source = e.getChild("source"); //$NON-NLS-1$
            Element target = e.getChild("target"); //$NON-NLS-1$
            String desc = ""; //$NON-NLS-1$
            // Segments with no target, or with empty target text, are never listed. This emptiness
            // test reads xml:space from the segment, while the helpers read it from source or
            // target themselves.
            if (target != null && !CommonFunctions.getElementText(target, e.getAttributeValue("xml:space", "default")).equals("")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                // Leading only gives message 7, trailing only gives 8, and both give 9. For
                // example, source " Hello" and target "Hola " differ at both ends, so the row gets
                // message 9.
                if (!getLeadingSpace(source).equals(getLeadingSpace(target)))
                    desc = Messages.getString("SpaceAnalysis.7"); //$NON-NLS-1$
                if (!getTrailingSpace(source).equals(getTrailingSpace(target))) {
                    if (desc.equals("")) { //$NON-NLS-1$
                        desc = Messages.getString("SpaceAnalysis.8"); //$NON-NLS-1$
                    } else {
                        desc = Messages.getString("SpaceAnalysis.9"); //$NON-NLS-1$
                    }
                }
                if (!desc.equals("")) { //$NON-NLS-1$
                    String[] values = new String[2];
                    // The stored number is 1-based (index 0 shows as "1"), and jump hands it to
                    // gotoSegment unchanged.
                    values[0] = new Integer(i + 1).toString();
                    values[1] = desc;
                    setTableItem(values);
                }
            }
        }
        shell.setActive();
    }

    private void setTableItem(String[] values) {
        TableItem item = new TableItem(tagsTable, SWT.NONE);
        item.setText(values);
    }

    /**
     * Collects characters from the start until the first one that Character.isWhitespace rejects.
     * "\t Hi" gives "\t ", and text made only of whitespace comes back whole. A non-breaking space
     * is not whitespace to that method, so it ends the run.
     */
    private static String getLeadingSpace(Element e) {
        StringBuffer result = new StringBuffer();
        String text = CommonFunctions.getElementText(e, e.getAttributeValue("xml:space", "default")); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                break;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Walks backward from the end and prepends each whitespace character, so the result keeps the
     * original order: "Hi \n" gives " \n".
     */
    private static String getTrailingSpace(Element e) {
        String result = ""; //$NON-NLS-1$
        String text = CommonFunctions.getElementText(e, e.getAttributeValue("xml:space", "default")); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c))
                break;
            result = new StringBuilder(String.valueOf(c)).append(result).toString();
        }
        return result;
    }

    /**
     * Uses the same rules as the dialog scan but messages 10 to 12. It returns "" when there is no
     * target, the target is empty, or both ends match.
     */
    public static String analyseSpaces(Element e) {
        Element source = e.getChild("source"); //$NON-NLS-1$
        Element target = e.getChild("target"); //$NON-NLS-1$
        String desc = ""; //$NON-NLS-1$
        if (target != null && !CommonFunctions.getElementText(target, e.getAttributeValue("xml:space", "default")).equals("")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            if (!getLeadingSpace(source).equals(getLeadingSpace(target))) {
                desc = Messages.getString("SpaceAnalysis.10"); //$NON-NLS-1$
            }
            if (!getTrailingSpace(source).equals(getTrailingSpace(target))) {
                if (desc.equals("")) { //$NON-NLS-1$
                    desc = Messages.getString("SpaceAnalysis.11"); //$NON-NLS-1$
                } else {
                    desc = Messages.getString("SpaceAnalysis.12"); //$NON-NLS-1$
                }
            }
        }
        return desc;
    }

    void jump() {
        int idx = tagsTable.getSelectionIndex();
        // A return value of -1 means nothing is selected. The dialog is hidden while the warning
        // box is open and shown again afterwards.
        if (idx == -1) {
            shell.setVisible(false);
            MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
            box.setMessage(Messages.getString("SpaceAnalysis.13")); //$NON-NLS-1$
            box.open();
            shell.setVisible(true);
            return;
        }
        // With multiple selection allowed, only the first selected row is used, and its first
        // column holds the segment number.
        TableItem[] item = tagsTable.getSelection();
        owner.gotoSegment(Integer.parseInt(item[0].getText(0)));
        tagsTable.setFocus();
    }
}
