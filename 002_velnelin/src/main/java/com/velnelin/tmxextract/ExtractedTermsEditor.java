/*
 * Shows a dialog that lists term pairs in a virtual table with a checkbox on each row and reports
 * which pairs stayed checked. The constructor copies and sorts the pairs, then builds the table
 * and the buttons. Rows are filled lazily by updateTable when the table fires SetData. A click on
 * a column header drops every row, re-sorts allItems and restores the row count so that the rows
 * are rebuilt in the new order. show runs the event loop until the shell closes, and afterwards
 * wasCancelled and getItems give the result. Row i and allItems.get(i) must always refer to the
 * same pair, because both updateTable and the OK handler rely on that mapping.
 */
package com.velnelin.tmxextract;

import com.velnelin.util.TextUtil;

import java.util.Collections;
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

public class ExtractedTermsEditor extends Dialog {

	/**
	 * Starts as true, so closing through the Close button or the window trim counts as a cancel;
	 * only the OK handler sets it to false.
	 */
	boolean cancelled = true;
	Shell shell;
	Display display;
	/**
	 * Stays null until OK is pressed, so getItems returns null after a cancel.
	 */
	Vector<TermTrans> selectedItems;
	Table listConcepts;
	Vector<TermTrans> allItems;

	public ExtractedTermsEditor(Shell parent, Vector<TermTrans> items, String srcLang, String tgtLang) {
		super(parent, SWT.NONE);
		display = parent.getDisplay();
		allItems = new Vector<TermTrans>();
		// Sorting this copy leaves the order of the caller's vector unchanged.
		allItems.addAll(items);
		Collections.sort(allItems, new TermTransComparator(3, false));
		// Collections.sort is stable, so after these two passes the rows are ordered by key 1 (the
		// key the score column uses), and rows that tie on it keep the key 3 order (the key the
		// source-frequency column uses).
		Collections.sort(allItems, new TermTransComparator(1, false));

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(Messages.getString("ExtractedTermsEditor.0")); //$NON-NLS-1$

		GridLayout layout = new GridLayout(1, false);
		shell.setLayout(layout);

		Composite main = new Composite(shell, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 700;
		data.heightHint = 450;
		main.setLayoutData(data);
		main.setLayout(mainLayout);

		// With SWT.VIRTUAL, rows are created empty and get their content only when the SetData
		// listener below runs for them.
		listConcepts = new Table(main, SWT.VIRTUAL | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION );
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		listConcepts.setLayoutData(data);
		listConcepts.setLinesVisible(true);
		listConcepts.setHeaderVisible(true);
        
		// This column has no header; it holds the checkboxes that updateTable places with a
		// TableEditor.
		final TableColumn selectCol = new TableColumn(listConcepts,SWT.NONE);
        
        final TableColumn scoreCol = new TableColumn(listConcepts,SWT.NONE);
        scoreCol.setText(Messages.getString("ExtractedTermsEditor.1")); //$NON-NLS-1$
        
        final TableColumn sourceSentFreqCol = new TableColumn(listConcepts,SWT.NONE);
        sourceSentFreqCol.setText(srcLang+Messages.getString("ExtractedTermsEditor.2")); //$NON-NLS-1$

        final TableColumn targetSentFreqCol = new TableColumn(listConcepts,SWT.NONE);
        targetSentFreqCol.setText(tgtLang+Messages.getString("ExtractedTermsEditor.3")); //$NON-NLS-1$

        final TableColumn sourceWordGroupCol = new TableColumn(listConcepts,SWT.NONE);
        sourceWordGroupCol.setText(TextUtil.getLanguageName(srcLang));

        final TableColumn targetWordGroupCol = new TableColumn(listConcepts,SWT.NONE);
        targetWordGroupCol.setText(TextUtil.getLanguageName(tgtLang));
        
        if (items != null) {
        	listConcepts.setItemCount(items.size());
        } else {
        	listConcepts.setItemCount(0);
        }
        listConcepts.addListener(SWT.SetData, new Listener(){
        	public void handleEvent(Event event) {
        		TableItem item = (TableItem)event.item;
        		// The row index doubles as the index into allItems.
        		int index = listConcepts.indexOf(item);
        		updateTable(index);
        	}
        });
        
        Composite buttons = new Composite(shell, SWT.BORDER );
        buttons.setLayoutData( new GridData(GridData.FILL_HORIZONTAL) );
        buttons.setLayout(new GridLayout(2,true));
        
        Button okButton = new Button(buttons,SWT.PUSH);
        okButton.setText(Messages.getString("ExtractedTermsEditor.4")); //$NON-NLS-1$
        okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        okButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
            	selectedItems = new Vector<TermTrans>();
                for (int i = 0; i < listConcepts.getItemCount(); i++) {
            		TableItem item = listConcepts.getItem(i);
            		// A row with no stored checkbox counts as selected, which matches the checked
            		// state every built row starts with.
            		if (item == null || item.getData("selected") == null ) {
						selectedItems.add(allItems.get(i));
						continue;
					}
            		if (((Button)item.getData("selected")).getSelection()) {
						selectedItems.add(allItems.get(i));
					}
                }
                // The flag is set before close so that wasCancelled reads false once show returns.
                cancelled = false;
                // Closing disposes the shell, which ends the loop in show.
                shell.close();
            }

        });
        
        Button closeButton = new Button(buttons, SWT.PUSH);
        closeButton.setText(Messages.getString("ExtractedTermsEditor.5")); //$NON-NLS-1$
        closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        closeButton.addSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e) {
        		shell.close();
        	}
        });
        
        shell.pack();
        // Column widths are recomputed as fractions of the table's client width on every paint:
        // 1/20 + 3 × 1/10 + 2 × 13/40 adds up to the whole width. At 800 pixels that gives 40, 80,
        // 80, 80, 260 and 260.
        shell.addPaintListener(new PaintListener(){
        	public void paintControl(PaintEvent event) {
        		int width = listConcepts.getClientArea().width;
        		selectCol.setWidth(width * 1 / 20);
        		scoreCol.setWidth(width * 1 / 10);
        		sourceSentFreqCol.setWidth(width * 1 / 10);
        		targetSentFreqCol.setWidth(width * 1 / 10);
        		sourceWordGroupCol.setWidth(width * 13 / 40);
        		targetWordGroupCol.setWidth(width * 13 / 40);
        	}
        });
        
        scoreCol.addSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e) {
        		// Dropping the rows disposes their stored checkboxes, so the table asks for
        		// every row again in the new order; any unchecked boxes are lost and come back
        		// checked.
        		dropRows();
        		Collections.sort(allItems, new TermTransComparator(1,false));
        		// Raising the count from 0 back to the full size makes the table request every row
        		// again through SetData, this time against the new order.
        		listConcepts.setItemCount(allItems.size());
        		listConcepts.setSortColumn(scoreCol);
        		// Repeated clicks always use the same comparator, so the direction arrow stays
        		// DOWN and the order does not toggle.
        		listConcepts.setSortDirection(SWT.DOWN);
        	}
        });
        
        sourceSentFreqCol.addSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e) {
        		dropRows();
        		Collections.sort(allItems, new TermTransComparator(3,false));
        		listConcepts.setItemCount(allItems.size());
        		listConcepts.setSortColumn(sourceSentFreqCol);
        		listConcepts.setSortDirection(SWT.DOWN);
        	}
        });
       
        targetSentFreqCol.addSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e) {
        		dropRows();
        		Collections.sort(allItems, new TermTransComparator(4,false));
        		listConcepts.setItemCount(allItems.size());
        		listConcepts.setSortColumn(targetSentFreqCol);
        		listConcepts.setSortDirection(SWT.DOWN);
        	}
        });

        sourceWordGroupCol.addSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e) {
        		dropRows();
        		// The two word-group columns pass true as the second comparator argument, while
        		// the numeric columns pass false.
        		Collections.sort(allItems, new TermTransComparator(5,true));
        		listConcepts.setItemCount(allItems.size());
        		listConcepts.setSortColumn(sourceWordGroupCol);
        		listConcepts.setSortDirection(SWT.DOWN);
        	}
        });

        targetWordGroupCol.addSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e) {
        		dropRows();
        		Collections.sort(allItems, new TermTransComparator(6,true));
        		listConcepts.setItemCount(allItems.size());
        		listConcepts.setSortColumn(targetWordGroupCol);
        		listConcepts.setSortDirection(SWT.DOWN);
        	}
        });

	}
	
	/**
	 * Drops every row with the checkbox and editor that updateTable stored on it.
	 */
	void dropRows() {
		for (TableItem item : listConcepts.getItems()) {
			// Only rows already built by updateTable carry the "selected" and "editor" data; rows
			// never shown are skipped.
			if (item.getData("selected") != null) {
				((Button)item.getData("selected")).dispose();
				((TableEditor)item.getData("editor")).dispose();
			}
		}
		// Setting the count to 0 removes every row, so the next non-zero count starts from empty
		// rows.
		listConcepts.setItemCount(0);
	}

	/**
	 * Builds one row: a checked box in column 0, the score as a whole percentage, the two sentence
	 * frequencies and the two word groups. The checkbox is kept under the key "selected" for the
	 * OK handler, and its editor under "editor" for dropRows.
	 */
	void updateTable( int itemIndex ) {
		TableItem item = listConcepts.getItem(itemIndex);
		TermTrans data = (TermTrans)allItems.get(itemIndex);
		// A new editor and checkbox are created on each SetData call. Apart from disposal together
		// with the table, only dropRows disposes them.
		TableEditor editor = new TableEditor ( listConcepts );
		Button button = new Button (listConcepts, SWT.CHECK);
		// Every row starts checked, so the OK handler keeps all pairs unless the user unticks
		// some.
		button.setSelection(true);
        button.pack();
		editor.minimumWidth = button.getSize().x;
		editor.setEditor (button, item, 0);
		// The cast truncates toward zero, so a score of 0.876 is shown as 87.
		item.setText(1, Integer.toString((int)(data.score*100.0)));
		item.setText(2, Integer.toString(data.term1.sFreq));
        item.setText(3, Integer.toString(data.term2.sFreq));
        item.setText(4, data.term1.wordGroup);
        item.setText(5, data.term2.wordGroup);
        item.setData("selected",button);
        item.setData("editor",editor);
	}

	/**
	 * Blocks the caller. When readAndDispatch finds no pending event, sleep waits for the next
	 * one, and the loop ends once the shell is disposed.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
	
	/**
	 * Returns the pairs that were checked when OK was pressed, in the table's order at that
	 * moment, or null if OK was never pressed.
	 */
	public Vector<TermTrans> getItems(){
		return selectedItems;
	}

	public boolean wasCancelled() {
		return cancelled;
	}

}
