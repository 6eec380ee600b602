/*
 * Keeps a list of external plugin definitions in an XML file and lets the program run those
 * plugins. A dialog shows the plugins in a table and lets the user add, edit or remove entries. It
 * parses the file into a Vector of string maps whose order matches the table rows. Each change
 * updates that Vector, rewrites the file through the kept Document, and then rebuilds the table.
 * The static helpers parse the file again on every call, find a plugin by its element text, and
 * branch on its output and input settings. Depending on those settings they write a segment file,
 * launch the plugin's command with a file argument, and can wait for it and read the result back
 * as XML.
 */
package com.velnelin.plugins;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class PluginsManagement extends Dialog {

	Shell shell;
	Display display;
	Table table;
	/**
	 * Parsed configuration kept from loadPlugins so that savePlugins can empty and refill the same
	 * root element instead of building a new document.
	 */
	Document document;
	
	/**
	 * One map per plugin element; entry i is shown as table row i, and the edit and remove
	 * handlers depend on that match.
	 */
	Vector <Hashtable <String, String> > pluginsList;
	String configFile;
	String shortcutConfig;

	/**
	 * Builds all widgets first, then loads the file, so a parse or read failure is thrown from the
	 * constructor before any column widths are set.
	 */
	public PluginsManagement(Shell parent, String configFile, String shortcutConfig) throws SAXException, IOException {
		super(parent, 0);
		this.configFile = configFile;
		this.shortcutConfig = shortcutConfig;
		
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("PluginsManagement.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		
		display = shell.getDisplay();
		
		table = new Table(shell, SWT.SINGLE|SWT.V_SCROLL|SWT.H_SCROLL|SWT.FULL_SELECTION|SWT.BORDER);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		// Asks the layout for room for about 15 rows before the vertical scroll bar is needed.
		tableData.heightHint = 15*table.getItemHeight();
		table.setLayoutData(tableData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumn name = new TableColumn(table, SWT.NONE);
		name.setText(Messages.getString("PluginsManagement.1")); //$NON-NLS-1$
		TableColumn command = new TableColumn(table, SWT.NONE);
		command.setText(Messages.getString("PluginsManagement.2")); //$NON-NLS-1$
		TableColumn output = new TableColumn(table, SWT.NONE);
		output.setText(Messages.getString("PluginsManagement.3")); //$NON-NLS-1$
		TableColumn input = new TableColumn(table, SWT.NONE);
		input.setText(Messages.getString("PluginsManagement.4")); //$NON-NLS-1$
		
		Composite bottom = new Composite(shell, SWT.BORDER);
		// Four equal-width columns, one for each button.
		bottom.setLayout(new GridLayout(4, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button addButton = new Button(bottom, SWT.PUSH);
		addButton.setText(Messages.getString("PluginsManagement.5")); //$NON-NLS-1$
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Passing null settings opens the configuration dialog for a new plugin rather
				// than for an existing one.
				PluginsConfiguration config = new PluginsConfiguration(shell, configFile, null);
				if(config.show() == SWT.OK) {
					try {
						Hashtable <String, String> plugin = config.getPluginSettings();
						pluginsList.add(plugin);
						// The order is list, then file, then table; if saving throws, the new
						// entry stays in the list but displayItems is not reached, so the table is
						// not redrawn.
						savePlugins();
						displayItems();
					} catch (Exception e1) {
						e1.printStackTrace();
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
						box.setMessage(e1.getMessage());
						box.open();
					}
				}
			}
		});
		
		Button editButton = new Button(bottom, SWT.PUSH);
		editButton.setText(Messages.getString("PluginsManagement.7")); //$NON-NLS-1$
		editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Does nothing when no row is selected; the table is SWT.SINGLE, so at most one
				// row can be selected.
				if(table.getSelectionCount() == 0) {
					return;
				}
				int row = table.getSelectionIndex();
				// The selection index is used directly as the list index, because displayItems
				// adds rows in list order.
				Hashtable <String, String> plugin = pluginsList.get(row);
				// The existing map is handed to the dialog to prefill it, and the result of
				// getPluginSettings then replaces that map at the same index.
				PluginsConfiguration config = new PluginsConfiguration(shell, configFile, plugin);
				if(config.show() == SWT.OK) {
					try {
						plugin = config.getPluginSettings();
						pluginsList.set(row, plugin);
						savePlugins();
						displayItems();
					} catch (Exception e1) {
						e1.printStackTrace();
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
						box.setMessage(e1.getMessage());
						box.open();
					}
				}
			}
		});
		
		Button removeButton = new Button(bottom, SWT.PUSH);
		removeButton.setText(Messages.getString("PluginsManagement.11")); //$NON-NLS-1$
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(table.getSelectionCount() == 0) {
					return;
				}
				// The entry is removed from the list before saving, so if saving fails the list no
				// longer has the plugin even though the file write did not complete.
				pluginsList.remove(table.getSelectionIndex());
				try {
					savePlugins();
					displayItems();
				} catch (Exception e1) {
					e1.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
					box.setMessage(e1.getMessage());
					box.open();
				}
			}
		});
		
		Button closeButton = new Button(bottom, SWT.PUSH);
		closeButton.setText(Messages.getString("PluginsManagement.12")); //$NON-NLS-1$
		closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
					box.setMessage(e1.getMessage());
					box.open();
				}
			}
		});
					
		// The list must exist before loadPlugins, because loadPlugins empties it with
		// removeAllElements; the button handlers only run later, once the dialog is shown.
		pluginsList = new Vector<Hashtable <String, String> >();
		loadPlugins();
		displayItems();
		
		shell.pack();

		// Measured after pack so the client area reflects the final table size.
		Rectangle area = table.getClientArea();
		int width = area.width;
		
		// When the path separator is not a backslash, the vertical scroll bar width is subtracted
		// so the four columns fit beside it; otherwise the full client width is used.
		if (!System.getProperty("file.separator").equals("\\")) {
			width = area.width;
			ScrollBar bar = table.getVerticalBar();
			if (bar != null) {
				width -= bar.getSize ().x;
			}
		}

		// Columns take 40/40/10/10 percent with integer division; for width 503 they get 201, 201,
		// 50 and 50, leaving 1 pixel unused.
		name.setWidth(width*40/100);
		command.setWidth(width*40/100);
		output.setWidth(width*10/100);
		input.setWidth(width*10/100);
	}

	/**
	 * Rereads the file and rebuilds the list in element order; the name comes from the element
	 * text, and the output and input attributes are stored under the OUTPUTTOPLUGIN and
	 * INPUTFROMPLUGIN keys.
	 */
	void loadPlugins() throws SAXException, IOException {
		document = null;
		pluginsList.removeAllElements();
		SAXBuilder builder = new SAXBuilder();
		document = builder.build(configFile);
		Element root = document.getRootElement();
		@SuppressWarnings("unchecked")
		List <Element> list = root.getChildren("plugin"); //$NON-NLS-1$
		Iterator <Element> i = list.iterator();
		while(i.hasNext()) {
			Element e = i.next();
			Hashtable<String, String> plugin = new Hashtable<String, String>();
			plugin.put("name",e.getText()); //$NON-NLS-1$
			plugin.put("command",e.getAttributeValue("command")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-ctrl", e.getAttributeValue("shortcut-ctrl")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-shift", e.getAttributeValue("shortcut-shift")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-alt", e.getAttributeValue("shortcut-alt")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-key", e.getAttributeValue("shortcut-key")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-cmd", e.getAttributeValue("shortcut-cmd")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put(PluginsConfiguration.OUTPUTTOPLUGIN, e.getAttributeValue("output")); //$NON-NLS-1$
			plugin.put("outputpath",e.getAttributeValue("outputpath")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put(PluginsConfiguration.INPUTFROMPLUGIN, e.getAttributeValue("input")); //$NON-NLS-1$
			
			pluginsList.add(plugin);
		}
	}

	/**
	 * Clears and refills the table from the list, showing name, command, output mode and input
	 * mode, so row indexes always match list indexes afterwards.
	 */
	void displayItems() {
		table.removeAll();
		Iterator <Hashtable <String, String> > i = pluginsList.iterator();
		while(i.hasNext()) {
			Hashtable <String,String> plugin = i.next();
			String [] strings = new String[4];
			strings[0] = plugin.get("name"); //$NON-NLS-1$
			strings[1] = plugin.get("command"); //$NON-NLS-1$
			strings[2] = plugin.get(PluginsConfiguration.OUTPUTTOPLUGIN);
			strings[3] = plugin.get(PluginsConfiguration.INPUTFROMPLUGIN);
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(strings);
		}
	}
	
	/**
	 * Requires loadPlugins to have run, because it reuses the kept document; it rebuilds one
	 * plugin element per list entry in list order and overwrites the whole file.
	 */
	void savePlugins() throws Exception {
		Element root = document.getRootElement();
		// Setting empty content drops every existing child of the root, including any non-plugin
		// content, before the list is written back.
		root.setContent(new ArrayList<>());
		for(int i = 0; i< pluginsList.size(); i++) {
			Hashtable <String, String> plugin = pluginsList.get(i);
			Element e = new Element("plugin");	 //$NON-NLS-1$
			String name = plugin.get("name"); //$NON-NLS-1$
			String key = plugin.get("shortcut-key"); //$NON-NLS-1$
			String alt = plugin.get("shortcut-alt"); //$NON-NLS-1$
			String shift = plugin.get("shortcut-shift"); //$NON-NLS-1$
			String cmd = plugin.get("shortcut-cmd"); //$NON-NLS-1$
			String ctrl = plugin.get("shortcut-ctrl"); //$NON-NLS-1$
			
			e.setAttribute("command",plugin.get("command")); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("shortcut-ctrl", ctrl); //$NON-NLS-1$
			e.setAttribute("shortcut-shift", shift); //$NON-NLS-1$
			e.setAttribute("shortcut-alt", alt); //$NON-NLS-1$
			e.setAttribute("shortcut-cmd", cmd); //$NON-NLS-1$
			e.setAttribute("shortcut-key", key); //$NON-NLS-1$
			e.setAttribute(PluginsConfiguration.OUTPUTTOPLUGIN,plugin.get("output")); //$NON-NLS-1$
			e.setAttribute("outputpath",plugin.get("outputpath")); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute(PluginsConfiguration.INPUTFROMPLUGIN,plugin.get("input")); //$NON-NLS-1$
			
			// The plugin name is stored as element text rather than as an attribute, matching how
			// the load methods read it with getText.
			e.setText(name);
			root.addContent(e);
		}
		XMLOutputter outputter = new XMLOutputter();
		FileOutputStream output = new FileOutputStream(configFile);
		outputter.output(document, output);
		output.close();		
	}

	/**
	 * Opens the dialog and runs the SWT event loop until the shell is disposed, so the call blocks
	 * until the close button or window close ends it; the thread sleeps whenever no events are
	 * pending.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) {
				display.sleep();
			}
		}
	}

	/**
	 * Parses the file the same way as the instance loader but returns a new Vector and touches no
	 * dialog state, so callers can list plugins without building any widgets.
	 */
	public static Vector<Hashtable<String, String>> loadPlugins (String configFile) throws SAXException, IOException {
		Vector<Hashtable<String, String>> result = new Vector<Hashtable<String, String>>(); 
		SAXBuilder builder = new SAXBuilder();
		Document document = builder.build(configFile);
		Element root = document.getRootElement();
		@SuppressWarnings("unchecked")
		List <Element> list = root.getChildren("plugin"); //$NON-NLS-1$
		Iterator <Element> i = list.iterator();
		while(i.hasNext()) {
			Element e = i.next();
			Hashtable<String, String> plugin = new Hashtable<String, String>();
			plugin.put("name",e.getText()); //$NON-NLS-1$
			plugin.put("command",e.getAttributeValue("command")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-ctrl", e.getAttributeValue("shortcut-ctrl")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-shift", e.getAttributeValue("shortcut-shift")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-alt", e.getAttributeValue("shortcut-alt")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-cmd", e.getAttributeValue("shortcut-cmd")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put("shortcut-key", e.getAttributeValue("shortcut-key")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put(PluginsConfiguration.OUTPUTTOPLUGIN, e.getAttributeValue("output")); //$NON-NLS-1$
			plugin.put("outputpath",e.getAttributeValue("outputpath")); //$NON-NLS-1$ //$NON-NLS-2$
			plugin.put(PluginsConfiguration.INPUTFROMPLUGIN, e.getAttributeValue("input")); //$NON-NLS-1$
			result.add(plugin);
		}
		return result;
	}
	
	/**
	 * Compares each element's text exactly with the plugin name and keeps scanning after a match,
	 * so if two elements share a name the later one wins; returns null when none match.
	 */
	public static Hashtable<String, String> getPluginSettings(String configFile, String plugin) throws Exception {
		Hashtable<String, String> result = null; 
		SAXBuilder builder = new SAXBuilder();
		Document document = builder.build(configFile);
		Element root = document.getRootElement();
		@SuppressWarnings("unchecked")
		List <Element> list = root.getChildren("plugin"); //$NON-NLS-1$
		Iterator <Element> i = list.iterator();
		while(i.hasNext()) {
			Element e = i.next();
			if(e.getText().equals(plugin)) {
				result = new Hashtable<String, String>();
				result.put("name",e.getText()); //$NON-NLS-1$
				result.put("command",e.getAttributeValue("command")); //$NON-NLS-1$ //$NON-NLS-2$
				result.put("shortcut-ctrl", e.getAttributeValue("shortcut-ctrl")); //$NON-NLS-1$ //$NON-NLS-2$
				result.put("shortcut-shift", e.getAttributeValue("shortcut-shift")); //$NON-NLS-1$ //$NON-NLS-2$
				result.put("shortcut-alt", e.getAttributeValue("shortcut-alt")); //$NON-NLS-1$ //$NON-NLS-2$
				result.put("shortcut-cmd", e.getAttributeValue("shortcut-cmd")); //$NON-NLS-1$ //$NON-NLS-2$
				result.put("shortcut-key", e.getAttributeValue("shortcut-key")); //$NON-NLS-1$ //$NON-NLS-2$
				result.put(PluginsConfiguration.OUTPUTTOPLUGIN, e.getAttributeValue("output")); //$NON-NLS-1$
				result.put("outputpath",e.getAttributeValue("outputpath")); //$NON-NLS-1$ //$NON-NLS-2$
				result.put(PluginsConfiguration.INPUTFROMPLUGIN, e.getAttributeValue("input")); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Writes the segment as the root of a new document at the plugin's outputpath. A plugin whose
	 * output mode is not SEGMENT only gets a console warning and nothing is written; an empty or
	 * missing path throws, and an unknown plugin throws the formatted not-found message.
	 */
	public static void sendSegment(String configFile, String plugin, Element seg) throws Exception {
		Hashtable<String, String> pluginSettings = getPluginSettings(configFile, plugin);
		if(pluginSettings != null) {
			if(!pluginSettings.get(PluginsConfiguration.OUTPUTTOPLUGIN).equals(PluginsConfiguration.SEGMENT)) {
				System.out.println("WARNING: Plugin has not been configured to output the segment."); //$NON-NLS-1$
				return;
			}
			String outputPath = pluginSettings.get("outputpath"); //$NON-NLS-1$
			if(outputPath != null && !outputPath.equals("")) { //$NON-NLS-1$
				// The new document's root takes the segment's element name, and the segment is
				// then copied into that root by clone.
				Document outDoc = new Document(null, seg.getName(), null, null);
				Element root = outDoc.getRootElement();
				root.clone(seg);
				XMLOutputter outputter = new XMLOutputter();
				outputter.preserveSpace(true);
				FileOutputStream output = new FileOutputStream(outputPath);
				outputter.output(outDoc, output);
				output.close();			
			} else {
				throw new Exception(Messages.getString("PluginsManagement.83")); //$NON-NLS-1$
			}		
		} else {
			MessageFormat mf = new MessageFormat(Messages.getString("PluginsManagement.98")); //$NON-NLS-1$
			Object [] args = {plugin};
			throw new Exception(mf.format(args));			
		}
	}
	
	/**
	 * Requires output mode DOCUMENT and an existing file, then starts the plugin command with the
	 * file name as its one argument. The array form keeps a file name with spaces as a single
	 * argument.
	 */
	public static void sendDocument(String configFile, String plugin, String filename) throws Exception {
		Hashtable<String, String> pluginSettings = getPluginSettings(configFile, plugin);
		if(pluginSettings != null) {
			if(!pluginSettings.get(PluginsConfiguration.OUTPUTTOPLUGIN).equals(PluginsConfiguration.DOCUMENT)) {
				throw new Exception(Messages.getString("PluginsManagement.99")); //$NON-NLS-1$
			}
			File f = new File(filename);
			if(!f.exists()) {
				MessageFormat mf = new MessageFormat(Messages.getString("PluginsManagement.100")); //$NON-NLS-1$
				Object [] args = {filename};
				throw new Exception(mf.format(args));			
			}
			String commandLine = pluginSettings.get("command"); //$NON-NLS-1$
			String [] cmdArray = {commandLine, filename};
			Process pluginProcess = Runtime.getRuntime().exec(cmdArray);
			// Waits for the plugin to exit only when its input mode is not NONE; otherwise the
			// process is left running and the method returns at once.
			if(!pluginSettings.get(PluginsConfiguration.INPUTFROMPLUGIN).equals(PluginsConfiguration.NONE)) {
				pluginProcess.waitFor();
			}
		} else {
			MessageFormat mf = new MessageFormat(Messages.getString("PluginsManagement.98")); //$NON-NLS-1$
			Object [] args = {plugin};
			throw new Exception(mf.format(args));			
		}
	}

	/**
	 * Dispatches on the output mode. NONE launches the command and returns null without waiting.
	 * SEGMENT runs the command on outputpath, waits for it to exit, and returns the parsed root of
	 * that file when the input mode is EXCHANGEFILE, or null otherwise.
	 */
	public static Element runPlugin(String configFile, String plugin) throws Exception {
		Hashtable<String, String> pluginSettings = getPluginSettings(configFile, plugin);
		if(pluginSettings != null) {
			String commandLine = pluginSettings.get("command"); //$NON-NLS-1$
			if(commandLine == null || commandLine.equals("")) { //$NON-NLS-1$
				throw new Exception(Messages.getString("PluginsManagement.91")); //$NON-NLS-1$
			}
			String output = pluginSettings.get(PluginsConfiguration.OUTPUTTOPLUGIN);
			String input = pluginSettings.get(PluginsConfiguration.INPUTFROMPLUGIN);
			
			if(output.equals(PluginsConfiguration.NONE)) {
				// Runtime.exec(String) splits the command line on whitespace, so a command path
				// containing spaces is broken into several tokens here.
				Runtime.getRuntime().exec(commandLine);
				return null;
			}
			if(output.equals(PluginsConfiguration.SEGMENT)) {
				String filename = pluginSettings.get("outputpath"); //$NON-NLS-1$
				if(filename == null || filename.equals("")) { //$NON-NLS-1$
					throw new Exception(Messages.getString("PluginsManagement.97")); //$NON-NLS-1$
				}
				
				String [] cmdArray = {commandLine, filename};
				Process pluginProcess = null;
				// A home directory under /Users together with a command ending in .app launches
				// the command alone, without the file argument; every other case passes the
				// exchange file name as the argument.
				if(System.getProperty("user.home").startsWith("/Users") && commandLine.endsWith(".app")) { //$NON-NLS-1$ //$NON-NLS-2$
					// the plugin is a Apple MacOS ".app" package
					pluginProcess = Runtime.getRuntime().exec(commandLine);
				} else {
					pluginProcess = Runtime.getRuntime().exec(cmdArray);
				}
				// Blocks the calling thread until the plugin process exits, so a plugin that never
				// exits blocks this call indefinitely.
				pluginProcess.waitFor();
				if(input.equals(PluginsConfiguration.EXCHANGEFILE)) {
					pluginProcess.waitFor();
					SAXBuilder builder = new SAXBuilder();
					// The same file passed to the plugin is read back as its result, so the plugin
					// must leave well-formed XML there.
					Document doc  = builder.build(filename);
					return doc.getRootElement();
				}
				return null;
			}		
		}
		// Reached both for an unknown plugin and for an output mode other than NONE or SEGMENT, so
		// both cases give the same not-found message.
		MessageFormat mf = new MessageFormat(Messages.getString("PluginsManagement.98")); //$NON-NLS-1$
		Object [] args = {plugin};
		throw new Exception(mf.format(args));			
	}
}
