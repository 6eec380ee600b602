package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Stand-in for the Nebula Grid widget (not served by any registry): an SWT table whose columns
 * made with SWT.CHECK hold a check box in each row, toggled by a click on the cell.
 */
public class Grid extends Table {

	public Grid(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.MouseDown, event -> {
			Point point = new Point(event.x, event.y);
			TableItem item = getItem(point);
			for (int i = 0; item != null && i < getColumnCount(); i++) {
				if (((GridColumn) getColumn(i)).isCheck() && item.getBounds(i).contains(point)) {
					GridItem gridItem = (GridItem) item;
					// Sends no selection event; Nebula Grid sends one for check clicks.
					gridItem.setChecked(i, !gridItem.getChecked(i));
				}
			}
		});
	}

	@Override
	public GridItem[] getItems() {
		TableItem[] items = super.getItems();
		GridItem[] result = new GridItem[items.length];
		System.arraycopy(items, 0, result, 0, items.length);
		return result;
	}

	@Override
	public GridItem getItem(int index) {
		return (GridItem) super.getItem(index);
	}

	@Override
	protected void checkSubclass() {
		// a plain table underneath, only extended
	}
}
