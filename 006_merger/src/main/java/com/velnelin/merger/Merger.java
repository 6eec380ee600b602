/*
 * Runs the standalone application window: a menu and a toolbar that offer Merge and Split, and an
 * about panel with the name, icon, version and a web link. Merge opens MergeDialog, which combines
 * several XLIFF files into one, and Split reverses that. Split parses the merged file, groups its
 * file elements by their original attribute and restores each element's original from its
 * xmoriginal instruction. It then writes each group to its own XLIFF file, at the group key
 * resolved against the merged file's location, with a header chosen from the xmversion
 * instruction. All widgets share the static Display created in main.
 */
package com.velnelin.merger;

import com.velnelin.util.CommonFunctions;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.PI;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.xml.sax.SAXException;

public class Merger {

	private Shell shell;
	/**
	 * Static and set in main before the constructor runs, because the constructor and the event
	 * loop both use it.
	 */
	private static Display display;
	/**
	 * Inserted into the about panel's version label through MessageFormat.
	 */
	private static String VERSION = "1.0-0";

	public static void main(String[] args) {
		// The Display must exist before new Merger runs, because that constructor creates its
		// Shell and Images on it.
		display = new Display();
		Merger merger = new Merger();
		merger.show();
	}

	/**
	 * Runs the event loop until the main shell is disposed, after which main returns.
	 */
	private void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public Merger() {

		shell = new Shell(display, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("Merger.1")); //$NON-NLS-1$
		// The image paths are relative, so they resolve against the working directory, and the
		// program must be started where the images folder is.
		shell.setImage(new Image(display, "images/Icons/merge.png")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());

		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
		fileItem.setText(Messages.getString("Merger.3")); //$NON-NLS-1$
		Menu fileMenu = new Menu(fileItem);
		fileItem.setMenu(fileMenu);

		MenuItem merge = new MenuItem(fileMenu, SWT.PUSH);
		merge.setText(Messages.getString("Merger.4")); //$NON-NLS-1$
		merge.setImage(new Image(display, "images/Small/merge.png")); //$NON-NLS-1$
		merge.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				merge();
			}
		});

		MenuItem split = new MenuItem(fileMenu, SWT.PUSH);
		split.setText(Messages.getString("Merger.6")); //$NON-NLS-1$
		split.setImage(new Image(display, "images/Small/split.png")); //$NON-NLS-1$
		split.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				split();
			}
		});

		new MenuItem(fileMenu, SWT.SEPARATOR);

		MenuItem exit = new MenuItem(fileMenu, SWT.PUSH);
		// Picks the exit label and shortcut by platform: a backslash file separator gets Alt+F4, a
		// home folder under /Users gets Command+Q, and anything else gets Ctrl+Q.
		if (System.getProperty("file.separator").equals("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
			exit.setText(Messages.getString("Merger.10")); //$NON-NLS-1$
			exit.setAccelerator(SWT.ALT + SWT.F4);
		} else {
			if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
				exit.setText(Messages.getString("Merger.13")); //$NON-NLS-1$
				exit.setAccelerator(SWT.COMMAND + 'Q');
			} else {
				exit.setText(Messages.getString("Merger.14")); //$NON-NLS-1$
				exit.setAccelerator(SWT.CTRL + 'Q');
			}
		}
		exit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		ToolBar toolBar = new ToolBar(shell, SWT.NONE);
		ToolItem mergeItem = new ToolItem(toolBar, SWT.PUSH);
		mergeItem.setToolTipText(Messages.getString("Merger.15")); //$NON-NLS-1$
		mergeItem.setImage(new Image(display, "images/Normal/merge.png")); //$NON-NLS-1$
		mergeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				merge();
			}
		});
		ToolItem splitItem = new ToolItem(toolBar, SWT.PUSH);
		splitItem.setToolTipText(Messages.getString("Merger.17")); //$NON-NLS-1$
		splitItem.setImage(new Image(display, "images/Normal/split.png")); //$NON-NLS-1$
		splitItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				split();
			}
		});

		Color white = new Color(display, 255, 255, 255);
		Composite box = new Composite(shell, SWT.BORDER);
		box.setLayout(new GridLayout());
		box.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		box.setBackground(white);

		Label name = new Label(box, SWT.CENTER);
		name.setText(Messages.getString("Merger.19")); //$NON-NLS-1$
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		name.setBackground(white);

		Image image = new Image(display, "images/Icons/merge.png"); //$NON-NLS-1$
		Label label = new Label(box, SWT.CENTER);
		label.setImage(image);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setBackground(white);

		Label version = new Label(box, SWT.CENTER);
		// Formats the localized pattern with VERSION as its only argument.
		MessageFormat mf = new MessageFormat(Messages.getString("Merger.21")); //$NON-NLS-1$
		Object[] args = {VERSION};
		version.setText(mf.format(args));
		version.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		version.setBackground(white);

		Label copyright = new Label(box, SWT.CENTER);
		copyright.setText(Messages.getString("Merger.22")); //$NON-NLS-1$
		copyright.setBackground(white);
		copyright.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label web = new Label(box, SWT.CENTER);
		web.setText("http://www.xliff-tools.example"); //$NON-NLS-1$
		web.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		web.setBackground(white);
		web.setForeground(new Color(display, 0, 0, 255));

		web.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent event) {
				// do nothing
			}

			// Opens the address with the system's default handler as soon as the mouse button goes
			// down.
			public void mouseDown(MouseEvent event) {
				Program.launch("http://www.xliff-tools.example"); //$NON-NLS-1$
			}

			public void mouseUp(MouseEvent event) {
				// do nothing
			}

		});

		// An empty label that adds spacing below the about panel.
		Label empty = new Label(shell, SWT.CENTER);
		empty.setText(""); //$NON-NLS-1$

		shell.pack();
	}

	/**
	 * Blocks in the dialog's own event loop until the dialog closes.
	 */
	protected void merge() {
		MergeDialog dialog = new MergeDialog(shell);
		dialog.show();
	}

	/**
	 * Asks for one merged file, runs the static split on it and reports either success or the
	 * exception's message; a cancelled file dialog does nothing.
	 */
	protected void split() {
		FileDialog fs = new FileDialog(shell, SWT.OPEN);
		fs.setFilterNames(new String[] {
				Messages.getString("Merger.24"), Messages.getString("Merger.25") }); //$NON-NLS-1$
		fs.setFilterExtensions(new String[] { "*.xlf", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		String name = fs.open();
		if (name != null) {
			try {
				shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
				split(name);
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				// ok
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				box.setMessage(Messages.getString("Merger.28")); //$NON-NLS-1$
				box.open();
			} catch (Exception e) {
				e.printStackTrace();
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					box.setMessage(e.getMessage());
				} else {
					e.printStackTrace();
					box.setMessage(Messages.getString("Merger.29")); //$NON-NLS-1$
				}
				box.open();
				return;
			}
		}
	}

	/**
	 * The split stops with an IOException before any file is written if the root is not named
	 * xliff or if any file element lacks an xmoriginal or an xmversion instruction.
	 */
	private static void split(String name) throws SAXException, IOException {
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(name);
		Element root = doc.getRootElement();

		if (!root.getName().equals("xliff")) { //$NON-NLS-1$
			throw new IOException(Messages.getString("Merger.31")); //$NON-NLS-1$
		}
		// Maps each original attribute value, which is the relative path set by the merge, to its
		// file elements in document order; versionsTable maps the same key to a version.
		Hashtable<String, Vector<Element>> table = new Hashtable<String, Vector<Element>>();
		Hashtable<String, String> versionsTable = new Hashtable<String, String>();
		List<Element> files = root.getChildren("file"); //$NON-NLS-1$
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			Element file = it.next();
			List<PI> originals = file.getPI("xmoriginal"); //$NON-NLS-1$
			if (originals.size() == 0) {
				throw new IOException(Messages.getString("Merger.34")); //$NON-NLS-1$
			}
			List<PI> versions = file.getPI("xmversion"); //$NON-NLS-1$
			if (versions.size() == 0) {
				throw new IOException(Messages.getString("Merger.36")); //$NON-NLS-1$
			}
			String original = file.getAttributeValue("original"); //$NON-NLS-1$
			// Elements that share a key go into one output file; for example, two file elements
			// whose original is a/b.xlf are written together.
			if (!table.containsKey(original)) {
				table.put(original, new Vector<Element>());
			}
			// Uses only the first instruction of each kind and then strips both kinds from the
			// element.
			file.setAttribute("original", originals.get(0).getData()); //$NON-NLS-1$
			file.removePI("xmoriginal"); //$NON-NLS-1$
			file.removePI("xmversion"); //$NON-NLS-1$
			Vector<Element> fileElements = table.get(original);
			fileElements.add(file);
			table.put(original, fileElements);
			// When the elements in one group disagree, the version of the last element wins.
			versionsTable.put(original, versions.get(0).getData());
		}
		// Hashtable key order is unspecified, so the output files are written in no fixed order,
		// each key once.
		Enumeration<String> e = table.keys();
		while (e.hasMoreElements()) {
			String file = e.nextElement();
			saveXLIFF(name, table.get(file), file, versionsTable.get(file));
		}
	}

	/**
	 * Resolves the output path from the merged file's path and the group key, creates any missing
	 * parent folders, then overwrites the target.
	 */
	private static void saveXLIFF(String merged, Vector<Element> files,
			String original, String version)
			throws UnsupportedEncodingException, IOException {
		File out = new File(CommonFunctions.getAbsolutePath(merged, original));
		if (!out.getParentFile().exists()) {
			out.getParentFile().mkdirs();
		}
		FileOutputStream output = new FileOutputStream(out);
		writeString(output, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"); //$NON-NLS-1$
		// Versions 1.2 and 1.1 get their own namespace and schema location; any other value gets a
		// bare 1.0 root.
		if (version.equals("1.2")) { //$NON-NLS-1$
			writeString(
					output,
					"<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:oasis:names:tc:xliff:document:1.2 xliff-core-1.2-transitional.xsd\">\n"); //$NON-NLS-1$
		} else if (version.equals("1.1")) { //$NON-NLS-1$
			writeString(
					output,
					"<xliff version=\"1.1\" xmlns=\"urn:oasis:names:tc:xliff:document:1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:oasis:names:tc:xliff:document:1.1 xliff-core-1.1.xsd\">\n"); //$NON-NLS-1$
		} else {
			writeString(output, "<xliff version=\"1.0\">\n"); //$NON-NLS-1$
		}
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			writeString(output, it.next().toString());
			writeString(output, "\n"); //$NON-NLS-1$
		}
		writeString(output, "</xliff>");//$NON-NLS-1$
		output.close();
	}

	/**
	 * Encodes as UTF-8, matching the declaration written at the top of each split file.
	 */
	private static void writeString(FileOutputStream output, String string)
			throws UnsupportedEncodingException, IOException {
		output.write(string.getBytes("UTF-8")); //$NON-NLS-1$
	}
}
