package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Stand-in for the Nebula GridColumn: a table column whose header click sends a selection event,
 * and which holds check boxes when made with SWT.CHECK.
 */
public class GridColumn extends TableColumn {

	private boolean check;

	public GridColumn(Grid parent, int style) {
		super(parent, style);
		check = (style & SWT.CHECK) != 0;
	}

	boolean isCheck() {
		return check;
	}

	@Override
	protected void checkSubclass() {
		// a plain table column underneath, only extended
	}
}
