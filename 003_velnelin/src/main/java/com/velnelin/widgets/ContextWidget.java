/*
 * Shows a scrollable stack of read-only, wrapping text rows whose backgrounds alternate between
 * two colors read from preferences, with fixed fallbacks. setContextSize rebuilds the rows and
 * applies the stored font and key listener; setText and setHeights then fill and size them. In
 * bottom-aligned mode a filler row above the rows takes up spare height so they sit at the bottom,
 * and scrollDown moves the view to the end. setBidi and setFont store state that later row builds
 * pick up.
 */
package com.velnelin.widgets;

import com.velnelin.configuration.ColorOptions;
import com.velnelin.util.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ContextWidget {

	public static final int ALIGN_BOTTOM = 0;
	public static final int ALIGN_TOP = 1;

	private Composite holder;
	private StyledText[] styled;
	private Color contextBG;
	private Color contextBG2;
	private ScrolledComposite scrolled;
	private boolean isBidi;
	private Font font;
	private KeyListener listener;
	private int style;
	private StyledText filler;

	public ContextWidget(Composite parent, int aStyle) {
		// Any style other than ALIGN_TOP falls back to bottom alignment.
		if (aStyle == ALIGN_TOP) {
			style = ALIGN_TOP;
		} else {
			style = ALIGN_BOTTOM;
		}
		scrolled = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));
		holder = new Composite(scrolled, SWT.NONE);
		GridLayout holderLayout = new GridLayout();
		holderLayout.verticalSpacing = 1;
		holderLayout.marginHeight = 0;
		holderLayout.marginWidth = 0;
		holder.setLayout(holderLayout);
		// With verticalSpacing 1, this background shows through the gaps as one-pixel separator
		// lines between rows.
		holder.setBackground(new Color(parent.getDisplay(), 47, 139, 203));
		holder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		scrolled.setContent(holder);

		if (style == ALIGN_BOTTOM) {
			// pushes the context rows to the bottom of the scrolled area
			filler = new StyledText(holder, SWT.READ_ONLY);
			filler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			filler.setBackground(parent.getBackground());
		}
		// If the preferences cannot be read, the same default colors are used.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			contextBG = new Color(parent.getDisplay(),
					ColorOptions.string2rgb(prefs.get("defaultColors", "contextBG", "F8,F8,F8")));
			contextBG2 = new Color(parent.getDisplay(),
					ColorOptions.string2rgb(prefs.get("defaultColors", "contextBG2", "E8,E8,E8")));
		} catch (Exception e) {
			contextBG = new Color(parent.getDisplay(), ColorOptions.string2rgb("F8,F8,F8"));
			contextBG2 = new Color(parent.getDisplay(), ColorOptions.string2rgb("E8,E8,E8"));
		}
		// Keeps the holder as wide as the visible area so wrapped rows fit, while leaving its
		// height as setHeights set it.
		scrolled.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				scrolled.layout();
				holder.setSize(scrolled.getClientArea().width, holder.getSize().y);
			}
		});
	}

	/**
	 * Disposes any earlier rows before building new ones, so repeated calls do not pile up
	 * widgets. Even indexes get contextBG and odd ones contextBG2, so size 3 gives light, darker,
	 * light.
	 */
	public void setContextSize(int size) {
		if (styled != null) {
			for (int i = 0; i < styled.length; i++) {
				styled[i].dispose();
			}
			styled = null;
		}
		styled = new StyledText[size];
		for (int i = 0; i < size; i++) {
			if (isBidi) {
				styled[i] = new StyledText(holder, SWT.RIGHT_TO_LEFT | SWT.WRAP | SWT.READ_ONLY);
			} else {
				styled[i] = new StyledText(holder, SWT.WRAP | SWT.READ_ONLY);
			}
			styled[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			if (i % 2 == 0) {
				styled[i].setBackground(contextBG);
			} else {
				styled[i].setBackground(contextBG2);
			}
			if (font != null) {
				styled[i].setFont(font);
			}
			if (listener != null) {
				styled[i].addKeyListener(listener);
			}
		}
		holder.layout();
	}

	/**
	 * strings must not be longer than the row count from setContextSize, or indexing styled fails.
	 */
	public void setText(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			styled[i].setText(strings[i]);
		}
	}

	public Rectangle getClientArea() {
		return holder.getClientArea();
	}

	/**
	 * Example: heights {20,30} with a 100-pixel scrolled area gives a filler of 100-50-4=46, a
	 * height of 96, then 97 after the one gap.
	 */
	public void setHeights(int[] heights) {
		int height = 0;
		for (int i = 0; i < heights.length; i++) {
			GridData data = (GridData) styled[i].getLayoutData();
			data.heightHint = heights[i];
			height += heights[i];
		}
		if (style == ALIGN_BOTTOM) {
			if (height < scrolled.getSize().y) {
				// filler exists only in bottom-aligned mode, which is the only case that reaches
				// this branch.
				GridData data = (GridData) filler.getLayoutData();
				data.heightHint = scrolled.getSize().y - height - 4;
				height += data.heightHint;
			} else {
				GridData data = (GridData) filler.getLayoutData();
				data.heightHint = 0;
			}
		}
		// Adds one pixel per gap between rows, matching the layout's verticalSpacing.
		height += heights.length > 1 ? (heights.length - 1) * 1 : 0;
		holder.setSize(scrolled.getClientArea().width, height);
		holder.layout();
		scrolled.layout();
	}

	public void scrollDown() {
		Point holderSize = holder.getSize();
		Point scrolledSize = scrolled.getSize();
		// Scrolls so the holder's bottom edge is visible, using the same 4-pixel offset that
		// setHeights subtracts.
		scrolled.setOrigin(0, holderSize.y - scrolledSize.y + 4);
	}

	/**
	 * Children are disposed before their holder and the scrolled container.
	 */
	public void dispose() {
		if (filler != null) {
			filler.dispose();
		}
		if (styled != null) {
			for (int i = 0; i < styled.length; i++) {
				styled[i].dispose();
			}
		}
		holder.dispose();
		scrolled.dispose();
	}

	/**
	 * Read only when setContextSize builds rows, so existing rows keep their direction.
	 */
	public void setBidi(boolean value) {
		isBidi = value;
	}

	/**
	 * Stored for rows built later and applied at once to any existing rows.
	 */
	public void setFont(Font font) {
		this.font = font;
		if (styled != null) {
			for (int i = 0; i < styled.length; i++) {
				styled[i].setFont(font);
			}
			return;
		}
	}

}
