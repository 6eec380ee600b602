/*
 * Manages the list of web search sites kept in searchSites.xml in the preferences directory, shown
 * in a two-column table of description and URL. The constructor builds the table and buttons and
 * loads the file into the doc and root fields, which Add, Edit and Remove then change in place.
 * After each change the whole document is written back to the file and reloaded, so the table
 * always shows the file as saved, sorted by description. The window's location and size are
 * restored from the "webSites" preferences when it is built and saved again when it closes.
 * Callers construct the dialog and then call show, which blocks until the window is disposed.
 */
package com.velnelin.term;

import com.velnelin.util.Preferences;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ConfigSearchesDialog extends Dialog{
	
	private Shell shell;
	private Display display;
	private Table table;
	private TableColumn desc;
	private TableColumn url;
	/**
	 * Parsed contents of searchSites.xml; each child of root is an entry holding url and
	 * description children and a separator attribute.
	 */
	private Document doc;
	private Element root;
	
	public ConfigSearchesDialog(Shell parent, final String preferences){
		super(parent,SWT.NONE);
		
		shell = new Shell(parent,SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL );
		shell.setText(Messages.getString("ConfigSearchesDialog.0"));
		
		shell.setLayout(new GridLayout());
		
		display = shell.getDisplay();
		table = new Table(shell, SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.READ_ONLY | SWT.FULL_SELECTION );
		GridData tableData = new GridData(GridData.FILL_BOTH);
        // Asks for about ten rows of height before the shell is packed.
        tableData.heightHint = table.getItemHeight() * 10;
		table.setLayoutData(tableData);
		table.setLinesVisible (true);
		table.setHeaderVisible (true);
		desc = new TableColumn (table, SWT.NONE);
		desc.setText(Messages.getString("ConfigSearchesDialog.1"));

		url = new TableColumn (table, SWT.NONE);
		url.setText(Messages.getString("ConfigSearchesDialog.2"));
		
		// Loading before the buttons exist fills doc and root, which every button handler relies
		// on.
		loadSites();    	
		
		// Keeps the description column at 30% of the table's client width and gives the rest to
		// the URL column; for a width of 333, description gets 333*30/100 = 99 and URL gets 234.
		shell.addListener (SWT.Resize,  new Listener () {
			public void handleEvent (Event event) {
		    	Rectangle size = table.getClientArea();
				desc.setWidth(size.width*30/100);
				url.setWidth(size.width - desc.getWidth());
			}
		});
				
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(4,true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button add = new Button(bottom, SWT.PUSH);
		add.setText(Messages.getString("ConfigSearchesDialog.3"));
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				addEntry();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button edit = new Button(bottom, SWT.PUSH);
		edit.setText(Messages.getString("ConfigSearchesDialog.4"));
		edit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		edit.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				editEntry();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		Button remove = new Button(bottom, SWT.PUSH);
		remove.setText(Messages.getString("ConfigSearchesDialog.5"));
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				removeEntry();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		Button close = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		close.setText(Messages.getString("ConfigSearchesDialog.6"));
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		// Packing comes before the saved geometry is applied, so a stored size replaces the packed
		// one.
		shell.pack();
		
		
		
		// Location and size are applied only when both values of a pair are present. A value that
		// does not parse as a number is dropped silently, keeping the packed size and the default
		// position.
		try {
			Preferences prefs = Preferences.getInstance(preferences);
			String x = prefs.get("webSites", "x", "");
			String y = prefs.get("webSites", "y", "");
			if(!x.equals("") && !y.equals("")){
				shell.setLocation(Integer.parseInt(x), Integer.parseInt(y));
			}		
			String width = prefs.get("webSites", "width", "");
			String height = prefs.get("webSites", "height", "");
			if(!width.equals("") && !height.equals("")){
				shell.setSize(Integer.parseInt(width), Integer.parseInt(height));
			}			
		} catch (Exception ex) {
		}
		
		// Geometry is saved on every close, including the Close button, which calls shell.close
		// and so raises this event.
		shell.addListener(SWT.Close, new Listener(){
			public void handleEvent(Event event) {
				try{
					Preferences prefs = Preferences.getInstance(preferences);
					Point loc = shell.getLocation();
					prefs.save("webSites", "x", ""+loc.x);
					prefs.save("webSites", "y", ""+loc.y);
					Point size = shell.getSize();
					prefs.save("webSites", "width", ""+size.x);
					prefs.save("webSites", "height", ""+size.y);		
				} catch(Exception e){
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(Messages.getString("ConfigSearchesDialog.35"));
					box.open();
				}
			}}
		);
	}

	/**
	 * Opens the entry dialog and, unless it was cancelled, appends a new entry to root, with
	 * newline text nodes between its children. Writes the whole document, then reloads. When the
	 * write fails, the error is shown and the method returns without reloading, while the new
	 * element stays in the in-memory document.
	 */
	protected void addEntry() {
		WebSearchEntryDialog dialog = new WebSearchEntryDialog(shell);
		dialog.show();
		if(!dialog.wasCancelled()){
			String description = dialog.getDescription();
			String ur = dialog.getUrl();
			String separator = dialog.getSeparator();
	 		Element entry = new Element("entry");
	 		entry.setAttribute("separator", separator);
			entry.addContent("\n");
			Element u = new Element("url");
			u.addContent(ur);
			entry.addContent(u);
			entry.addContent("\n");
			Element d = new Element("description");
			d.addContent(description);
			entry.addContent(d);
			entry.addContent("\n");
			root.addContent(entry);
			try{
				FileOutputStream out = new FileOutputStream(new File(Preferences.getPreferencesDir(), "searchSites.xml"));
				XMLOutputter outputter = new XMLOutputter();
				outputter.output(doc, out);
				out.close();
		 	} catch (Exception e) {
		 		e.printStackTrace();
		 		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		 		box.setMessage(Messages.getString("ConfigSearchesDialog.44"));
		 		box.open();
		 		return;
		 	} 
			loadSites();
		}
	}

	/**
	 * Entries are found by their description text, which is all the table row keeps, so with
	 * duplicate descriptions the first matching child is the one edited.
	 */
	protected void editEntry() {
		if(table.getSelectionCount()==0){
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("ConfigSearchesDialog.45"));
			box.open();
			return;
		}
		String description = table.getSelection()[0].getText(0);
		List<Element> sitesList = root.getChildren();
		Iterator<Element> it = sitesList.iterator();
		Element e = null;
		while(it.hasNext()){
			e = it.next();
			if(description.equals(e.getChild("description").getText())){ //$NON-NLS-1$
				break;
			}
		}
		if(e==null){
			return;
		}
		
		WebSearchEntryDialog dialog = new WebSearchEntryDialog(shell);
		dialog.setDescription(description);
		dialog.setUrl(e.getChild("url").getText()); //$NON-NLS-1$
		// The "+" passed here is used when the entry has no separator attribute.
		dialog.setSeparator(e.getAttributeValue("separator", "+")); //$NON-NLS-1$
		dialog.show();
		// The found element is changed in place, then the full document is written and the table
		// reloaded so the sort order follows the new description.
		if(!dialog.wasCancelled()){
			e.getChild("description").setText(dialog.getDescription()); //$NON-NLS-1$
			e.getChild("url").setText(dialog.getUrl()); //$NON-NLS-1$
			e.setAttribute("separator", dialog.getSeparator()); //$NON-NLS-1$
			try{
				FileOutputStream out = new FileOutputStream(new File(Preferences.getPreferencesDir(), "searchSites.xml")); //$NON-NLS-1$
				XMLOutputter outputter = new XMLOutputter();
				outputter.output(doc, out);
				out.close();
		 	} catch (Exception ex) {
		 		ex.printStackTrace();
		 		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		 		box.setMessage(Messages.getString("ConfigSearchesDialog.53")); //$NON-NLS-1$
		 		box.open();
		 		return;
		 	}
			loadSites();
		}
	}

	/**
	 * Removal needs a selected row and a Yes answer; any other answer leaves the list unchanged.
	 */
	protected void removeEntry() {
		if(table.getSelectionCount()==0){
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("ConfigSearchesDialog.54")); //$NON-NLS-1$
			box.open();
			return;
		}
		MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		box.setMessage(Messages.getString("ConfigSearchesDialog.55")); //$NON-NLS-1$
		int result = box.open();
		if(result != SWT.YES){
			return;
		}
		String description = table.getSelection()[0].getText(0);
		List<Element> sitesList = root.getChildren();
		Iterator<Element> it = sitesList.iterator();
		// Only the first child with the selected description is removed; the loop breaks right
		// after, before the iterator is used again.
		while(it.hasNext()){
			Element e = it.next();
			if(description.equals(e.getChild("description").getText())){ //$NON-NLS-1$
				root.removeChild(e);
				break;
			}
		}
		try{
			FileOutputStream out = new FileOutputStream(new File(Preferences.getPreferencesDir(), "searchSites.xml")); //$NON-NLS-1$
			XMLOutputter outputter = new XMLOutputter();
			outputter.output(doc, out);
			out.close();
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 		box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
	 		box.setMessage(Messages.getString("ConfigSearchesDialog.58")); //$NON-NLS-1$
	 		box.open();
	 		return;
	 	}
		loadSites();
	}

	/**
	 * Rebuilds the table from the file on disk and replaces doc and root each time, so edits made
	 * in memory but not written are dropped. Any failure, including a malformed file, is reported
	 * in a message box and leaves the table empty.
	 */
	private void loadSites() {
		try{
			table.removeAll();
			SAXBuilder builder = new SAXBuilder();	    	
			File sites = new File(Preferences.getPreferencesDir(), "searchSites.xml"); //$NON-NLS-1$
			// Before the first site is added there is no file: start an empty list.
			doc = sites.exists() ? builder.build(sites) : new Document(null, "searchSites", null, null); //$NON-NLS-1$
			root = doc.getRootElement();
			List<Element> sitesList = root.getChildren(); 
			// The sort ignores case, so "apple" comes before "Banana"; rows are added in this
			// order.
			Collections.sort(sitesList, new Comparator<Element>(){
				public int compare(Element o1, Element o2) {
					String s1 = o1.getChild("description").getText(); //$NON-NLS-1$
					String s2 = o2.getChild("description").getText(); //$NON-NLS-1$
                                
					return s1.compareToIgnoreCase(s2);
				}
			});        
			Iterator<Element> it = sitesList.iterator();
			while(it.hasNext()){
				Element e = it.next();
				TableItem item = new TableItem (table, SWT.NONE);
				item.setText(new String[] {e.getChild("description").getText(), e.getChild("url").getText()}); //$NON-NLS-1$ //$NON-NLS-2$
			}        
		} catch (Exception e){
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("ConfigSearchesDialog.64")); //$NON-NLS-1$
			box.open();		
		}
	}
	
	/**
	 * Column widths are set once the shell is open and its client area has its real size; the
	 * resize listener keeps them in proportion afterwards. The loop blocks the caller until the
	 * window is disposed.
	 */
	public void show(){
		shell.open();
    	Rectangle size = table.getClientArea();
		desc.setWidth(size.width*30/100);
		url.setWidth(size.width - desc.getWidth());
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}				
	}
		
}
