/*
 * A dialog that imports a chosen TMX file into a translation-memory database selected from a
 * read-only combo, with optional project, customer and subject tags picked from editable combos.
 * The constructor builds the widgets and then calls loadData, which reads userdata.xml from the
 * preferences directory, creating it if absent, into doc and fills three sorted sets and their
 * combos. Pressing Import runs importFile: it offers to add unknown tag values to doc and write it
 * back through saveData, optionally rewrites the file through clean, then passes it to
 * SwordfishTM.storeTMX under a progress dialog and reports the outcome. show blocks in the SWT
 * event loop until the shell is disposed.
 */
package com.velnelin.databasegui;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

public class TMXImporter extends Dialog {
	
	Display display;
	Shell shell;
	Combo combo;
	Vector<String> databases;
	String fileName;
	String catalog;
	/**
	 * Starts as SWT.CANCEL; the Import button sets it to SWT.OK after importFile returns, whatever
	 * the import's outcome, and Close sets it back to SWT.CANCEL.
	 */
	int result = SWT.CANCEL;
	private Button fast;
	private Combo projectsCombo;
	private Combo customersCombo;
	private Combo subjectsCombo;
	private String project;
	private String subject;
	private String customer;
	/**
	 * Each of the three Element roots is a child of doc that receives new entries, while the
	 * matching TreeSet holds the texts of the entries read at load time and is used only for
	 * membership checks.
	 */
	private Element subjectsRoot;
	private TreeSet<String> subjectTree;
	private Element projectsRoot;
	private TreeSet<String> projectsTree;
	private Element customersRoot;
	private TreeSet<String> customersTree;
	/**
	 * The one in-memory copy of userdata.xml, filled by loadData and written out whole by
	 * saveData.
	 */
	private Document doc;
	private Button clean;

	/**
	 * configFile is passed only to DirectoryTracker to remember the last browse directory, and a
	 * non-null tmxFile prefills the path field; errors from loadData are shown in a message box
	 * instead of being thrown.
	 */
	public TMXImporter(Shell parent, String configFile, String catalogFile, String tmxFile) throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		super(parent, SWT.NONE);
		catalog = catalogFile;

		shell = new Shell(parent,
                SWT.DIALOG_TRIM);
        shell.setLayout(new GridLayout(1, false));
        shell.setText(Messages.getString("TMXImporter.0")); //$NON-NLS-1$
        display= shell.getDisplay();
        
        Composite filesComposite = new Composite(shell, SWT.NONE);
        filesComposite.setLayout(new GridLayout(3, false));
        filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
        sourceNameLabel.setText(Messages.getString("TMX_Document")); //$NON-NLS-1$
        final StyledText sourceNameText = new StyledText(filesComposite, SWT.BORDER);
        sourceNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button browseSource = new Button(filesComposite, SWT.PUSH);
        browseSource.setText(Messages.getString("TMXImporter.2")); //$NON-NLS-1$
        browseSource.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                        FileDialog fd = new FileDialog (shell, SWT.OPEN);
                        String[] extensions = new String[] {"*.tmx", "*.*"}; //$NON-NLS-1$ //$NON-NLS-2$
                        String[] names = new String[] {Messages.getString("TMXImporter.5"), Messages.getString("TMXImporter.6")}; //$NON-NLS-1$ //$NON-NLS-2$
                        fd.setFilterExtensions(extensions);
                        fd.setFilterNames(names);
                        // Browsing starts in the last remembered directory, and the chosen
                        // directory is saved only when the user actually picks a file.
                        fd.setFilterPath(DirectoryTracker.lastDirectory(configFile));
                        String name = fd.open();
                        if (name != null ){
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
		prompt.setText(Messages.getString("TMXImporter.1")); //$NON-NLS-1$
		
		combo = new Combo(basesComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 240;
        combo.setLayoutData(data);
		// size is kept because the Import button is disabled further down when no database exists.
		databases = DatabaseList.getDatabaseNames();
		int size = databases.size();
		for (int i=0 ; i<size ; i++){
			String name = databases.get(i);
			combo.add(name);
		}
		
		Group options = new Group(shell, SWT.NONE);
        options.setText(Messages.getString("TMXImporter.14")); //$NON-NLS-1$
        options.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        options.setLayout(new GridLayout());
        
        clean = new Button(options, SWT.CHECK);
		clean.setText(Messages.getString("TMXImporter.4")); //$NON-NLS-1$
		
        fast = new Button(options, SWT.RADIO);
		fast.setText(Messages.getString("TMXImporter.15")); //$NON-NLS-1$
		// fast and slow are radio buttons in the same group, so exactly one is selected; only
		// fast's selection state is passed to storeTMX.
		fast.setSelection(true);
		
		Button slow = new Button(options, SWT.RADIO);
		slow.setText(Messages.getString("TMXImporter.16")); //$NON-NLS-1$
		
		Group details = new Group(shell, SWT.NONE);
        details.setLayout(new GridLayout(2, false));
		details.setText(Messages.getString("TMXImporter.21")); //$NON-NLS-1$
		details.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label projectLabel = new Label(details, SWT.NONE);
		projectLabel.setText(Messages.getString("TMXImporter.22")); //$NON-NLS-1$
		
		projectsCombo = new Combo(details, SWT.DROP_DOWN);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 200;
		projectsCombo.setLayoutData(textData);
        // The listeners keep project, customer and subject current as the user types, although
        // importFile reads all three combos again before using them.
        projectsCombo.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent event) {
            	project = projectsCombo.getText();
            }
        });
        
        Label customerLabel = new Label(details, SWT.NONE);
        customerLabel.setText(Messages.getString("TMXImporter.23")); //$NON-NLS-1$
		
        customersCombo = new Combo(details, SWT.DROP_DOWN);
        customersCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        customersCombo.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent event) {
                customer = customersCombo.getText();
            }
        });
        
        Label subjectLabel = new Label(details, SWT.NONE);
        subjectLabel.setText(Messages.getString("TMXImporter.24")); //$NON-NLS-1$
		
        subjectsCombo = new Combo(details, SWT.DROP_DOWN);
        subjectsCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        subjectsCombo.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent event) {
            	subject = subjectsCombo.getText();
            }
        });

        Composite bottom = new Composite(shell, SWT.BORDER);
        bottom.setLayout(new GridLayout(2, true));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button importButton = new Button(bottom, SWT.PUSH);
		importButton.setText(Messages.getString("Import_TMX")); //$NON-NLS-1$
		// With no databases the read-only combo shows a placeholder text and Import stays
		// disabled, so importFile never runs against that placeholder.
		if (size == 0){
			combo.setText(Messages.getString("No_Database")); //$NON-NLS-1$
			importButton.setEnabled(false);
		}
		importButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		importButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// The text field is read again here so a path typed by hand counts, not only one
				// picked with Browse.
				fileName = sourceNameText.getText();
				importFile();
				result = SWT.OK;
			}
		});
		
		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("TMXImporter.3")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        close.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				shell.close();
				result = SWT.CANCEL;
			}
		});
		shell.pack();
		
		if (tmxFile != null) {
			sourceNameText.setText(tmxFile);
			fileName = tmxFile;
		}
		
		// loadData must run after the detail combos exist, because it adds the stored names to
		// them.
		try {
			loadData();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				box.setMessage(e.getMessage());
			} else {
				box.setMessage(Messages.getString("TMXImporter.25")); //$NON-NLS-1$
			}
			box.open(); 
		}
		
	}
	
	/**
	 * Every new customer, subject and project the user accepts is saved at once, one saveData call
	 * each, before the import itself starts; a failed save is reported but does not stop the
	 * import.
	 */
	private void importFile() {
		String name = combo.getText();
		if (name == null) {
			return;
		}
		// The database combo is read-only, so empty text means no database has been chosen yet.
		if (combo.getText().equals("")){ //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK); 
			box.setMessage(Messages.getString("TMXImporter.12")); //$NON-NLS-1$
			box.open();
			return;
		}
		customer = customersCombo.getText();
		// Empty text means no customer tag; a value not in customersTree triggers a yes/no
		// question, and a yes appends a customer element to doc and saves it.
		if (!customer.equals("") && !customersTree.contains(customer)) {
			MessageBox sbox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			MessageFormat mf = new MessageFormat(Messages.getString("TMXImporter.26")); //$NON-NLS-1$
	    	String[] args = new String[1];
	    	args[0] = customer;
		    sbox.setMessage(mf.format(args));
		    if (sbox.open() == SWT.YES) {
		    	Element e = new Element("customer"); //$NON-NLS-1$
		    	e.setText(customer);
		    	customersRoot.addContent(e);
		    	try {
					saveData();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					if (ex.getMessage() != null) {
						box.setMessage(ex.getMessage());
					} else {
						box.setMessage(Messages.getString("TMXImporter.27")); //$NON-NLS-1$
					}
					box.open();
				}
		    }
		}
		subject = subjectsCombo.getText();
		// Same flow as for customers: a new subject is added under the subjects element and doc is
		// saved.
		if (!subject.equals("") && !subjectTree.contains(subject)) { //$NON-NLS-1$
			MessageBox sbox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			MessageFormat mf = new MessageFormat(Messages.getString("TMXImporter.28")); //$NON-NLS-1$
	    	String[] args = new String[1];
	    	args[0] = subject;
		    sbox.setMessage(mf.format(args));
		    if (sbox.open() == SWT.YES) {
		    	Element e = new Element("subject"); //$NON-NLS-1$
		    	e.setText(subject);
		    	subjectsRoot.addContent(e);
		    	try {
					saveData();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					if (ex.getMessage() != null) {
						box.setMessage(ex.getMessage());
					} else {
						box.setMessage(Messages.getString("TMXImporter.29")); //$NON-NLS-1$
					}
					box.open();
				}
		    }
		}
		project = projectsCombo.getText();
		// Same flow for projects, writing under the projects element.
		if (!project.equals("") && !projectsTree.contains(project)) { //$NON-NLS-1$
			MessageBox sbox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			MessageFormat mf = new MessageFormat(Messages.getString("TMXImporter.30")); //$NON-NLS-1$
	    	String[] args = new String[1];
	    	args[0] = project;
		    sbox.setMessage(mf.format(args));
		    if (sbox.open() == SWT.YES) {
		    	Element e = new Element("project"); //$NON-NLS-1$
		    	e.setText(project);
		    	projectsRoot.addContent(e);
		    	try {
					saveData();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					if (ex.getMessage() != null) {
						box.setMessage(ex.getMessage());
					} else {
						box.setMessage(Messages.getString("TMXImporter.31")); //$NON-NLS-1$
					}
					box.open();
				}
		    }
		}
		// The progress dialog shows only the file's base name, and it is handed to storeTMX so
		// that call can report its progress.
		ProgressDialog progressDialog = new ProgressDialog(shell,
				Messages.getString("TMXImporter.13"), // $NON-NLS-1$
				new File(fileName).getName(), ProgressDialog.SINGLE_BAR);
		progressDialog.open();
		Date start = new Date();
		try {
			// clean replaces the file on disk before storeTMX opens it, so the database reads the
			// rewritten text.
			if (clean.getSelection()) {
				clean(fileName);			
			}
			// The database is opened for this one import and closed right after storeTMX returns.
			SwordfishTM tmdb = new SwordfishTM(name, 0);
			int[] result = tmdb.storeTMX(fileName, System.getProperty("user.name") , project, //$NON-NLS-1$
					customer, subject, fast.getSelection(), progressDialog);
			tmdb.close();
			progressDialog.close();
			// A pair of -2 values gets its own message; any other pair is formatted into message
			// TMXImporter.20 as its first two arguments, with the elapsed time from
			// TextUtil.calcTime as the third.
			if (result[0] == -2 && result[1] == -2) {
				MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				box.setMessage(Messages.getString("TMXImporter.7")); //$NON-NLS-1$
				box.open();
			} else {
				Date now = new Date();
				long l = now.getTime() - start.getTime();
				String elapsed = TextUtil.calcTime(l);
				MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("TMXImporter.20")); //$NON-NLS-1$
				Object []args = new Object[3];
				args[0] = result[0]+""; //$NON-NLS-1$
				args[1] = result[1]+""; //$NON-NLS-1$
				args[2] = elapsed;
				box.setMessage(mf.format(args));
				box.open();
			}
		} catch (Exception e) {
			progressDialog.close();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			box.open();
		}
	}


	
	/**
	 * Rewrites the file through a .tmp file, reading and writing in the encoding reported by
	 * getXMLEncoding; since readLine drops line terminators and each line gets a plain newline,
	 * CRLF endings come out as LF.
	 */
	private static void clean(String name) throws UnsupportedEncodingException, IOException {
		FileInputStream stream = new FileInputStream(name);
		String encoding = getXMLEncoding(name);
		InputStreamReader input = new InputStreamReader(stream, encoding);
		BufferedReader buffer = new BufferedReader(input);
		FileOutputStream output = new FileOutputStream(name+".tmp"); //$NON-NLS-1$
		String line = buffer.readLine();
		while (line != null) {
			// Each line is filtered by validChars before being written back in the same encoding.
			line = validChars(line)+"\n"; //$NON-NLS-1$
			output.write(line.getBytes(encoding));
			line = buffer.readLine();
		}
		output.close();
		input.close();
		String backup = name + ".bak"; //$NON-NLS-1$
		// For a name like mem.tmx the backup name becomes mem.~tmx; a name without any dot keeps
		// the mem.bak form.
		if(name.indexOf(".")!=-1 && name.lastIndexOf(".")<name.length()) //$NON-NLS-1$ //$NON-NLS-2$
			backup = name.substring(0,name.lastIndexOf("."))	 //$NON-NLS-1$
					+".~"+name.substring(name.lastIndexOf(".")+1);	 //$NON-NLS-1$ //$NON-NLS-2$
		File f = new File(backup);
		// Any earlier backup is deleted first so the rename of the current file onto that name is
		// not blocked by an existing file.
		if (f.exists()) {
			f.delete();
		}
		File original = new File(name);
		// The current file moves to the backup name, then the .tmp file takes over the current
		// name.
		original.renameTo(f);
		File ok = new File(name + ".tmp"); //$NON-NLS-1$
		original = null;
		original = new File(name);
		ok.renameTo(original);	
	}

	private static String validChars(String input) {
		StringBuffer buffer = new StringBuffer();
		int length = input.length();
		for (int i = 0; i < length; i++) {
			char c = input.charAt(i);
			if (c == 0x9 || c == 0xA || c == 0xD
					|| (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD)) {
				buffer.append(c);
			} else {
				if ((c >= 0x7F && c <= 0x84)
						|| (c >= 0x86 && c <= 0x9F)
						|| (c >= 0xFDD0 && c <= 0xFDDF)) {	
					buffer.append("&#x"+Integer.toHexString(c)+";"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (c >= 0xDC00 && c <= 0xDFFF) {
					buffer.append(input.substring(i,i+1));
				} else if (c >= 0xD800 && c <= 0xDBFF) {
					buffer.append(input.substring(i,i+1));
				}
			
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Overwrites userdata.xml with all of doc, so entries added in earlier calls are written again
	 * each time.
	 */
	private void saveData() throws FileNotFoundException, IOException {
		FileOutputStream output = new FileOutputStream(Preferences.getPreferencesDir() + "userdata.xml"); //$NON-NLS-1$
		XMLOutputter outputter = new XMLOutputter();
		outputter.output(doc, output);
		output.close();
	}

	/**
	 * A missing file is first created with empty customers, projects and subjects lists, so the
	 * getChild calls below find all three elements.
	 */
	private void loadData() throws IOException, SAXException {
		File f = new File(Preferences.getPreferencesDir() + "userdata.xml"); //$NON-NLS-1$
		if (!f.exists()) {
			FileOutputStream out = new FileOutputStream(f.getAbsolutePath());
			out.write("<preferences><customers/><projects/><subjects/></preferences>".getBytes("UTF-8"));//$NON-NLS-1$ //$NON-NLS-2$
			out.close();
		}
		SAXBuilder builder = new SAXBuilder();
		doc = builder.build(f.getAbsolutePath());
		Element root = doc.getRootElement();
		
		customersRoot = root.getChild("customers"); //$NON-NLS-1$
		// The TreeSet removes duplicates and sorts the names, so stored entries B, A, B give a
		// combo listing A then B.
		customersTree = new TreeSet<String>();
		List<Element> clist = customersRoot.getChildren();
		Iterator<Element> it = clist.iterator();
		while (it.hasNext()) {
			customersTree.add(it.next().getText());
		}
		Iterator<String> is = customersTree.iterator(); 
		while (is.hasNext()) {
			customersCombo.add(is.next());
		}
		projectsRoot = root.getChild("projects"); //$NON-NLS-1$
		projectsTree = new TreeSet<String>();
		List<Element> plist = projectsRoot.getChildren();
		it = plist.iterator();
		while (it.hasNext()) {
			projectsTree.add(it.next().getText());
		}
		is = projectsTree.iterator(); 
		while (is.hasNext()) {
			projectsCombo.add(is.next());
		}
		subjectsRoot = root.getChild("subjects"); //$NON-NLS-1$
		subjectTree = new TreeSet<String>();
		List<Element> slist = subjectsRoot.getChildren();
		it = slist.iterator();
		while (it.hasNext()) {
			subjectTree.add(it.next().getText());
		}
		is = subjectTree.iterator(); 
		while (is.hasNext()) {
			subjectsCombo.add(is.next());
		}
	}

	/**
	 * Falls back to UTF-8 when no byte order mark and no encoding declaration is found, or when
	 * reading fails, in which case the stack trace is printed.
	 */
	private static String getXMLEncoding(String fName) {
		String res = "UTF-8"; //$NON-NLS-1$
		
		try {
			// check for BOM and ZWNBS characters
			FileInputStream inputStream = new FileInputStream(fName);
			byte array[]= new byte[2];
			inputStream.read(array);
			inputStream.close();
			byte lt[] = "<".getBytes(); //$NON-NLS-1$
			byte feff[] = { (byte)0xFF, (byte)0xFE };
			byte fffe[] = { (byte)0xFE, (byte)0xFF };
			// Only when the first byte is not '<' are the two bytes checked: FE FF gives UTF-16BE
			// and FF FE gives UTF-16LE; a UTF-8 mark matches neither, and the line then fails the
			// "<?" test below, so the result stays UTF-8.
			if (array[0] != lt[0]) {
				if (array[0] == fffe[0] && array[1] == fffe[1]) {
					return "UTF-16BE"; //$NON-NLS-1$
				}
				if (array[0] == feff[0] && array[1] == feff[1]) {
					return "UTF-16LE"; //$NON-NLS-1$
				}
			}
			
			// This first line is read with FileReader in the platform default charset, which is
			// enough for an ASCII declaration.
			FileReader input = new FileReader(fName);
			BufferedReader buffer = new BufferedReader(input);
			String line = buffer.readLine();
			input.close();

			if (line.startsWith("<?")) { //$NON-NLS-1$
				line = line.substring(2, line.indexOf("?>")); //$NON-NLS-1$
				// Single quotes become double quotes so both quoting styles are cut the same way:
				// the token encoding='ISO-8859-1' yields ISO-8859-1, taken between the token's
				// first and last double quote.
				line = line.replaceAll("'", "\""); //$NON-NLS-1$ //$NON-NLS-2$
				StringTokenizer tokenizer = new StringTokenizer(line);
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if (token.startsWith("encoding")) { //$NON-NLS-1$
						res = token.substring(token.indexOf("\"")+1, token.lastIndexOf("\"")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the exact lowercase spelling utf-8 is changed to UTF-8; any other spelling is
		// returned as found.
		if (res.equals("utf-8")) { //$NON-NLS-1$
			res = "UTF-8"; //$NON-NLS-1$
		}
		return res;
	}

	/**
	 * Blocks the caller until the shell is disposed, either by the Close button or by the window
	 * trim.
	 */
	public void show(){
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
			      display.sleep();
		}
	}

}
