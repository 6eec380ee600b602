/*
 * Shows matched terminology in a collapsible group as a three-column table: a quick-pick digit,
 * the source term and the target term. displayTerms() refills the table and numbers the first ten
 * rows so that getTerm(int) can fetch a target term by its shown digit. Double-clicking a row or
 * pressing the toolbar button passes the selected row's target term to the owning Swordfish
 * through acceptTerm(). Expanding or collapsing the group asks the owner to lay out its panels
 * again.
 */
package com.velnelin.swordfish;

import com.velnelin.util.TextUtil;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class TerminologyPanel extends Composite {

	private Table termsTable;
	/**
	 * The owning Swordfish, which receives accepted terms and re-lays out the panels when this
	 * group changes size.
	 */
	private Swordfish owner;
	private TableColumn srcTerm;
	private TableColumn tgtTerm;
	private TableColumn number;
	private PGroup holder;

	public TerminologyPanel(Composite parent, Swordfish swordfish) {
		super(parent, SWT.NONE);
		owner = swordfish;
		// The same layout object is set on this panel and on the PGroup below, so changing its
		// margins or spacing affects both.
		GridLayout panelLayout = new GridLayout(1, true);
		panelLayout.horizontalSpacing = 0;
		panelLayout.verticalSpacing = 0;
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		setLayout(panelLayout);

		holder = new PGroup(this, SWT.SMOOTH);
		holder.setText(Messages.getString("TerminologyPanel.0")); //$NON-NLS-1$
		holder.setLayout(panelLayout);
		holder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Both directions change the panel's height, so both ask the owner to lay out its panels
		// again.
		holder.addExpandListener(new ExpandListener() {
			public void itemExpanded(ExpandEvent arg0) {
				owner.layoutPanels();
			}

			public void itemCollapsed(ExpandEvent arg0) {
				owner.layoutPanels();
			}
		});

		termsTable = new Table(holder, SWT.SINGLE | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		termsTable.setHeaderVisible(false);
		termsTable.setLinesVisible(true);
		termsTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		termsTable.addMouseListener(new MouseListener() {
			// Column 2 holds the target term. Because the table is SWT.SINGLE, the selection has
			// at most one row.
			public void mouseDoubleClick(MouseEvent arg0) {
				TableItem[] items = termsTable.getSelection();
				if (items.length == 0) {
					return;
				}
				// insert term as target text
				owner.acceptTerm(items[0].getText(2));
			}

			public void mouseDown(MouseEvent arg0) {
				// interface method
			}

			public void mouseUp(MouseEvent arg0) {
				// interface method
			}
		});

		// The creation order fixes the column indices used everywhere else: 0 for the digit, 1 for
		// source and 2 for target.
		number = new TableColumn(termsTable, SWT.NONE);
		srcTerm = new TableColumn(termsTable, SWT.NONE);
		tgtTerm = new TableColumn(termsTable, SWT.NONE);

		ToolBar rightBar = new ToolBar(holder, SWT.FLAT);
		rightBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolItem add = new ToolItem(rightBar, SWT.NONE);
		add.setImage(new Image(getDisplay(), "images/Normal/addmatchedterm.png")); //$NON-NLS-1$
		add.setToolTipText(Messages.getString("TerminologyPanel.21")); //$NON-NLS-1$
		add.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used here
			}

			// Does the same as a double-click, for users working from the toolbar.
			public void widgetSelected(SelectionEvent arg0) {
				TableItem[] items = termsTable.getSelection();
				if (items.length == 0) {
					return;
				}
				// insert term as target text
				owner.acceptTerm(items[0].getText(2));
			}
		});
	}

	/**
	 * The digit column is fixed at 20 pixels and the rest is split evenly. For example, a client
	 * width of 420 gives 20 + 200 + 200, and an odd remainder loses one pixel. This needs the
	 * table to have its real size, so it should be called after layout.
	 */
	public void setColumnWidths() {
		int width = termsTable.getClientArea().width;
		number.setWidth(20);
		srcTerm.setWidth((width - 20) / 2);
		tgtTerm.setWidth((width - 20) / 2);
	}

	public void displayTerms(Vector<Hashtable<String, String>> terms) {
		termsTable.removeAll();
		// Maps each trimmed source to the last trimmed target shown for it. A pair is skipped only
		// when it repeats that latest target. For example, with A→X, A→Y, A→X, all three rows
		// appear, because the third is compared with Y.
		Hashtable<String, String> displayed = new Hashtable<String, String>();
		int count = 0;
		for (int i = 0; i < terms.size(); i++) {
			Hashtable<String, String> table = terms.get(i);
			if (displayed.containsKey(table.get("srcText").trim()) && displayed.get(table.get("srcText").trim()).equals(table.get("tgtText").trim())) {
				continue;
			}
			displayed.put(table.get("srcText").trim(), table.get("tgtText").trim());
			TableItem item = new TableItem(termsTable, SWT.MULTI);
			// count 0 to 8 shows "1" to "9", and count 9 shows "0" for the tenth row. Rows from
			// the eleventh on get no digit, so getTerm(int) cannot reach them.
			if (count < 9) {
				item.setText(0, (count + 1) + "");
			} else if (count == 9) {
				item.setText(0, "0");
			}
			// The cells show the untrimmed texts, even though the duplicate check uses trimmed
			// ones.
			item.setText(1, table.get("srcText"));
			item.setText(2, table.get("tgtText"));
			count++;
		}
	}

	public void setFont(Font font) {
		termsTable.setFont(font);
	}

	/**
	 * Returns the target term of the selected row, or null when no row is selected.
	 */
	public String getTerm() {
		TableItem[] items = termsTable.getSelection();
		if (items.length == 0) {
			return null;
		}
		return items[0].getText(2);
	}

	/**
	 * Index i is 1-based, matching the digits shown in column 0, where 0 is the tenth row.
	 */
	public String getTerm(int i) {
		TableItem[] items = termsTable.getItems();
		// The shown digit 0 stands for the tenth row, so it becomes 10 before the 1-based index is
		// turned into items[i - 1]. For example, getTerm(3) reads items[2].
		if (i == 0) {
			i = 10;
		}
		// Values above the row count return null.
		if (items.length == 0 || i > items.length) {
			return null;
		}
		return items[i - 1].getText(2);
	}

	/**
	 * Right-to-left languages get right-aligned columns so their terms line up at the reading
	 * edge. Each column is checked on its own.
	 */
	public void setLanguages(String sourceLanguage, String targetLanguage) {
		if (TextUtil.isBiDiLanguage(sourceLanguage)) {
			srcTerm.setAlignment(SWT.RIGHT);
		} else {
			srcTerm.setAlignment(SWT.LEFT);
		}
		if (TextUtil.isBiDiLanguage(targetLanguage)) {
			tgtTerm.setAlignment(SWT.RIGHT);
		} else {
			tgtTerm.setAlignment(SWT.LEFT);
		}
	}

	public void cleanScreen() {
		termsTable.removeAll();
		// update() paints the emptied table straight away instead of waiting for the next paint
		// event.
		update();
	}

	public boolean isExpanded() {
		return holder.getExpanded();
	}

	public void setExpanded(boolean b) {
		holder.setExpanded(b);
	}
}
