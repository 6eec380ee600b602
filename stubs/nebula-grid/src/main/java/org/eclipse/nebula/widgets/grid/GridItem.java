package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.widgets.TableItem;

/**
 * Stand-in for the Nebula GridItem: a table row whose cells in check columns show a ballot box,
 * checked or not.
 */
public class GridItem extends TableItem {

	private static final String CHECKED = "\u2611";
	private static final String UNCHECKED = "\u2610";

	public GridItem(Grid parent, int style) {
		super(parent, style);
		for (int i = 0; i < parent.getColumnCount(); i++) {
			if (((GridColumn) parent.getColumn(i)).isCheck()) {
				setChecked(i, false);
			}
		}
	}

	public void setChecked(int column, boolean checked) {
		// Replaces the cell text, unlike Nebula, where checks are separate.
		setText(column, checked ? CHECKED : UNCHECKED);
	}

	public boolean getChecked(int column) {
		return CHECKED.equals(getText(column));
	}

	@Override
	protected void checkSubclass() {
		// a plain table item underneath, only extended
	}
}
