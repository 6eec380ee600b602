/*
 * Builds a resizable dialog where the user lists XLIFF files, picks an output path and merges the
 * files into one XLIFF 1.2 document. The Add and Remove buttons edit the table, whose rows hold
 * absolute input paths, and Browse fills the output text field. The Merge button checks both
 * inputs and then calls mergeFiles, which reads the table rows and the output field, parses each
 * input and streams its file elements into the output. Each file element is tagged with processing
 * instructions that carry its old original attribute and its source version, so the split in
 * Merger can rebuild the sources. Call show after construction to open the shell and run its event
 * loop.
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Builds its own Shell as a child of the parent passed in, rather than being opened through
 * Dialog, so callers use show to display it.
 */
public class MergeDialog extends Dialog {

	private Shell shell;
	private Display display;
	/**
	 * One row per input file; each row's text is an absolute path that mergeFiles parses, in table
	 * order.
	 */
	private Table table;
	private TableColumn column;
	/**
	 * Output path; mergeFiles writes to it and also uses it as the base for each file element's
	 * new relative original attribute.
	 */
	private Text mergedText;

	public MergeDialog(Shell parent) {
		super(parent, SWT.NONE);

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(Messages.getString("MergeDialog.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());

		display = shell.getDisplay();

		Group filesGroup = new Group(shell, SWT.NONE);
		filesGroup.setText(Messages.getString("MergeDialog.1")); //$NON-NLS-1$
		filesGroup.setLayout(new GridLayout());
		filesGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		table = new Table(filesGroup,
				SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		// Sizes the table for about fifteen rows and 300 pixels wide until the user resizes it.
		tableData.heightHint = table.getItemHeight() * 15;
		tableData.widthHint = 300;
		table.setLayoutData(tableData);
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("MergeDialog.2")); //$NON-NLS-1$

		Composite buttons = new Composite(filesGroup, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText(Messages.getString("MergeDialog.3")); //$NON-NLS-1$
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				FileDialog fs = new FileDialog(shell, SWT.MULTI | SWT.OPEN);
				fs.setFilterNames(new String[] {
						Messages.getString("MergeDialog.4"), Messages.getString("MergeDialog.5") }); //$NON-NLS-1$
				fs.setFilterExtensions(new String[] { "*.xlf", "*.*" }); //$NON-NLS-1$
				if (fs.open() != null) {
					// getFileNames returns bare names, so each one is joined to the folder from
					// getFilterPath to form a full path; nothing checks for duplicates, so a file
					// added twice has its file elements merged twice.
					String folder = fs.getFilterPath();
					String[] names = fs.getFileNames();
					for (int i = 0; i < names.length; i++) {
						File f = new File(new File(folder), names[i]);
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(f.getAbsolutePath());
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText(Messages.getString("MergeDialog.8")); //$NON-NLS-1$
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				if (table.getSelectionCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING
							| SWT.OK);
					box.setMessage(Messages.getString("MergeDialog.9")); //$NON-NLS-1$
					box.open();
					return;
				}
				// Removes every selected row in one call, using the index array from the current
				// selection.
				table.remove(table.getSelectionIndices());
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing

			}
		});

		Composite middle = new Composite(shell, SWT.NONE);
		middle.setLayout(new GridLayout(3, false));
		middle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label mergedLabel = new Label(middle, SWT.NONE);
		mergedLabel.setText(Messages.getString("MergeDialog.10")); //$NON-NLS-1$
		mergedText = new Text(middle, SWT.BORDER);
		mergedText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browseMerged = new Button(middle, SWT.PUSH);
		browseMerged.setText(Messages.getString("MergeDialog.11")); //$NON-NLS-1$
		browseMerged.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				FileDialog fs = new FileDialog(shell, SWT.SAVE);
				fs.setFilterNames(new String[] {
						Messages.getString("MergeDialog.12"), Messages.getString("MergeDialog.13") }); //$NON-NLS-1$
				fs.setFilterExtensions(new String[] { "*.xlf", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
				String name = fs.open();
				if (name != null)
					mergedText.setText(name);
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button merge = new Button(bottom, SWT.PUSH);
		merge.setText(Messages.getString("MergeDialog.16")); //$NON-NLS-1$
		merge.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		merge.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				// Warns about an empty list first, then about an empty output path; nothing is
				// written until both checks pass.
				if (table.getItemCount() == 0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING
							| SWT.OK);
					box
							.setMessage(Messages.getString("MergeDialog.17")); //$NON-NLS-1$
					box.open();
					return;
				}
				if (mergedText.getText().equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING
							| SWT.OK);
					box.setMessage(Messages.getString("MergeDialog.19")); //$NON-NLS-1$
					box.open();
					return;
				}
				// Shows a wait cursor while the merge blocks the UI thread; the arrow is set back
				// on both the success path and the failure path.
				shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
				try {
					mergeFiles();
					shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				} catch (Exception e) {
					e.printStackTrace();
					shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR
							| SWT.OK);
					// An exception with no message falls back to a generic localized text.
					if (e.getMessage() != null) {
						box.setMessage(e.getMessage());
					} else {
						box.setMessage(Messages.getString("MergeDialog.20")); //$NON-NLS-1$
					}
					box.open();
					return;
				}
				MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION
						| SWT.OK);
				box.setMessage(Messages.getString("MergeDialog.21")); //$NON-NLS-1$
				box.open();
				// Closing the shell after success ends the loop in show.
				shell.close();
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});
		Button close = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		close.setText(Messages.getString("MergeDialog.22")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}
		});

		shell.pack();

		// Keeps the single path column as wide as the table's client area, once after packing and
		// again on every shell resize.
		column.setWidth(table.getClientArea().width);
		shell.addListener(SWT.Resize, new Listener() {

			public void handleEvent(Event event) {
				column.setWidth(table.getClientArea().width);
			}

		});
	}

	/**
	 * Writes the output as it goes: first the XML declaration and an XLIFF 1.2 root, whatever the
	 * versions of the inputs, then every file element of every input in table order, then the
	 * closing tag. A parse or write failure propagates to the Merge listener, which shows the
	 * exception message.
	 */
	protected void mergeFiles() throws Exception {
		File out = new File(mergedText.getText());
		FileOutputStream output = new FileOutputStream(out);
		writeString(output, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"); //$NON-NLS-1$

		writeString(
				output,
				"<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:oasis:names:tc:xliff:document:1.2 xliff-core-1.2-transitional.xsd\">\n"); //$NON-NLS-1$

		// Copies the paths out of the table first, so the parsing loop works on plain strings.
		Vector<String> xliffs = new Vector<String>();
		TableItem[] items = this.table.getItems();
		for (int i = 0; i < items.length; i++) {
			xliffs.add(items[i].getText());
		}

		Iterator<String> it = xliffs.iterator();
		while (it.hasNext()) {
			String xliff = it.next();
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(xliff);
			Element root = doc.getRootElement();
			// Root-level processing instructions of this input; they are copied into each of its
			// file elements below so they stay with the content once the input root is dropped.
			List<PI> pis = root.getPI();
			List<Element> files = root.getChildren("file"); //$NON-NLS-1$
			for (int i = 0; i < files.size(); i++) {
				Element file = files.get(i);
				String original = file.getAttributeValue("original"); //$NON-NLS-1$
				// Keeps the old original attribute in an xmoriginal instruction; Merger.split
				// restores the attribute from it and then removes the instruction.
				file.addContent(new PI("xmoriginal", original)); //$NON-NLS-1$
				// store xliff version
				file.addContent(new PI("xmversion", root //$NON-NLS-1$
						.getAttributeValue("version"))); //$NON-NLS-1$
				// store relative path to new original
				file.setAttribute(
						"original", CommonFunctions.getRelativePath(mergedText.getText(), xliff)); //$NON-NLS-1$
				// For example, an input with two file elements and one root instruction gives each
				// element xmoriginal, xmversion and a copy of that instruction, each copy followed
				// by a newline text node.
				Iterator<PI> piIterator = pis.iterator();
				while (piIterator.hasNext()) {
					PI pi = piIterator.next();
					file.addContent(new PI(pi.getTarget(), pi.getData()));
					file.addContent("\n"); //$NON-NLS-1$
				}
				// write file to output
				writeString(output, file.toString());
				writeString(output, "\n"); //$NON-NLS-1$
			}
		}
		// Closes the root only after all inputs are written, so the output is well formed only if
		// every input was processed.
		writeString(output, "</xliff>");//$NON-NLS-1$
		output.close();
	}

	/**
	 * Encodes each chunk as UTF-8 to match the encoding named in the declaration.
	 */
	private static void writeString(FileOutputStream output, String string)
			throws UnsupportedEncodingException, IOException {
		output.write(string.getBytes("UTF-8")); //$NON-NLS-1$
	}

	/**
	 * Blocks, dispatching events, until the shell is disposed by a successful merge, by Close or
	 * by the window trim.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

}
