/*
 * Shows a dialog that splits an XLIFF file into a chosen number of smaller XLIFF files, one per
 * part. The constructor builds the file field, the part-count spinner and the buttons. The OK
 * handler calls split(), which parses the file, and recurse() gathers every trans-unit along with
 * the first file element's languages. split() then copies the units into fresh xliff documents and
 * writes each one under a name made by buildName(). show() must be called to open the dialog and
 * run its event loop until the shell is disposed.
 */
package com.velnelin.swordfish;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class FileSplitter extends Dialog {

	private Shell shell;
	private Display display;

	private Text xlfText;

	private Spinner spinner;

	/**
	 * Filled by recurse() on each split() run, in document order, and read by index when the parts
	 * are built.
	 */
	private Vector<Element> units;
	/**
	 * Both languages start empty because recurse() records a language only while the field is
	 * still empty, so split() resets them before each run.
	 */
	private String sourceLanguage = "";
	private String targetLanguage = "";

	public FileSplitter(Shell parent) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("FileSplitter.0"));
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		Composite comp = new Composite(shell, SWT.NONE);
		comp.setLayout(new GridLayout(3, false));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label xlfLabel = new Label(comp, SWT.NONE);
		xlfLabel.setText(Messages.getString("FileSplitter.1"));
		xlfText = new Text(comp, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 200;
		xlfText.setLayoutData(gd);
		Button browse = new Button(comp, SWT.PUSH);
		browse.setText(Messages.getString("FileSplitter.2"));
		browse.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {/* unused */
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog starts in the folder of the path already typed, if any, or else in
				// the folder last saved under the SwordfishIII.xml key.
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				if (!xlfText.getText().equals("")) {
					File f = new File(xlfText.getText());
					fd.setFilterPath(f.getParent());
					fd.setFileName(f.getName());
				} else {
					fd.setFilterPath(DirectoryTracker.lastDirectory("SwordfishIII.xml"));
				}
				String[] extensions = { "*.xlf", "*.*" };
				String[] names = { Messages.getString("FileSplitter.6"), Messages.getString("FileSplitter.7") };
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(names);

				String file = fd.open();
				if (file != null) {
					xlfText.setText(file);
					DirectoryTracker.saveDirectory(fd.getFilterPath(), "SwordfishIII.xml");
				}
			}
		});
		comp = new Composite(shell, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		Label splitLabel = new Label(comp, SWT.NONE);
		splitLabel.setText(Messages.getString("FileSplitter.8"));
		spinner = new Spinner(comp, SWT.BORDER);
		// The spinner allows 2 to 99 parts, but split() lowers that to the unit count when the
		// file holds fewer units.
		spinner.setMinimum(2);
		spinner.setMaximum(99);
		spinner.setDigits(0);
		comp = new Composite(shell, SWT.BORDER);
		comp.setLayout(new GridLayout(2, true));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button ok = new Button(comp, SWT.PUSH);
		ok.setText(Messages.getString("FileSplitter.9"));
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {/* unused */
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty path is refused before split() is called, so split() can assume a file
				// name is present.
				if (xlfText.getText().equals("")) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("FileSplitter.11"));
					box.open();
					return;
				}
				// The dialog closes only when split() returns normally; on failure it stays open
				// so the user can correct the path and try again.
				try {
					split();
					MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					box.setMessage(Messages.getString("FileSplitter.15"));
					box.open();
					shell.close();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					if (ex.getMessage() != null) {
						box.setMessage(ex.getMessage());
					} else {
						// The stack trace is printed only when the exception has no message, and a
						// generic warning is shown in its place.
						ex.printStackTrace();
						box.setMessage(Messages.getString("FileSplitter.16"));
					}
					box.open();

				}

			}
		});
		Button cancel = new Button(comp, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("FileSplitter.12"));
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {/* unused */
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		shell.pack();
	}

	/**
	 * Must run on the display thread, since it drives the progress dialog and calls
	 * display.update() between steps.
	 */
	void split() throws Exception {
		ProgressDialog bar = new ProgressDialog(shell, Messages.getString("FileSplitter.17"), Messages.getString("FileSplitter.18"), ProgressDialog.SINGLE_BAR);
		bar.open();
		display.update();
		String fileName = xlfText.getText();
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(fileName);
		units = new Vector<>();
		sourceLanguage = "";
		targetLanguage = "";
		recurse(doc.getRootElement());
		int part = 1;
		// A file is not split into more parts than it has units.
		int parts = Math.min(spinner.getSelection(), Math.max(units.size(), 1));
		// Integer division, so any remainder goes to the last part; with 0 units, parts is 1 and
		// size is 0, and the loop never runs, so no modulo by zero occurs.
		int size = units.size() / parts;
		Document partDoc = new Document(null, "xliff", null, null);
		Element root = partDoc.getRootElement();
		root.setAttribute("version", "1.2");
		root.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xsi:schemaLocation", "urn:oasis:names:tc:xliff:document:1.2 xliff-core-1.2-transitional.xsd");
		Element file = new Element("file");
		file.setAttribute("datatype", "x-xliff");
		file.setAttribute("original", fileName);
		file.setAttribute("source-language", sourceLanguage);
		if (!targetLanguage.equals("")) {
			file.setAttribute("target-language", targetLanguage);
		}
		root.addContent("\n");
		root.addContent(file);
		Element body = new Element("body");
		file.addContent("\n");
		file.addContent(body);
		int total = units.size();
		int progress;
		for (int i = 0; i < total; i++) {
			if (i > 0) {
				// Integer arithmetic gives whole percentages; with 10 units, i = 3 yields 30, and
				// only even values refresh the bar.
				progress = (int) Math.floor(100 * i / total);
				if (progress % 2 == 0) {
					bar.updateProgress(progress);
					display.update();
				}
			}
			// A part is written each time the index reaches a multiple of size, until all but the
			// last part are written. With 10 units and 3 parts, size is 3, so parts 1 and 2 get 3
			// units each, and part 3 gets units 6 to 9.
			if ((i > 0) && (i % size == 0) && (part < parts)) {
				MessageFormat mf = new MessageFormat(Messages.getString("FileSplitter.19"));
				Object[] args = { "" + part };
				bar.updateProgressMessage(mf.format(args));
				display.update();
				XMLOutputter outputter = new XMLOutputter();
				// The post-increment names the file after the current part, then advances the
				// counter; for "doc.xlf" part 1 becomes "doc_1.xlf".
				FileOutputStream output = new FileOutputStream(buildName(fileName, part++));
				outputter.preserveSpace(true);
				outputter.output(partDoc, output);
				output.close();
				outputter = null;
				// the last part keeps collecting the remaining units
				if (part - 1 != parts) {
					// Every trans-unit added from now on goes into the new document's body,
					// because body is reassigned below.
					partDoc = null;
					file = null;
					root = null;
					partDoc = new Document(null, "xliff", null, null);
					root = partDoc.getRootElement();
					root.setAttribute("version", "1.2");
					root.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
					root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
					root.setAttribute("xsi:schemaLocation", "urn:oasis:names:tc:xliff:document:1.2 xliff-core-1.2-transitional.xsd");
					file = new Element("file");
					file.setAttribute("datatype", "x-xliff");
					file.setAttribute("original", fileName);
					file.setAttribute("source-language", sourceLanguage);
					if (!targetLanguage.equals("")) {
						file.setAttribute("target-language", targetLanguage);
					}
					root.addContent("\n");
					root.addContent(file);
					body = new Element("body");
					file.addContent("\n");
					file.addContent(body);
				}
			}
			Element tu = new Element("trans-unit");
			tu.clone(units.get(i));
			// Prefixing the loop index keeps ids unique across parts even when several input file
			// elements repeat an id; unit 4 with id "a" becomes "4@a".
			tu.setAttribute("id", i + "@" + tu.getAttributeValue("id"));
			body.addContent("\n");
			body.addContent(tu);
		}
		bar.showFinish(Messages.getString("FileSplitter.23"));
		display.update();
		XMLOutputter outputter = new XMLOutputter();
		// Written after the loop under the last part number, including any leftover units when
		// units do not divide evenly.
		FileOutputStream output = new FileOutputStream(buildName(fileName, parts));
		outputter.preserveSpace(true);
		outputter.output(partDoc, output);
		output.close();
		bar.close();
	}

	/**
	 * Inserts "_" and the part number before the last dot, so "a.xlf" with 3 gives "a_3.xlf"; a
	 * name with no dot gets "_3.xlf" appended instead.
	 */
	private static String buildName(String fileName, int i) {
		if (fileName.indexOf(".") != -1) {
			String left = fileName.substring(0, fileName.lastIndexOf("."));
			String right = fileName.substring(fileName.lastIndexOf("."));
			return left + "_" + i + right;
		}
		return fileName + "_" + i + ".xlf";
	}

	private void recurse(Element root) {
		List<Element> list = root.getChildren();
		Iterator<Element> it = list.iterator();
		// Languages are taken from the first file element met; the target language is read only
		// when that element also sets the source language.
		if (root.getName().equals("file")) {
			if (sourceLanguage.equals("")) {
				sourceLanguage = root.getAttributeValue("source-language");
				if (targetLanguage.equals("")) {
					targetLanguage = root.getAttributeValue("target-language");
				}
			}
		}
		while (it.hasNext()) {
			Element e = it.next();
			// Units are collected at any depth, but the search does not descend into a trans-unit,
			// so nested elements inside a unit are never counted as separate units.
			if (e.getName().equals("trans-unit")) {
				units.add(e);
			} else {
				recurse(e);
			}
		}
	}

	/**
	 * Blocks the caller until the shell is disposed, which happens after a successful split, on
	 * Cancel, or when the window is closed.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
