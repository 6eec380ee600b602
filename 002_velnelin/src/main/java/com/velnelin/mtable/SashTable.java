/*
 * Shows a grid of editable text cells as a horizontal SashForm of per-column panels inside a
 * scrolled pane, creating StyledText widgets only for the rows that fit the viewport. Each panel
 * stacks a spacer, a header label and one cell per visible row. layout() sizes the spacers to the
 * scroll offset, picks the first visible row from the stored row heights and fills reused cell
 * widgets from the items. Row heights are measured on a hidden StyledText at the current column
 * widths, and their sum sizes the canvas so the scrollbars behave as if every row existed. Focus
 * and key listeners on each cell track the selection and write edits back to the items, while
 * find, replace and display move the selection and scroll to a match.
 */
package com.velnelin.mtable;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Panel index 0 in holders, headers, fillers, widths and each line of boxes is the row-number
 * column, so those lists run one longer than columns; a cell's Point data is (data row, panel
 * index).
 */
public class SashTable extends ScrolledComposite {

	/**
	 * Off-screen shell whose wrapping StyledText measures how tall a cell's text becomes at a
	 * given width; see calcHeight.
	 */
	private Shell hidden;
	private StyledText hiddenText;
	/**
	 * Font given to every cell and to the measuring text; the header labels keep their own.
	 */
	private Font font;
	/**
	 * Content of the scrolled pane; its children are the per-column panels, laid out left to right
	 * with draggable sashes.
	 */
	private SashForm canvas;
	
	private KeyListener keyListener;
	/**
	 * Current cell as (data row, panel index); it is (-1,-1) until a cell gains focus or a search
	 * hit is shown, and a y of 0 means the row-number column.
	 */
	private Point selected;
	
	/**
	 * Row contents, one item per row, indexed by data row.
	 */
	private Vector<MItem> data;
	private Vector<MColumn> columns;
	/**
	 * Spacer at the top of each panel whose height hint follows the vertical scroll offset,
	 * pushing the header and cells into view.
	 */
	private Vector<StyledText> fillers;
	/**
	 * Cell widgets for the rows on screen only: entry n is the nth visible line, not data row n,
	 * and each array holds one box per panel.
	 */
	private Vector<StyledText []> boxes;
	private Vector<Label> headers;
	/**
	 * Pixel height of each data row, parallel to data; summed to place rows and to size the
	 * canvas.
	 */
	private Vector<Integer> heights;
	
	private Color white;
	private Color lightBlue;
	private Color grey;
	
	private FocusListener focusListener;
	
	/**
	 * Set when an edit or replacement alters a cell's text; read through hasChanges and never
	 * reset to false in this class.
	 */
	protected boolean changed;
	/**
	 * Total content height, header height plus the row heights; the canvas is sized to it so the
	 * scrollbar range covers every row.
	 */
	protected int height;

	/**
	 * False while bulk loading, which makes layout and adjustWidth return at once and makes
	 * setWidths use saved column widths.
	 */
	private boolean render;
	/**
	 * One panel per column, the row-number panel first; each panel holds its filler, header and
	 * cell widgets.
	 */
	private Vector<Composite> holders;

	/**
	 * Pixel width of each panel, used as wrap widths when measuring rows and compared across
	 * layouts to detect sash drags.
	 */
	private int [] widths;

	/**
	 * Width requested for the canvas: the sum of column widths plus one sash width between
	 * neighbours.
	 */
	private int canvasWidth;

	/**
	 * Cell widget that last gained focus outside the row-number column, or the one display chose;
	 * replace edits its text.
	 */
	protected StyledText selectedBox;

	/**
	 * Sets up the scrolled pane, the measuring shell, colors and the shared listeners, then builds
	 * the row-number panel by adding a "#" column of width 30 and taking it back out of columns,
	 * so it keeps its panel, header and filler but has no data column.
	 */
	public SashTable(Composite parent, int style) {
		super(parent, style);
		// Expansion is off so the pane keeps the canvas at the size layout() gives it and scrolls
		// over it.
		setExpandHorizontal(false);
		setExpandVertical(false);
		setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// for font computation only
		hidden = new Shell(parent.getDisplay());
		hiddenText = new StyledText(hidden, SWT.WRAP);
		font = hiddenText.getFont();
		
		canvas = new SashForm(this, SWT.BORDER);
		canvas.setOrientation(SWT.HORIZONTAL);
		canvas.setSashWidth(1);
		setContent(canvas);

		// No cell selected yet, so find and findNext start at row 0.
		selected = new Point(-1,-1);
		
		holders = new Vector<Composite>();
		data = new Vector<MItem>();
		columns = new Vector<MColumn>();
		fillers = new Vector<StyledText>();
		boxes = new Vector<StyledText []>();
		headers = new Vector<Label>();
		heights = new Vector<Integer>();
		
		// White marks plain cells, light blue the focused cell, grey the headers and the
		// row-number column.
		white = new Color(this.getDisplay(),255,255,255);
		lightBlue = new Color(this.getDisplay(),239,239,255);
		grey = new Color(this.getDisplay(),206,206,206);
		
		// Shared by every cell: records the focused cell's position from its Point data and
		// highlights it, except in the row-number column where y is 0.
		focusListener = new FocusListener(){
			public void focusGained(FocusEvent event) {
				selected = (Point)event.widget.getData();
				if ( selected.y > 0 ) {
					((StyledText)event.widget).setBackground(lightBlue);
					selectedBox = (StyledText)event.widget;
				}
			}
			// Tests selected rather than the event widget's own position, so the reset depends on
			// what selected holds when focus leaves.
			public void focusLost(FocusEvent event) {
				if ( selected.y > 0 ) {
					((StyledText)event.widget).setBackground(white);
				}
			}
		};
		
		// Writes typed text back to the item on key release when it differs, then remeasures that
		// row and the total height.
		keyListener = new KeyListener() {
			public void keyReleased(KeyEvent event) {
				int key = event.keyCode | event.stateMask;
				Point p = (Point)event.widget.getData();
				// Row-number cells hold no data; the index p.y-1 used below would be -1 for them.
				if ( p.y == 0 ) {
					return;
				}
				if ( columns.get(p.y-1).isReadOnly() ) {
					return;
				}
				String text = ((StyledText)event.widget).getText();
				
				// Unchanged text, e.g. after an arrow key or a modifier, leaves the row and the
				// changed flag alone.
				if ( text.equals( ((MItem)data.get(p.x)).getText()[p.y-1] ) ) {
					return;
				}
				
				data.get(p.x).setText(p.y-1, text);
				
				// calcHeight already adds 2 and another 2 is added here, the same padding addItem
				// and setText use.
				int updated = calcHeight(p.x);
				heights.set(p.x,new Integer(updated+2));
				changed = true;
				// Total rebuilt from scratch: header height plus every row height.
				height = headers.get(0).getSize().y;
				for ( int k=0 ; k<heights.size() ; k++) {
					height = height + heights.get(k);
				}
			}
			public void keyPressed(KeyEvent event) {
			}
		};		
		
		ScrollBar vertical = getVerticalBar();
		// Scrolling changes which rows are visible, so cells are refilled on each scroll and on
		// each resize.
		vertical.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				SashTable.this.layout();
			}}	
		);

		this.addListener(SWT.Resize, new Listener(){
			public void handleEvent(Event arg0) {
				SashTable.this.layout();
			}
		});
		
		MColumn col = new MColumn("#",30);
		addColumn(col);
		columns.remove(col);
	}

	/**
	 * Returns the pixel height a row needs: the tallest of its cells when each text wraps at its
	 * panel width widths[i+1], plus 2; cells measuring 17 and 34 give 36. widths needs an entry
	 * per panel, so setWidths must have run since the last panel change.
	 */
	private int calcHeight(int row) {
		int max = 0;
			String [] text = data.get(row).getText();
			for ( int i=0 ; i<columns.size() ; i++ ) {
				hiddenText.setText(text[i]);
				Point p = hiddenText.computeSize(widths[i+1], -1);
				if ( p.y > max ) {
					max = p.y;
				}
			}
		return max+2;
	}

	/**
	 * Appends a column: every item gets an extra cell, a new panel with filler and header joins
	 * the sash form, widths are recomputed, and the visible cell widgets are disposed so the next
	 * layout rebuilds rows with one box per panel.
	 */
	public void addColumn(MColumn column) {
		columns.add(column);
		for ( int i=0 ; i<data.size() ; i++ ){
			MItem item = (MItem)data.get(i);
			item.addColumn();
		}
		
		Composite holder = new Composite(canvas,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		layout.horizontalSpacing = 0;
		holder.setLayout(layout);
		holder.setLayoutData(new GridData(GridData.FILL_BOTH));
		holders.add(holder);

		// Example: two columns of 100 with sash width 1 give 201.
		canvasWidth = 0;
		for ( int i=0; i<columns.size() ; i++ ) {
			canvasWidth = canvasWidth + columns.get(i).getWidth();
		}
		canvasWidth = canvasWidth + (columns.size()-1) * canvas.getSashWidth();
		setWidths();
		
		StyledText filler = new StyledText(holder,SWT.WRAP);
		filler.setBackground(canvas.getBackground());
		filler.setText("");
		filler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fillers.add(filler);
		
		Label header = new Label(holder,SWT.CENTER | SWT.BORDER);
		header.setText(column.getText());
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setBackground(grey);
		// Sortable headers only print the click; no rows are reordered here.
		if ( column.isSortable() ) {
			header.addMouseListener( new MouseListener() {
				public void mouseUp(MouseEvent e) {
				}
				public void mouseDown(MouseEvent e) {
					// sort on column
					System.out.println("sort on "+((Label)e.widget).getText());
				}
				public void mouseDoubleClick(MouseEvent e) {
				}
			});
		}
		headers.add(header);

		// Existing lines have one box too few for the new panel count, so they are dropped and
		// layout() recreates them.
		Iterator<StyledText []> boxIterator = boxes.iterator();
		while ( boxIterator.hasNext() ) {
			StyledText [] line = boxIterator.next();
			for ( int i=0 ; i<line.length ; i++ ) {
				line[i].dispose();
			}
		}
		boxes.removeAllElements();
		
		layout();

		// The header height is 0 until the label has been laid out at a real size.
		this.height = headers.get(0).getSize().y;
		for ( int i=0 ; i<heights.size() ; i++) {
			height = height + heights.get(i);
		}
	}

	/**
	 * Appends a row and adds its measured height to the total; nothing is redrawn until layout()
	 * runs, and the height uses the current widths, so columns should be added first.
	 */
	public void addItem(MItem item){
		data.add(item);
		int h = calcHeight(data.size() - 1) + 2;
		heights.add(h);
		height = height+h;
	}
	
	/**
	 * Called from layout() when a panel width changed: remeasures every row at the new widths,
	 * rebuilds the total and stores the widths back into the columns, so a later bulk load keeps
	 * what the user dragged.
	 */
	public void adjustWidth() {
		if ( ! render ) {
			return;
		}
		for ( int i=0 ; i<heights.size() ; i++ ) {
			heights.set(i,new Integer(calcHeight(i)+2));
		}
		
		this.height = headers.get(0).getSize().y;
		// Before the header label has a size, its height is estimated from the font's point height
		// plus 4, or 19 if that is also 0.
		if ( height == 0){
			height = (int)(headers.get(0).getFont().getFontData()[0].height + 4.0f);
			if ( height == 0 ){
				height = 19;
			}
		}
		for ( int i=0 ; i<heights.size() ; i++) {
			// Each row contributes its stored height plus 2 to this total.
			height = height + heights.get(i) + 2 ;
		}
		
		// widths[0] belongs to the row-number panel, so column i takes widths[i+1].
		for ( int i=0 ; i< columns.size(); i++) {
			columns.get(i).setWidth(widths[i+1]);
		}
	}

	/**
	 * bulkLoad(true) before adding many items skips the width and layout work; bulkLoad(false)
	 * only clears the flag, so a later layout() call draws the rows.
	 */
	public void bulkLoad(boolean value) {
		render = ! value;
	}

	public int getItemsCount() {
		return data.size();
	}

	public String [] getText(int row) {
		return data.get(row).getText();
	}

	public boolean hasChanges() {
		return changed;
	}
	
	/**
	 * Replaces a whole row, remeasures it and recomputes the total height; the visible cells
	 * change only on the next layout().
	 */
	public void setText(int row, String [] text){
		data.get(row).setText(text);
		heights.set(row, new Integer(calcHeight(row)+2));
		height = headers.get(0).getSize().y;
		for ( int i=0 ; i<heights.size() ; i++) {
			height = height + heights.get(i);
		}
	}

	public Font getFont() {
		return font;
	}

	/**
	 * Changes the cell font: the measuring text takes it so heights match, the visible cell
	 * widgets made with the old font are dropped, every row is remeasured and layout() rebuilds
	 * the visible rows.
	 */
	public void setFont(Font aFont) {
		this.font = aFont;
		hiddenText.setFont(font);
		
		Iterator<StyledText []> boxIterator = boxes.iterator();
		while ( boxIterator.hasNext() ) {
			StyledText [] line = boxIterator.next();
			for ( int i=0 ; i<line.length ; i++ ) {
				line[i].dispose();
			}
		}
		boxes.removeAllElements();
		
		for ( int i=0 ; i<heights.size() ; i++ ) {
			heights.set(i,new Integer( calcHeight(i)+2));
		}
		height = headers.get(0).getSize().y;
		for ( int i=0 ; i<heights.size() ; i++ ) {
			height = height + heights.get(i);
		}
		this.layout();
	}

	/**
	 * Reports the client area minus any visible scrollbar, so layout() stops filling rows at the
	 * part of the viewport that is really shown.
	 */
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		 
		if (getVerticalBar() != null && getVerticalBar().isVisible()) {
			 // Take out the value the vertical scrollbar
			 // contributes to the client width
			 area.width -= getVerticalBar().getSize().x;
		}
		
		if (getHorizontalBar() != null && getHorizontalBar().isVisible()) {
			area.height -= getHorizontalBar().getSize().y;
		}

		return area;
	}

	/**
	 * Returns at once during bulk load, with no columns, or before the pane has a size. Otherwise
	 * it refreshes panel widths, finds the first visible row from the scroll offset, fills or
	 * creates one line of cells per visible row, disposes lines no longer needed and resizes the
	 * canvas to the full content height.
	 */
	public void layout() {
		if ( ! render ) {
			return;
		}
		
		if ( columns.size() == 0 ) {
			return;
		}

		Point size = this.getSize();
		if ( size.x == 0 && size.y == 0 ) {
			return;
		}
		
		// A changed entry means a sash was dragged or the pane resized, so rows are remeasured at
		// the new wrap widths.
		int [] old = widths;
		setWidths();
		for ( int i=0 ; i<old.length ; i++ ) {
			if ( old[i] != widths[i] ) {
				adjustWidth();
			}
		}
		
		Point origin = this.getOrigin();
		Rectangle area = this.getClientArea();
		// This area excludes the automatic scrollbars
		int before = 0;
		int startRow = 0;
		// Picks the first row whose bottom edge reaches the scroll offset. Example: heights 20,
		// 30, 25 and origin.y 40: row 0 ends at 20, row 1 ends at 50, which is at least 40, so
		// startRow is 1; if no row reaches it, startRow stays 0.
		for ( int i=0 ; i<data.size() ; i++) {
			if ( before + heights.get(i) >= origin.y ) {
				startRow = i;
				break;
			}
			before = before + heights.get(i);
		}
		
		// Each spacer is as tall as the scroll offset, so the header and the cells below it sit at
		// the top of the viewport while the canvas keeps its full height.
		for ( int i=0 ; i< fillers.size() ; i++ ) {
			GridData layoutData = (GridData)fillers.get(i).getLayoutData();
			layoutData.heightHint = origin.y;
			fillers.get(i).setLayoutData(layoutData);
			fillers.get(i).layout();
		}
		
		int currLine = 0;
		// Counts from the header height so the loop can stop once the viewport is full.
		int currHeight = headers.get(0).getSize().y;
		for (int row = startRow ; row < data.size() ; row++ ){
			int h = heights.get(row);

			StyledText [] line = null;
			// Reuses a line of widgets when one exists; a new line gets one box per panel,
			// appended at the end of each panel so panel order matches the order of boxes.
			if ( boxes.size() <= currLine ) {
				line = new StyledText[columns.size()+1];
				StyledText ntext = new StyledText(holders.get(0),SWT.WRAP);
				ntext.addFocusListener(focusListener);
				ntext.addKeyListener(keyListener);
				ntext.setFont(font);
				ntext.setAlignment(SWT.CENTER);
				GridData nlayoutData = new GridData(GridData.FILL_HORIZONTAL);
				ntext.setLayoutData(nlayoutData);
				line[0] = ntext;

				for (int col = 0 ; col < columns.size() ; col++ ) {
					StyledText text = null;
					// Bidi columns get right-to-left boxes.
					if ( columns.get(col).isBidi() ) {
						text = new StyledText(holders.get(col+1),SWT.WRAP | SWT.RIGHT_TO_LEFT);
					} else {
						text = new StyledText(holders.get(col+1),SWT.WRAP );
					}
					text.addFocusListener(focusListener);
					text.addKeyListener(keyListener);
					text.setFont(font);
					GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
					text.setLayoutData(layoutData);
					
					line[col+1] = text;
				}

				boxes.add(line);
			}else{
				line = boxes.get(currLine);
			}
			
			// Every box is refreshed, since a reused line may have shown another row before.
			for (int col = 0 ; col < columns.size()+1 ; col++ ) {
				if ( col == 0 ) {
					line[col].setBackground(grey);
					line[col].setText((row+1) + "");
					line[col].setEditable(false);
				} else {
					// The highlight follows the selected Point, not the widget, so it stays with
					// its row while scrolling.
					if (selected.x == row && selected.y == col ){
						line[col].setBackground(lightBlue);
					} else {
						line[col].setBackground(white);
					}					
					String s = data.get(row).getText(col-1);
					// A null cell is not written, so the box keeps the text it already had.
					if ( s != null ) {
						line[col].setText(s);
					}
					line[col].setEditable( ! columns.get(col-1).isReadOnly());
				}
				GridData layoutData = (GridData)line[col].getLayoutData();
				layoutData.heightHint = h;
				line[col].setLayoutData(layoutData);
				// This Point (row, panel) is how the listeners and display map a widget back to
				// its data.
				Point p = new Point(row,col);
				line[col].setData(p);
			}
			
			currLine++;
			
			currHeight += h;
			// Stops after the first row that crosses the bottom of the client area, so one partly
			// visible row is still built.
			if ( currHeight > area.height ) {
				break;
			}
		}
		
		// Lines beyond those used now, e.g. after scrolling near the end or after rows grew
		// taller, are disposed.
		while ( currLine < boxes.size() ) {
			StyledText [] line = boxes.get(currLine);
			
			for ( int h=0 ; h<line.length ; h++ ) {
				line[h].dispose();
			}
			
			boxes.remove(currLine);
		}
		
		for ( int i=0 ; i<holders.size() ; i++ ) {
			holders.get(i).layout();
		}
		canvas.layout();
		// The canvas gets the full content height, not only the visible rows, which gives the
		// scrollbar its range.
		canvas.setSize(canvas.computeSize(this.canvasWidth, height));
	}
	
	/**
	 * Recomputes widths, one per panel. When rendering, sash weights are scaled to the space left
	 * after sashes: canvasWidth 230, two columns, sash 1 and weights 30, 100, 100 leave 228 and
	 * give 29, 99, 99 by integer division. During bulk load it uses 30 for the row-number panel
	 * and each column's saved width, and pushes those back as weights.
	 */
	private void setWidths(){
		widths = new int[ holders.size() ];
		if ( render ) {
			// weights are a proxy for current width
			int [] weights = canvas.getWeights();
			int totWeight = 0;
			for ( int i=0 ; i<weights.length ; i++ ) {
				totWeight = totWeight + weights[i];
			}
			int width = canvasWidth - (columns.size()*canvas.getSashWidth());
			for ( int i=0 ; i<widths.length ; i++ ) {
				widths[i] = (width*weights[i])/totWeight;
			}
			return;
		}
		// widths are the last saved width of columns
		widths[0] = 30;
		for (int i=1 ; i<widths.length ; i++) {
			widths[i] = columns.get(i-1).getWidth();
		}
		canvas.setWeights(widths);
	}

	/**
	 * Drops all rows and columns and replaces the sash form with an empty one whose sash width is
	 * 2, then rebuilds the row-number panel as the constructor does.
	 */
	public void removeAllColumns() {
		holders = new Vector<Composite>();
		data = new Vector<MItem>();
		columns = new Vector<MColumn>();
		fillers = new Vector<StyledText>();
		boxes = new Vector<StyledText []>();
		headers = new Vector<Label>();
		heights = new Vector<Integer>();

		canvas.dispose();
		canvas = new SashForm(this, SWT.BORDER);
		canvas.setOrientation(SWT.HORIZONTAL);
		canvas.setSashWidth(2);

		setContent(canvas);
		
		MColumn col = new MColumn("#",30);
		addColumn(col);
		columns.remove(col);
	}
	
	/**
	 * Frees the measuring shell with its text and the canvas before the pane itself.
	 */
	public void dispose() {
		this.hiddenText.dispose();
		this.hidden.dispose();
		this.canvas.dispose();
		super.dispose();
	}

	/**
	 * Removes the selected data row and its height from the total and relayouts; does nothing
	 * while no cell is selected.
	 */
	public void deleteRow() {
		if ( selected.x != -1 ){
			data.remove(selected.x);
			height = height -heights.get(selected.x);
			heights.remove(selected.x);
			layout();
		}
	}

	/**
	 * Returns null when nothing is selected or a row-number cell is selected.
	 */
	public MColumn getSelectedColumn() {
		if ( selected.y <= 0 ) {
			return null;
		}
		return (MColumn)columns.get(selected.y-1);
	}

	/**
	 * Inserts a column at data index pos and rebuilds every panel: items get a cell at pos, all
	 * panels, headers and fillers are disposed and recreated in column order, weights are reset
	 * from saved widths and layout() rebuilds the rows.
	 */
	public void addColumn(int pos, MColumn column) {
		columns.add(pos, column);
		for ( int i=0 ; i<data.size() ; i++ ){
			MItem item = (MItem)data.get(i);
			item.addColumn(pos);
		}

		/******************** RESET **********************/
		for ( int i=0 ; i<holders.size() ; i++ ) {
			(holders.get(i)).dispose();
		}
		holders.removeAllElements();
		for ( int i=0 ; i<headers.size() ; i++ ) {
			headers.get(i).dispose();
		}
		headers.removeAllElements();
		for ( int i=0 ; i<fillers.size() ; i++) {
			fillers.get(i).dispose();
		}
		fillers.removeAllElements();

		// THE ROW NUMBER COLUMN
		Composite holder = new Composite(canvas,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		layout.horizontalSpacing = 0;
		holder.setLayout(layout);
		holder.setLayoutData(new GridData(GridData.FILL_BOTH));
		holders.add(holder);
		
		StyledText filler = new StyledText(holder,SWT.WRAP);
		filler.setBackground(canvas.getBackground());
		filler.setText("");
		filler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fillers.add(filler);
		
		Label header = new Label(holder,SWT.CENTER | SWT.BORDER);
		header.setText("#");
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setBackground(grey);
		headers.add(header);

		// OTHER COLUMNS
		for ( int i=0 ; i<columns.size() ; i++ ) {
			Composite holder1 = new Composite(canvas,SWT.NONE);
			GridLayout layout1 = new GridLayout();
			layout1.marginWidth = 0;
			layout1.marginHeight = 0;
			layout1.verticalSpacing = 1;
			layout1.horizontalSpacing = 0;
			holder1.setLayout(layout1);
			holder1.setLayoutData(new GridData(GridData.FILL_BOTH));
			holders.add(holder1);
			
			StyledText filler1 = new StyledText(holder1,SWT.WRAP);
			filler1.setBackground(canvas.getBackground());
			filler1.setText("");
			filler1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fillers.add(filler1);
			
			Label header1 = new Label(holder1,SWT.CENTER | SWT.BORDER);
			header1.setText(columns.get(i).getText());
			header1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			header1.setBackground(grey);
			if ( columns.get(i).isSortable() ) {
				header1.addMouseListener( new MouseListener() {
					public void mouseUp(MouseEvent e) {
					}
					public void mouseDown(MouseEvent e) {
						// sort on column
						System.out.println("sort on "+((Label)e.widget).getText());
					}
					public void mouseDoubleClick(MouseEvent e) {
					}
				});
			}
			headers.add(header1);
		}

		canvasWidth = 0;
		for ( int i=0; i<columns.size() ; i++ ) {
			canvasWidth = canvasWidth + columns.get(i).getWidth();
		}
		canvasWidth = canvasWidth + (columns.size()-1) * canvas.getSashWidth();
		setWidths();

		Iterator<StyledText []> boxIterator = boxes.iterator();
		while ( boxIterator.hasNext() ) {
			StyledText [] line = boxIterator.next();
			for ( int i=0 ; i<line.length ; i++ ) {
				line[i].dispose();
			}
		}
		boxes.removeAllElements();

		// Replaces the proportional widths from setWidths with each column's saved width, so the
		// rebuilt panels start at stored widths.
		widths = new int [holders.size()];
		widths[0] = 30;
		for (int i=1 ; i<widths.length ; i++) {
			widths[i] = columns.get(i-1).getWidth();
		}
		canvas.setWeights(widths);

		/**************** RECOMPUTE LAYOUT ********************/
		layout();

		// Rebuilt from the new header height, which layout() has just given the label.
		this.height = headers.get(0).getSize().y;
		for ( int i=0 ; i<heights.size() ; i++) {
			height = height + heights.get(i);
		}
	}

	/**
	 * Removes a column found by identity (==) rather than equals, drops that cell from every item,
	 * then rebuilds the panels the same way as addColumn(int, MColumn).
	 */
	public void removeColumn(MColumn col) {
		int index = -1;
		for ( int i=0 ; i<columns.size() ; i++ ) {
			if ( columns.get(i) == col ) {
				index = i;
				break;
			}
		}
		columns.remove(index);
				
		for ( int i=0 ; i<data.size() ; i++ ){
			MItem item = (MItem)data.get(i);
			item.removeColumn(index);
		}

		/******************** RESET **********************/
		for ( int i=0 ; i<holders.size() ; i++ ) {
			(holders.get(i)).dispose();
		}
		holders.removeAllElements();
		for ( int i=0 ; i<headers.size() ; i++ ) {
			headers.get(i).dispose();
		}
		headers.removeAllElements();
		for ( int i=0 ; i<fillers.size() ; i++) {
			fillers.get(i).dispose();
		}
		fillers.removeAllElements();

		// THE ROW NUMBER COLUMN
		Composite holder = new Composite(canvas,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		layout.horizontalSpacing = 0;
		holder.setLayout(layout);
		holder.setLayoutData(new GridData(GridData.FILL_BOTH));
		holders.add(holder);
		
		StyledText filler = new StyledText(holder,SWT.WRAP);
		filler.setBackground(canvas.getBackground());
		filler.setText("");
		filler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fillers.add(filler);
		
		Label header = new Label(holder,SWT.CENTER | SWT.BORDER);
		header.setText("#");
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setBackground(grey);
		headers.add(header);

		// OTHER COLUMNS
		for ( int i=0 ; i<columns.size() ; i++ ) {
			Composite holder1 = new Composite(canvas,SWT.NONE);
			GridLayout layout1 = new GridLayout();
			layout1.marginWidth = 0;
			layout1.marginHeight = 0;
			layout1.verticalSpacing = 1;
			layout1.horizontalSpacing = 0;
			holder1.setLayout(layout1);
			holder1.setLayoutData(new GridData(GridData.FILL_BOTH));
			holders.add(holder1);
			
			StyledText filler1 = new StyledText(holder1,SWT.WRAP);
			filler1.setBackground(canvas.getBackground());
			filler1.setText("");
			filler1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fillers.add(filler1);
			
			Label header1 = new Label(holder1,SWT.CENTER | SWT.BORDER);
			header1.setText(columns.get(i).getText());
			header1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			header1.setBackground(grey);
			if ( columns.get(i).isSortable() ) {
				header1.addMouseListener( new MouseListener() {
					public void mouseUp(MouseEvent e) {
					}
					public void mouseDown(MouseEvent e) {
						// sort on column
						System.out.println("sort on "+((Label)e.widget).getText());
					}
					public void mouseDoubleClick(MouseEvent e) {
					}
				});
			}
			headers.add(header1);
		}

		canvasWidth = 0;
		for ( int i=0; i<columns.size() ; i++ ) {
			canvasWidth = canvasWidth + columns.get(i).getWidth();
		}
		canvasWidth = canvasWidth + (columns.size()-1) * canvas.getSashWidth();
		setWidths();

		Iterator<StyledText []> boxIterator = boxes.iterator();
		while ( boxIterator.hasNext() ) {
			StyledText [] line = boxIterator.next();
			for ( int i=0 ; i<line.length ; i++ ) {
				line[i].dispose();
			}
		}
		boxes.removeAllElements();

		widths = new int [holders.size()];
		widths[0] = 30;
		for (int i=1 ; i<widths.length ; i++) {
			widths[i] = columns.get(i-1).getWidth();
		}
		canvas.setWeights(widths);

		/**************** RECOMPUTE LAYOUT ********************/
		layout();

		this.height = headers.get(0).getSize().y;
		for ( int i=0 ; i<heights.size() ; i++) {
			height = height + heights.get(i);
		}
	}

	/**
	 * Returns the array itself, so changes to it affect the next width comparison in layout().
	 */
	public int [] getWidths() {
		return widths;
	}
	
	/**
	 * Stores the caller's array as is; the next layout() compares against it and then recomputes
	 * widths from the sash weights.
	 */
	public void setWidths(int [] values) {
		widths = values;
	}

	public MColumn getColumn(int i) {
		return columns.get(i);
	}

	/**
	 * Finds the first match scanning rows from the selected one and data columns from index
	 * selected.y. Since panel y is data column y-1, a selection at (3, 2) starts the search at
	 * data column 2, the cell right of the selection; later rows start at column 0. With regexp
	 * set, sensitive is not used.
	 */
	public boolean find(String searchText, boolean sensitive, boolean regexp) {
		// first row to search in
		int row = selected.x != -1 ? selected.x : 0;
		// first column to search in
		int skip = selected.y != -1 ? selected.y : 0;
		
		Pattern pattern = null;
		if ( regexp ) {
			pattern = Pattern.compile(searchText);
		}
		
		for ( ; row<data.size() ; row++ ) {
			MItem item = data.get(row);
			String [] strings = item.getText();
			for ( int column = 0+skip ; column< strings.length ; column++ ) {
				String cell = strings[column];
				if ( pattern != null ) {
					Matcher matcher = pattern.matcher(cell);
					if ( matcher.find() ) {
						display(row, column+1, matcher.start(), matcher.end()-matcher.start());
						return true;
					}
				} else {
					if ( sensitive ) {
						int index = cell.indexOf(searchText);
						if ( index != -1 ) {
							display(row, column+1, index, searchText.length());
							return true;
						}
					} else {
						String string = cell.toLowerCase();
						int index = string.indexOf(searchText.toLowerCase());
						if ( index != -1 ) {
							display(row, column+1, index, searchText.length());
							return true;
						}
					}
				}
			}
			// Only the starting row skips columns.
			skip=0;
		}
		return false;
	}

	/**
	 * Like find, but starts at the column right after the selection, or wraps to the next row at
	 * the last column. The column count is taken from the first item.
	 */
	public boolean findNext(String searchText, boolean sensitive, boolean regexp) {
		// first row to search in
		int row = selected.x != -1 ? selected.x : 0;
		// first column to search in
		int skip = selected.y != -1 ? selected.y - 1 : 0;
		
		// Moves one data column right of the selection, or to column 0 of the next row from the
		// last column. Example: three columns and selection (4, 3): skip is 2, 2+1 is not below 3,
		// so the search starts at row 5, column 0.
		if ( selected.x != -1 ){
			if ( skip+1 <data.get(0).getText().length ){
				skip = skip+1;
			} else {
				row = row+1;
				skip = 0;
			}
		}
		
		Pattern pattern = null;
		if ( regexp ) {
			pattern = Pattern.compile(searchText);
		}
		
		for ( ; row<data.size() ; row++ ) {
			MItem item = data.get(row);
			String [] strings = item.getText();
			for ( int column = 0+skip ; column< strings.length ; column++ ) {
				String cell = strings[column];
				if ( pattern != null ) {
					Matcher matcher = pattern.matcher(cell);
					if ( matcher.find() ) {
						display(row, column+1, matcher.start(), matcher.end()-matcher.start());
						return true;
					}
				} else {
					if ( sensitive ) {
						int index = cell.indexOf(searchText);
						if ( index != -1 ) {
							display(row, column+1, index, searchText.length());
							return true;
						}
					} else {
						String string = cell.toLowerCase();
						int index = string.indexOf(searchText.toLowerCase());
						if ( index != -1 ) {
							display(row, column+1, index, searchText.length());
							return true;
						}
					}
				}
			}
			skip=0;
		}
		return false;
	}
	
	/**
	 * Replaces every occurrence in the selected box's text, not only the highlighted match, and
	 * stores the result in the selected data cell.
	 */
	public void replace(String searchText, String replaceText, boolean sensitive, boolean regexp) {
		if ( selectedBox != null ) {
			String text = selectedBox.getText();
			if ( regexp ) {
				Pattern pattern = Pattern.compile(searchText);
				Matcher matcher = pattern.matcher(text);
				if ( matcher.find() ){
					// String.replaceAll treats replaceText as a regex replacement, so $ refers to
					// groups and a backslash escapes.
					text = text.replaceAll(searchText, replaceText);
				}
			}else{
				if ( sensitive ) {
					if ( text.indexOf(searchText) != -1) {
						text = replaceAll(text,searchText,replaceText, true);
					}
				} else {
					String searched = text.toLowerCase();
					if ( searched.indexOf(searchText.toLowerCase() ) != -1){
						text = replaceAll(text,searchText,replaceText, false);
					}
				}
			}
			// Writes the row back through setText, which recomputes the row height and the total
			// height.
			if ( ! text.equals(data.get(selected.x).getText()[selected.y-1]) ) {
				changed = true;
			}
			data.get(selected.x).getText()[selected.y-1] = text;
			setText(selected.x, data.get(selected.x).getText());
			layout();
		}
	}
	
	/**
	 * Replaces matches in every cell of every row and returns how many cells matched, not how many
	 * occurrences: a cell "aXa" searched for "a" counts once.
	 */
	public int replaceAll(String searchText, String replaceText, boolean sensitive, boolean regexp) {
		int count = 0;
		Pattern pattern = null;
		if ( regexp ) {
			pattern = Pattern.compile(searchText);
		}
		for (int row=0 ; row<data.size() ; row++){
			MItem item = (MItem)(data.get(row));
			String [] cells = item.getText();
			for ( int col=0 ; col<cells.length ; col++ ) {
				if ( pattern != null ) {
					Matcher matcher = pattern.matcher(cells[col]);
					if ( matcher.find() ) {
						cells[col] = cells[col].replaceAll(searchText, replaceText);
						count++;
					}
				} else {
					if ( sensitive ) {
						if ( cells[col].indexOf(searchText) != -1 ) {
							cells[col] = replaceAll(cells[col],searchText,replaceText, true);
							count++;
						}
					} else {
						String searched = cells[col].toLowerCase();
						if ( searched.indexOf(searchText.toLowerCase() ) != -1 ){
							cells[col] = replaceAll(cells[col],searchText,replaceText, false);
							count++;
						}
					}
				}
			}
		}
		// All heights and the total are recomputed only if something matched, then the visible
		// cells are refilled.
		if ( count > 0 ) {
			changed = true;
			for ( int i=0 ; i<heights.size() ; i++ ) {
				heights.set(i,new Integer(calcHeight(i)+2));
			}
			height = headers.get(0).getSize().y;
			for ( int i=0 ; i<heights.size() ; i++ ) {
				height = height + heights.get(i);
			}
			layout();
		}
		return count;
	}

	/**
	 * Literal replacement: finds each match left to right, appends the text before it and
	 * replaceText, and continues after the match, so inserted text is never searched again.
	 * Case-insensitive matches are found in a lowercased copy while kept text comes from the
	 * original. Example: "Ab ab" with "ab" to "x": match at 0 gives "x" and rest " ab", match at 1
	 * gives "x x".
	 */
	private static String replaceAll(String string, String searchText, String replaceText, boolean sensitive) {
		// an empty search text would never advance through the string
		if ( searchText.isEmpty() ) {
			return string;
		}
		String result = "";
		int start = -1;
		if ( sensitive ) {
			start = string.indexOf(searchText);
		} else {
			start = string.toLowerCase().indexOf(searchText.toLowerCase() );
		}
		while (start != -1 ) {
			result = result + string.substring(0,start) + replaceText;
			string = string.substring(start+searchText.length());
			if ( sensitive ) {
				start = string.indexOf(searchText);
			} else {
				start = string.toLowerCase().indexOf(searchText.toLowerCase() );
			}
		}
		result = result + string;
		return result;
	}
	
	/**
	 * Selects characters start to start+length in the cell (row, panel col) and focuses it. A cell
	 * on screen is used directly; otherwise the view scrolls that row to the top, at the sum of
	 * earlier row heights (heights 20 and 30 put row 2 at 50), and layout() builds it.
	 */
	private void display(int row, int col, int start, int length) {
		if ( selectedBox != null && ! selectedBox.isDisposed() ) {
			// Clears the old selection first so only the new match shows selected.
			selectedBox.setSelection(0,0);
		}
		selected = new Point(row,col);
		// Point.equals compares x and y, so this finds the box whose data is the wanted position.
		for ( int i=0 ; i<boxes.size() ; i++ ) {
			StyledText [] line = boxes.get(i);
			for ( int j=0 ; j<line.length ; j++ ) {
				if ( line[j].getData().equals(selected) ) {
					line[j].setSelection(start,start+length);
					selectedBox = line[j];
					selectedBox.setFocus();
					return;
				}
			}
		}
		int offset = 0;
		for ( int i=0 ; i<row ; i++ ) {
			offset = offset + heights.get(i);
		}
		Point origin = this.getOrigin();
		origin.y = offset;
		this.setOrigin(origin);
		this.layout();
		for ( int i=0 ; i<boxes.size() ; i++ ) {
			StyledText [] line = boxes.get(i);
			for ( int j=0 ; j<line.length ; j++ ) {
				if ( line[j].getData().equals(selected) ) {
					line[j].setSelection(start,start+length);
					selectedBox = line[j];
					selectedBox.setFocus();
					return;
				}
			}
		}
	}

	/**
	 * Counts data columns only, without the row-number column.
	 */
	public int getColumnCount() {
		return columns.size();
	}
}
