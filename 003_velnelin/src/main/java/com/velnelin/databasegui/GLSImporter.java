/*
 * Lets the user pick a file and one of the databases from DatabaseList, then imports that file
 * into the database. It checks that the file's root element is "glossary" and transforms it with
 * glossml2tmx.xsl into a temporary TMX file. That TMX file is then stored in the chosen database
 * through SwordfishTM. The constructor builds the widgets and wires the listeners, and show() runs
 * the event loop. The Import button copies the path field into fileName and calls importFile(),
 * which validates, transforms and stores in that order. The fields fileName and catalog are shared
 * by the listeners, importFile() and isGlossML().
 */
package com.velnelin.databasegui;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.CustomErrorHandler;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GLSImporter extends Dialog {

	Display display;
	Shell shell;
	Combo combo;
	/**
	 * Names are read once, in the constructor, and added to the read-only combo in the same order,
	 * so only these names can be chosen.
	 */
	Vector<String> databases;
	/**
	 * Written both by the Browse listener and by the Import listener, so the value at import time
	 * is whatever the path field holds.
	 */
	String fileName;
	/**
	 * Catalog file path, used to build a Catalogue entity resolver for both the validating parse
	 * and the XSLT input reader.
	 */
	String catalog;

	/**
	 * configFile is used only by the Browse listener, to remember and restore the last directory
	 * used.
	 */
	public GLSImporter(Shell parent, String configFile, String catalogFile) throws UnsupportedEncodingException,
			ParserConfigurationException, IOException, SAXException {
		super(parent, SWT.NONE);
		catalog = catalogFile;

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.BORDER);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("GLSImporter.0")); //$NON-NLS-1$

		display = shell.getDisplay();

		Composite filesComposite = new Composite(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
		sourceNameLabel.setText(Messages.getString("GLSImporter.1")); //$NON-NLS-1$

		final StyledText sourceNameText = new StyledText(filesComposite, SWT.BORDER);
		sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("GLSImporter.2")); //$NON-NLS-1$
		browseSource.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				String[] extensions = new String[2];
				extensions[0] = "*.gls"; //$NON-NLS-1$
				extensions[1] = "*.*"; //$NON-NLS-1$
				String[] types = new String[2];
				types[0] = Messages.getString("GLSImporter.3"); //$NON-NLS-1$
				types[1] = Messages.getString("GLSImporter.4"); //$NON-NLS-1$
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(types);
				// Opens in the directory last saved for configFile; after a successful pick the
				// chosen directory is saved back for the next time.
				fd.setFilterPath(DirectoryTracker.lastDirectory(configFile));

				String name = fd.open();
				// fd.open() returns null when the user cancels the file dialog, and then neither
				// the field nor fileName changes.
				if (name != null) {
					sourceNameText.setText(name);
					fileName = name;
					DirectoryTracker.saveDirectory(fd.getFilterPath(), configFile);
				}
			}
		});

		Composite basesComposite = new Composite(shell, SWT.NONE);
		basesComposite.setLayout(new GridLayout(2, false));
		basesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label prompt = new Label(basesComposite, SWT.NONE);
		prompt.setText(Messages.getString("GLSImporter.5")); //$NON-NLS-1$

		combo = new Combo(basesComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 240;
		combo.setLayoutData(data);

		databases = DatabaseList.getDatabaseNames();
		int size = databases.size();

		for (int i = 0; i < size; i++) {
			String name = databases.get(i);
			combo.add(name);
		}

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button importButton = new Button(bottom, SWT.PUSH);
		importButton.setText(Messages.getString("GLSImporter.6")); //$NON-NLS-1$
		// With no databases the combo shows a placeholder message and Import is disabled, so
		// importFile() cannot run without a target database.
		if (size == 0) {
			combo.setText(Messages.getString("GLSImporter.7")); //$NON-NLS-1$
			importButton.setEnabled(false);
		}
		importButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		importButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The path field is re-read here, so a path typed by hand is used as well as one
				// picked through Browse.
				fileName = sourceNameText.getText();
				importFile();
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("GLSImporter.8")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		shell.pack();
	}

	/**
	 * Builds the whole document with validation on and the catalog resolving entities, only to
	 * inspect the root. Any exception from build() reaches importFile()'s handler. The result is
	 * true only when the root element's name is exactly "glossary".
	 */
	private boolean isGlossML(String filename) throws SAXException, ParserConfigurationException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setValidating(true);
		builder.setEntityResolver(new Catalogue(catalog));
		Document document = builder.build(filename);
		Element root = document.getRootElement();
		if (root.getName().equals("glossary")) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the UI thread. Any exception is shown in a message box; the temporary file is
	 * deleted after a successful import, or else when the program ends.
	 */
	void importFile() {

		String name = combo.getText();

		if (name == null) {
			return;
		}
		// Created before the try block so that every exit path (not a glossary, or any exception)
		// can close it. It is opened only after the transformation, so it covers just the store
		// step.
		ProgressDialog progressDialog = new ProgressDialog(shell, "Importing File...", fileName,
				ProgressDialog.SINGLE_BAR);

		try {
			// Created before the glossary check, so a rejected file still leaves an empty
			// temporary file behind until the program ends.
			File tmp = File.createTempFile("tmp", ".tmx");
			tmp.deleteOnExit();
			if (isGlossML(fileName)) {
				// XSLT processing needs namespace-aware parsing. The reader uses the same catalog
				// resolver plus CustomErrorHandler, so the transformation's input is resolved the
				// same way as in isGlossML().
				SAXParserFactory pfactory = SAXParserFactory.newInstance();
				pfactory.setNamespaceAware(true);
				XMLReader reader = pfactory.newSAXParser().getXMLReader();
				reader.setEntityResolver(new Catalogue(catalog));
				reader.setErrorHandler(new CustomErrorHandler());

				// The false argument requests the unlicensed Saxon processor.
				Processor processor = new Processor(false);
				XsltCompiler compiler = processor.newXsltCompiler();
				// The relative stylesheet path resolves against the process's working directory,
				// which must therefore contain the stylesheets folder.
				XsltExecutable executable = compiler
						.compile(new StreamSource("stylesheets/glossml2tmx.xsl"));
				XsltTransformer transformer = executable.load();

				transformer.setSource(new SAXSource(reader, new InputSource(fileName)));

				Serializer destination = new Serializer();
				destination.setOutputFile(tmp);
				transformer.setDestination(destination);

				// The complete TMX is written to tmp before anything touches the database.
				transformer.transform();

				progressDialog.open();

				SwordfishTM tmdb = new SwordfishTM(name, 0);
				// storeTMX reads the TMX from tmp and reports progress to the dialog, passing the
				// current operating-system user name.
				tmdb.storeTMX(tmp.getAbsolutePath(), System.getProperty("user.name"), "", "", "", true, progressDialog);

				// The database and the progress dialog are closed before the success message; tmp
				// is deleted only after the user dismisses that message.
				tmdb.close();
				progressDialog.close();
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				box.setMessage(Messages.getString("GLSImporter.10")); //$NON-NLS-1$
				box.open();
				tmp.delete();
			} else {
				progressDialog.close();
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				box.setMessage(Messages.getString("GLSImporter.9")); //$NON-NLS-1$
				box.open();
				return;
			}
		} catch (Exception e) {
			progressDialog.close();
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			box.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			box.open();
		}
	}

	/**
	 * Blocks the caller in a local event loop until the shell is disposed, by Close or the
	 * window's close box.
	 */
	public void show() {
		shell.open();
		shell.forceActive();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
