/*
 * Lets the user pick a TBX file and a target database, then imports the file's terms as
 * translation units. On import, isTbx validates the file and checks its root. Next, tmx2tbx walks
 * the parsed tree through recurse and writeStr to produce a temporary TMX file. That file is
 * stored into the chosen database while a progress dialog runs, and a message then reports two
 * counts from the store. The out stream and currentLang are shared by tmx2tbx, recurse and
 * writeStr, so recurse only works while tmx2tbx holds the stream open.
 */
package com.velnelin.databasegui;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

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
import org.xml.sax.SAXException;

public class TBXImporter extends Dialog {

	Display display;
	Shell shell;
	Combo combo;
	/**
	 * Database names as listed when the dialog was built, in combo order.
	 */
	Vector<String> databases;
	/**
	 * Set by the browse button and set again from the text field on import, so a typed path is
	 * used too.
	 */
	String fileName;
	/**
	 * Catalogue file used to resolve DTDs in both parsing passes.
	 */
	String catalog;
	/**
	 * Output stream for the temporary file; it is opened by tmx2tbx and written through writeStr.
	 */
	private FileOutputStream out;
	/**
	 * Language of the langSet being walked; every term below it is written with this value.
	 */
	private String currentLang;

	public TBXImporter(Shell parent, String configFile, String catalogFile)
			throws UnsupportedEncodingException, ParserConfigurationException,
			IOException, SAXException {
		super(parent, SWT.NONE);
		catalog = catalogFile;
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(Messages.getString("TBXImporter.0"));

		display = shell.getDisplay();

		Composite filesComposite = new Composite(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
		sourceNameLabel.setText(Messages.getString("Document"));

		final StyledText sourceNameText = new StyledText(filesComposite,
				SWT.BORDER);
		sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("Browse"));
		browseSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				String extensions[] = { "*.tbx", "*.*" };
				String types[] = {
						Messages.getString("TBXImporter.5"),
						Messages.getString("TBXImporter.6") };
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(types);
				fd.setFilterPath(DirectoryTracker.lastDirectory(configFile));
				String name = fd.open();
				if (name != null) {
					sourceNameText.setText(name);
					fileName = name;
					DirectoryTracker.saveDirectory(fd.getFilterPath(),
							configFile);
				}
			}
		});

		Composite basesComposite = new Composite(shell, SWT.NONE);
		basesComposite.setLayout(new GridLayout(2, false));
		basesComposite
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label prompt = new Label(basesComposite, SWT.NONE);
		prompt.setText(Messages.getString("TBXImporter.1"));

		combo = new Combo(basesComposite, SWT.SINGLE | SWT.READ_ONLY);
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
		importButton.setText(Messages.getString("Import_TBX"));

		// With no databases the combo shows only a placeholder text and import is disabled, so
		// importFile cannot run against an empty list.
		if (size == 0) {
			combo.setText(Messages.getString("No_Database"));
			importButton.setEnabled(false);
		}
		importButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Reads the path from the text field at click time rather than relying only on the
				// browse result.
				fileName = sourceNameText.getText();
				importFile();
			}
		});

		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("TBXImporter.2"));
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}
		});
		shell.pack();
	}

	/**
	 * Parses with DTD validation through the catalogue, so an invalid document throws instead of
	 * returning false. Only a martif root whose type attribute starts with TBX (TBX, TBX-Basic) is
	 * accepted.
	 */
	private boolean isTbx(String filename) throws SAXException,
			ParserConfigurationException, IOException {

		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(catalog));
		builder.setValidating(true);
		Document document = builder.build(filename);

		Element root = document.getRootElement();
		if (root.getName().equals("martif")
				&& root.getAttributeValue("type").startsWith("TBX")) {
			return true;
		}
		return false;
	}

	void importFile() {
		String name = combo.getText();
		if (name == null) {
			return;
		}
		// Built before the try so every branch can close it; it is opened only after the file has
		// passed isTbx and been converted.
		ProgressDialog progressDialog = new ProgressDialog(shell,
				Messages.getString("TBXImporter.13"), fileName,
				ProgressDialog.SINGLE_BAR);
		try {
			// The converted TMX goes to a temporary file, which is deleted after the counts are
			// shown.
			File tmp = File.createTempFile("tmp", ".tmx");
			// Validation errors throw and land in the catch, while a valid file with a different
			// root falls to the else branch.
			if (isTbx(fileName)) {
				tmx2tbx(fileName, tmp.getAbsolutePath());
				progressDialog.open();
				SwordfishTM tmdb = new SwordfishTM(name, 0);
				// Stored under the current OS user name; the two ints in result are passed
				// unchanged into the completion message.
				int[] result = tmdb.storeTMX(tmp.getAbsolutePath(), System
						.getProperty("user.name"), "", "", "", true,
						progressDialog);
				tmdb.close();
				progressDialog.close();
				MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION
						| SWT.OK);
				MessageFormat mf1 = new MessageFormat(
						Messages.getString("TBXImporter.21"));
				box.setMessage(mf1.format(new Object[] {
						String.valueOf(result[0]), String.valueOf(result[1]) }));
				box.open();
				tmp.delete();
			} else {
				progressDialog.close();
				MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION
						| SWT.OK);
				box.setMessage(Messages.getString("TBXImporter.16"));
				box.open();
			}
		} catch (Exception e) {
			progressDialog.close();
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION
					| SWT.OK);
			// Some exceptions carry no message, so their string form is shown instead.
			box.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			box.open();
		}
	}

	private void tmx2tbx(String source, String output) throws SAXException,
			IOException, ParserConfigurationException {
		// Unlike isTbx, this parse does not call setValidating; the same file has already been
		// validated there.
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(catalog));
		Document doc = builder.build(source);

		// Opened before recurse because writeStr writes to this field.
		out = new FileOutputStream(output);
		recurse(doc.getRootElement());

		out.close();
	}

	private void recurse(Element e) throws UnsupportedEncodingException,
			IOException {
		// Dispatches on element name. martif, body and termEntry become tmx, body and tu wrappers;
		// langSet only sets currentLang; term becomes a tuv holding a seg; hi is unwrapped to its
		// content. Any other element writes nothing itself, but its child elements are still
		// walked, so a term nested inside one is reached. For example, a termEntry with langSets
		// en and fr, each holding one term, yields one tu with an en tuv followed by an fr tuv.
		if (e.getName().equals("martif")) {
			// The header sets srclang to all languages, so each tu lists its languages without a
			// fixed source.
			writeStr("<tmx version=\"1.4\">\n"
					+ "<header \n" + "    creationtool=\"Swordfish III\"\n"
					+ "    creationtoolversion=\"3.0-13\" \n"
					+ "    srclang=\"*all*\"\n" + "    adminlang=\"en\"  \n"
					+ "    datatype=\"xml\" \n"
					+ "    o-tmf=\"unknown\" \n"
					+ "    segtype=\"block\"\n" + "    >\n"
					+ "</header>\n");
			List<Element> list = e.getChildren();
			Iterator<Element> it = list.iterator();
			while (it.hasNext()) {
				recurse(it.next());
			}
			writeStr("</tmx>");
			return;
		}
		if (e.getName().equals("body")) {
			writeStr("<body>\n");
			List<Element> list = e.getChildren();
			Iterator<Element> it = list.iterator();
			while (it.hasNext()) {
				recurse(it.next());
			}
			writeStr("</body>\n");
			return;
		}
		if (e.getName().equals("termEntry")) {
			writeStr("<tu>\n");
			List<Element> list = e.getChildren();
			Iterator<Element> it = list.iterator();
			while (it.hasNext()) {
				recurse(it.next());
			}
			writeStr("</tu>\n");
			return;
		}
		if (e.getName().equals("langSet")) {
			// Must be set before the children are visited, since the term branch reads it.
			currentLang = e.getAttributeValue("xml:lang");
			List<Element> list = e.getChildren();
			Iterator<Element> it = list.iterator();
			while (it.hasNext()) {
				recurse(it.next());
			}
			return;
		}
		if (e.getName().equals("term")) {
			writeStr("  <tuv xml:lang=\"" + currentLang + "\">\n");
			writeStr("    <seg>");
			// Mixed content is walked node by node so text and inline elements keep their order
			// inside the seg.
			List<XMLNode> content = e.getContent();
			Iterator<XMLNode> it = content.iterator();
			while (it.hasNext()) {
				XMLNode n = it.next();
				// text content is copied as is
				if (n.getNodeType() == 6) {
					writeStr(n.toString());
				}
				// nested elements are processed recursively
				if (n.getNodeType() == 1) {
					recurse((Element) n);
				}
			}
			writeStr("</seg>\n");
			writeStr("  </tuv>\n");
			return;
		}
		// Only the content inside hi is written; the hi markup itself is dropped.
		if (e.getName().equals("hi")) {
			List<XMLNode> content = e.getContent();
			Iterator<XMLNode> it = content.iterator();
			while (it.hasNext()) {
				XMLNode n = it.next();
				if (n.getNodeType() == 6) {
					writeStr(n.toString());
				}
				if (n.getNodeType() == 1) {
					recurse((Element) n);
				}
			}
			return;
		}
		// Fallback: only child elements are walked, so text directly inside any other element is
		// not written.
		List<Element> list = e.getChildren();
		Iterator<Element> it = list.iterator();
		while (it.hasNext()) {
			recurse(it.next());
		}
	}

	private void writeStr(String string)
			throws UnsupportedEncodingException, IOException {
		// Every fragment is encoded as UTF-8, the XML default, since no declaration naming an
		// encoding is written.
		out.write(string.getBytes("UTF-8"));
	}

	public void show() {
		shell.open();
		// Brings the dialog to the front before blocking in the event loop until the shell is
		// disposed.
		shell.forceActive();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
