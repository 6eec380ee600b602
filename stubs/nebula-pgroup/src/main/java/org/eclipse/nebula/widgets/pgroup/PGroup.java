package org.eclipse.nebula.widgets.pgroup;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Stand-in for the Nebula PGroup widget (not served by any registry): a group whose title bar
 * shows its text and, when clicked, expands or collapses it. Its children are laid out below the
 * title by the layout it is given, and are hidden while it is collapsed.
 */
public class PGroup extends Canvas {

	private static final int MARGIN = 3;

	private String text = ""; //$NON-NLS-1$
	private boolean expanded = true;
	private Vector<ExpandListener> listeners = new Vector<>();

	/**
	 * @param style the style of the group's look, which this stand-in does not vary
	 */
	public PGroup(Composite parent, int style) {
		super(parent, SWT.NONE);
		addListener(SWT.Paint, event -> paint(event.gc));
		addListener(SWT.MouseDown, event -> {
			if (event.y < titleHeight()) {
				toggle();
			}
		});
	}

	public void setText(String value) {
		text = value;
		redraw();
	}

	public String getText() {
		return text;
	}

	public boolean getExpanded() {
		return expanded;
	}

	/**
	 * Expands or collapses the group without telling the listeners.
	 */
	public void setExpanded(boolean value) {
		expanded = value;
		for (Control child : getChildren()) {
			child.setVisible(expanded);
		}
		redraw();
		getParent().layout(true, true);
	}

	public void addExpandListener(ExpandListener listener) {
		listeners.add(listener);
	}

	/**
	 * A click on the title: the group changes state, then its listeners are told.
	 */
	private void toggle() {
		setExpanded(!expanded);
		Event event = new Event();
		event.widget = this;
		ExpandEvent expand = new ExpandEvent(event);
		for (ExpandListener listener : listeners) {
			if (expanded) {
				listener.itemExpanded(expand);
			} else {
				listener.itemCollapsed(expand);
			}
		}
	}

	private int titleHeight() {
		GC gc = new GC(this);
		int height = gc.getFontMetrics().getHeight() + 2 * MARGIN;
		gc.dispose();
		return height;
	}

	/**
	 * The area below the title, where the layout puts the children.
	 */
	@Override
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		int title = titleHeight();
		return new Rectangle(area.x, area.y + title, area.width, Math.max(0, area.height - title));
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int title = titleHeight();
		GC gc = new GC(this);
		int width = gc.textExtent(text).x + title + 2 * MARGIN;
		gc.dispose();
		if (!expanded) {
			return new Point(wHint == SWT.DEFAULT ? width : wHint, title);
		}
		Point size = super.computeSize(wHint, hHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, hHint - title), changed);
		return new Point(Math.max(size.x, wHint == SWT.DEFAULT ? width : wHint), size.y + title);
	}

	/**
	 * Draws the title bar: a triangle that points down when expanded, right when collapsed, then
	 * the text.
	 */
	private void paint(GC gc) {
		int title = titleHeight();
		Rectangle area = super.getClientArea();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.fillRectangle(0, 0, area.width, title);
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		int size = title / 3;
		int x = MARGIN + size / 2;
		int y = title / 2;
		gc.fillPolygon(expanded ? new int[] { x, y - size / 2, x + size, y - size / 2, x + size / 2, y + size / 2 }
				: new int[] { x, y - size / 2, x + size / 2 + 1, y, x, y + size / 2 + 1 });
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		gc.drawText(text, title, MARGIN, true);
	}
}
