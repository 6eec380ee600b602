/*
 * Shows a list of concepts in a virtual three-column table (a checkbox, the text and the count)
 * and lets the user untick terms before confirming. The constructor copies the given concepts into
 * allItems, and row i of the table shows element i of that list, filled lazily by updateTable when
 * SetData fires. Clicking a column header toggles that column's direction, drops every row with
 * dropRows, sorts allItems and restores the row count so rows are refilled in the new order. After
 * show returns, wasCancelled and getItems report the outcome.
 */
package com.velnelin.termextract;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ConceptSelectionDialog extends Dialog {

    Shell shell;
    Display display;

    /**
     * Set only when OK is pressed; holds the texts of ticked rows in the current sort order.
     */
    Vector<String> selectedTerms;
    Table table;

    /**
     * Working copy whose index i is what row i shows, so sorting it reorders the rows.
     */
    Vector<Concept> allItems;

    class ConceptComparator implements Comparator<Concept> {

        private boolean ascending;

        public ConceptComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Concept data1, Concept data2) {
            // Case-insensitive ordering, so "apple" sorts before "Banana"; descending just negates
            // the result.
            int res = data1.getConcept().toLowerCase()
                    .compareTo(data2.getConcept().toLowerCase());
            if (ascending) {
                return res;
            }
            return res * -1;
        }

    }

    class FreqComparator implements Comparator<Concept> {

        private boolean ascending;

        public FreqComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Concept data1, Concept data2) {
            // Yields -1, 0 or 1 by count; counts 3 and 7 give -1 ascending and 1 descending, so
            // the row with 7 comes first when descending.
            int res = 0;
            if (data1.getFrequency() > data2.getFrequency()) {
                res = 1;
            }
            if (data1.getFrequency() < data2.getFrequency()) {
                res = -1;
            }
            if (ascending) {
                return res;
            }
            return res * -1;
        }

    }

    /**
     * Stays true unless OK is pressed, so closing by the close box or the second button counts as
     * cancelled.
     */
    private boolean cancelled = true;

    private TableColumn conceptCol;

    private TableColumn freqCol;

    public ConceptSelectionDialog(Shell parent, Vector<Concept> items) {
        super(parent, SWT.NONE);
        // Sorting this copy never reorders the caller's Vector, and a null argument yields an
        // empty list.
        allItems = new Vector<Concept>();
        if (items != null) {
            allItems.addAll(items);
        }
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(Messages.getString("ConceptSelectionDialog.0")); //$NON-NLS-1$
        shell.setLayout(new GridLayout());
        display = shell.getDisplay();

        // VIRTUAL means rows are only filled when the table asks for them via SetData;
        // FULL_SELECTION highlights whole rows.
        table = new Table(shell, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData tableData = new GridData(GridData.FILL_BOTH);
        // Asks for room for about 15 rows at the platform's row height and 450 pixels of width.
        tableData.heightHint = table.getItemHeight() * 15;
        tableData.widthHint = 450;
        table.setLayoutData(tableData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // rows of the virtual table are filled on demand
        table.addListener(SWT.SetData, new Listener() {
            @Override
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                // The row's position is also its index into allItems.
                int index = table.indexOf(item);
                updateTable(index);
            }
        });

        final TableColumn selectCol = new TableColumn(table, SWT.NONE);
        selectCol.setText(Messages.getString("ConceptSelectionDialog.1")); //$NON-NLS-1$
        conceptCol = new TableColumn(table, SWT.NONE);
        conceptCol.setText(Messages.getString("ConceptSelectionDialog.2")); //$NON-NLS-1$
        conceptCol.addSelectionListener(new SelectionAdapter() {
            // Each column keeps its own flag; it starts false, so the first click sorts ascending
            // and each further click flips the direction.
            boolean ascending;

            @Override
            public void widgetSelected(SelectionEvent e) {
                ascending = !ascending;
                // Rows are dropped before sorting because filled rows hold checkbox widgets bound
                // to their old positions; the rebuilt rows get fresh checkboxes, so earlier
                // unticks do not carry over.
                dropRows();
                Collections.sort(allItems, new ConceptComparator(ascending));
                // Restoring the count makes the table request the visible rows again through
                // SetData, now in sorted order.
                table.setItemCount(allItems.size());
                table.setSortColumn(conceptCol);
                if (ascending) {
                    table.setSortDirection(SWT.UP);
                } else {
                    table.setSortDirection(SWT.DOWN);
                }
            }
        });
        freqCol = new TableColumn(table, SWT.NONE);
        freqCol.setText(Messages.getString("ConceptSelectionDialog.3")); //$NON-NLS-1$
        freqCol.addSelectionListener(new SelectionAdapter() {
            boolean ascending;

            @Override
            public void widgetSelected(SelectionEvent e) {
                ascending = !ascending;
                dropRows();
                Collections.sort(allItems, new FreqComparator(ascending));
                table.setItemCount(allItems.size());
                table.setSortColumn(freqCol);
                if (ascending) {
                    table.setSortDirection(SWT.UP);
                } else {
                    table.setSortDirection(SWT.DOWN);
                }
            }
        });

        if (items != null) {
            // The row count starts equal to the size of allItems, matching the copy made above.
            table.setItemCount(items.size());
        } else {
            table.setItemCount(0);
        }

        Composite buttons = new Composite(shell, SWT.BORDER);
        buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buttons.setLayout(new GridLayout(2, true));
        Button okButton = new Button(buttons, SWT.PUSH);
        okButton.setText(Messages.getString("ConceptSelectionDialog.4")); //$NON-NLS-1$
        okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectedTerms = new Vector<String>();
                // Walks every row; a row whose checkbox was never created, because it was never
                // filled, counts as ticked, matching the default tick that updateTable gives.
                for (int i = 0; i < table.getItemCount(); i++) {
                    TableItem item = table.getItem(i);
                    if (item == null || item.getData("selected") == null //$NON-NLS-1$
                            || ((Button) item.getData("selected")).getSelection()) { //$NON-NLS-1$
                        selectedTerms.add(allItems.get(i).getConcept());
                    }
                }
                // Marks confirmation before closing, which ends the loop in show.
                cancelled = false;
                shell.close();
            }
        });
        Button closeButton = new Button(buttons, SWT.PUSH);
        closeButton.setText(Messages.getString("ConceptSelectionDialog.5")); //$NON-NLS-1$
        closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        closeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });
        shell.pack();

        // Re-fits the columns on each repaint: the checkbox column keeps 25 pixels and the rest
        // splits 80/20, so a 525-pixel client area gives 400 and 100.
        shell.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                int width = table.getClientArea().width - 25;
                selectCol.setWidth(25);
                conceptCol.setWidth(width * 8 / 10);
                freqCol.setWidth(width * 2 / 10);
            }
        });
    }

    /**
     * Drops every row with the checkbox and editor that updateTable stored on it.
     */
    void dropRows() {
        // Only filled rows carry the stored widgets; unfilled rows have no data and need nothing
        // disposed.
        for (TableItem item : table.getItems()) {
            if (item.getData("selected") != null) { //$NON-NLS-1$
                ((Button) item.getData("selected")).dispose(); //$NON-NLS-1$
                ((TableEditor) item.getData("editor")).dispose(); //$NON-NLS-1$
            }
        }
        // Zero rows removes every item, so a later setItemCount starts from fresh, unfilled rows.
        table.setItemCount(0);
    }

    /**
     * Fills one row on demand; an index outside allItems (-1 for a row being removed) is ignored.
     */
    void updateTable(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= allItems.size()) {
            return;
        }
        TableItem item = table.getItem(itemIndex);
        // Each filled row gets its own checkbox placed over column 0 by a TableEditor; dropRows
        // disposes both when the rows are rebuilt.
        TableEditor editor = new TableEditor(table);
        Button button = new Button(table, SWT.CHECK);
        // New checkboxes start ticked, so every concept is selected unless the user unticks it.
        button.setSelection(true);
        button.pack();
        // Keeps the editor at least as wide as the packed checkbox so it is not clipped.
        editor.minimumWidth = button.getSize().x;
        editor.setEditor(button, item, 0);
        item.setText(1, allItems.get(itemIndex).getConcept());
        item.setText(2, allItems.get(itemIndex).getFrequencyAsString());
        // Stored on the row so the OK handler can read the tick and dropRows can dispose both
        // widgets.
        item.setData("selected", button); //$NON-NLS-1$
        item.setData("editor", editor); //$NON-NLS-1$
    }

    /**
     * Blocks until the shell is disposed by OK, the second button or the close box.
     */
    public void show() {
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Null unless OK was pressed; otherwise the ticked concept texts in the table's row order.
     */
    public Vector<String> getItems() {
        return selectedTerms;
    }

    public boolean wasCancelled() {
        return cancelled;
    }
}
