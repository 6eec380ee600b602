/*
 * Shows a modal dialog where the user picks an XML source file, an XSLT stylesheet and an output
 * file, then runs the stylesheet with Saxon and can open the result. The constructor builds the
 * widgets and wires the three browse buttons, which share the last-used folder through
 * DirectoryTracker, keyed by configFile. show runs the event loop until the shell is disposed. OK
 * copies the three text fields into fields, rejects any empty one, and calls transform, which
 * parses the source through a namespace-aware SAX reader that resolves entities via the catalog.
 * Success closes the dialog; any exception leaves it open with an error box.
 */
package com.velnelin.dialogs;

import com.velnelin.util.DirectoryTracker;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.CustomErrorHandler;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * XSLTransformer allows to select a source file, a stylesheet and a results file
 * and will execute the stylesheet over the source file. It will then offer the
 * option to open the results in the default application of the operating
 * system.
 */

public class XSLTransformer extends Dialog {

	/**
	 * The shell is created in the constructor, and display is taken from it so that show can pump
	 * events for this dialog.
	 */
	Shell shell;
	Display display;

	Text styleText;
	Text resultText;
	/**
	 * These three paths are copied from the text fields only when OK is pressed, and transform
	 * reads them from here, so transform must run after that copy.
	 */
	String sourceFile;
	String stylesheet;
	String outputFile;
	Button open;
	Text sourceText;
	/**
	 * Catalog file path handed to Catalogue, which resolves entities while the source document is
	 * parsed.
	 */
	private String catalog;

	/**
	 * source may be null, which leaves the source field blank; configFile is the key under which
	 * all three browse dialogs load and save their starting folder.
	 */
	public XSLTransformer(Shell parent, String source, final String configFile,
			String catalogFile) {
		super(parent, SWT.NONE);

		catalog = catalogFile;

		shell = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER
				| SWT.PRIMARY_MODAL);
		shell.setText(Messages.getString("XSLTransformer.0")); //$NON-NLS-1$

		display = shell.getDisplay();
		shell.setLayout(new GridLayout());

		Composite top = new Composite(shell, SWT.NONE);
		// Three columns, so each row holds a label, a text field and its browse button.
		top.setLayout(new GridLayout(3, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label sourceLabel = new Label(top, SWT.NONE);
		sourceLabel.setText(Messages.getString("XSLTransformer.25")); //$NON-NLS-1$

		sourceText = new Text(top, SWT.BORDER);
		if (source != null) {
			sourceText.setText(source);
		}
		GridData data = new GridData(GridData.FILL_BOTH);
		// The width hint sets the text column's starting width; the style and result fields sit in
		// the same column and so get the same width.
		data.widthHint = 240;
		sourceText.setLayoutData(data);
		Button sourceBrowse = new Button(top, SWT.PUSH);
		sourceBrowse.setText(Messages.getString("XSLTransformer.26")); //$NON-NLS-1$
		sourceBrowse.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				// Starts in the folder saved for configFile; after a successful pick, the dialog's
				// folder is saved back, so the next browse, from any of the three buttons, opens
				// there.
				fd.setFilterPath(DirectoryTracker
						.lastDirectory(configFile));
				// extensions and names pair up by index, five of each, and the last filter lists
				// every file.
				String[] extensions = { "*.xlf", "*.tmx", "*.tbx", "*.xml", "*.*" }; //$NON-NLS-1$
				String[] names = { Messages.getString("XSLTransformer.29"), //$NON-NLS-1$
						Messages.getString("XSLTransformer.30"), Messages //$NON-NLS-1$
								.getString("XSLTransformer.31"), Messages //$NON-NLS-1$
								.getString("XSLTransformer.32"), Messages //$NON-NLS-1$
								.getString("XSLTransformer.33") }; //$NON-NLS-1$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				// open returns null when the user cancels, and in that case neither the field nor
				// the saved folder changes.
				String name = fd.open();
				if (name != null) {
					sourceText.setText(name);
					DirectoryTracker.saveDirectory(fd.getFilterPath(),
							configFile);
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used
			}
		});

		Label styleLabel = new Label(top, SWT.NONE);
		styleLabel.setText(Messages.getString("XSLTransformer.9")); //$NON-NLS-1$

		styleText = new Text(top, SWT.BORDER);
		styleText.setLayoutData(new GridData(GridData.FILL_BOTH));
		Button styleBrowse = new Button(top, SWT.PUSH);
		styleBrowse.setText(Messages.getString("XSLTransformer.10")); //$NON-NLS-1$
		styleBrowse.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setFilterPath(DirectoryTracker
						.lastDirectory(configFile));
				String[] extensions = { "*.xsl", "*.xml", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
				String[] names = { Messages.getString("XSLTransformer.14"), //$NON-NLS-1$
						Messages.getString("XSLTransformer.15"), //$NON-NLS-1$
						Messages.getString("XSLTransformer.16") }; //$NON-NLS-1$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				String name = fd.open();
				if (name != null) {
					styleText.setText(name);
					DirectoryTracker.saveDirectory(fd.getFilterPath(),
							configFile);
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used
			}
		});
		Label resultLabel = new Label(top, SWT.NONE);
		resultLabel.setText(Messages.getString("XSLTransformer.17")); //$NON-NLS-1$
		resultText = new Text(top, SWT.BORDER);
		resultText.setLayoutData(new GridData(GridData.FILL_BOTH));
		Button resultBrowse = new Button(top, SWT.PUSH);
		resultBrowse.setText(Messages.getString("XSLTransformer.18")); //$NON-NLS-1$
		resultBrowse.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				// A save dialog is used here because the output file usually does not exist yet.
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				fd.setFilterPath(DirectoryTracker
						.lastDirectory(configFile));
				String[] extensions = { "*.*" }; //$NON-NLS-1$
				String[] names = { Messages.getString("XSLTransformer.24") }; //$NON-NLS-1$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				String name = fd.open();
				if (name != null) {
					resultText.setText(name);
					DirectoryTracker.saveDirectory(fd.getFilterPath(),
							configFile);
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used
			}
		});

		// Ticked by default; only after a successful run does it decide whether the output is
		// handed to the operating system to open.
		open = new Button(shell, SWT.CHECK);
		open.setText(Messages.getString("XSLTransformer.34")); //$NON-NLS-1$
		open.setSelection(true);

		Composite bottom = new Composite(shell, SWT.BORDER);
		// Two equal-width columns hold OK and Cancel side by side.
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button ok = new Button(bottom, SWT.PUSH);
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.setText(Messages.getString("XSLTransformer.21")); //$NON-NLS-1$
		ok.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {

				sourceFile = sourceText.getText();
				stylesheet = styleText.getText();
				outputFile = resultText.getText();

				// Only empty fields are caught here, checked in the order source, stylesheet,
				// output; each shows its own warning and returns with the dialog still open. A
				// path that does not exist fails later inside transform and lands in the catch
				// below.
				if (sourceFile.equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("XSLTransformer.36")); //$NON-NLS-1$
					box.open();
					return;
				}
				if (stylesheet.equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("XSLTransformer.38")); //$NON-NLS-1$
					box.open();
					return;
				}
				if (outputFile.equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
					box.setMessage(Messages.getString("XSLTransformer.40")); //$NON-NLS-1$
					box.open();
					return;
				}
				try {
					// After a successful transform, an information box appears first, then the
					// output may be launched, and the dialog closes last. The launch is given the
					// file's URI converted to a URL string.
					transform();
					MessageBox box = new MessageBox(shell, SWT.OK
							| SWT.ICON_INFORMATION);
					box.setMessage(Messages.getString("XSLTransformer.22")); //$NON-NLS-1$
					box.open();
					if (open.getSelection()) {
						Program.launch(new File(outputFile).toURI().toURL().toString());
					}
					shell.close();
				} catch (Exception e) {
					e.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					if (e.getMessage() != null) {
						box.setMessage(e.getMessage());
					} else {
						box.setMessage(Messages.getString("XSLTransformer.41")); //$NON-NLS-1$
					}
					box.open();
				}
			}

			public void widgetDefaultSelected(SelectionEvent exc) {
				// not used
			}
		});

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("XSLTransformer.23")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// not used
			}
		});

		// Packs to the preferred size, then caps only the width at 600 pixels; for example, a
		// packed size of 750 by 300 becomes 600 by 300.
		shell.pack();
		Point size = shell.getSize();
		if (size.x > 600) {
			size.x = 600;
			shell.setSize(size);
		}
	}

	/**
	 * Blocks the caller until the shell is disposed, which happens on a successful OK, on Cancel
	 * or on the title-bar close. The loop dispatches pending events and sleeps when there are
	 * none.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * The reader, together with its catalog resolver and CustomErrorHandler, is attached only to
	 * the source document; the stylesheet is compiled from a plain StreamSource of its path.
	 * Compile errors, parse errors and write errors all propagate to the OK handler.
	 */
	void transform() throws Exception {
		SAXParserFactory pfactory = SAXParserFactory.newInstance();
		pfactory.setNamespaceAware(true);
		XMLReader reader = pfactory.newSAXParser().getXMLReader();
		reader.setEntityResolver(new Catalogue(catalog));
		reader.setErrorHandler(new CustomErrorHandler());

		// false asks Saxon for a processor without licensed features.
		Processor processor = new Processor(false);
		XsltCompiler compiler = processor.newXsltCompiler();
		XsltExecutable executable = compiler.compile(new StreamSource(stylesheet));
		XsltTransformer transformer = executable.load();
		transformer.setSource(new SAXSource(reader, new InputSource(sourceFile)));
		// The serializer writes the transformation result to the file at outputFile.
		Serializer destination = new Serializer();
		destination.setOutputFile(new File(outputFile));
		transformer.setDestination(destination);
		transformer.transform();
	}

}
