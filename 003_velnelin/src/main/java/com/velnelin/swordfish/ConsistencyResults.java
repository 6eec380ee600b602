/*
 * Shows a modeless, resizable table of segments where a glossary term appears in the source text
 * but its glossary translation is missing from a non-empty target. show() opens the window, loads
 * source/target term pairs from a TBX glossary into two parallel vectors with buildTermTable,
 * fills the table with analyseTerms, and then runs an event loop until the window is disposed.
 * Each row's first column holds a 1-based segment number. jump() parses that number and passes it
 * to the owning editor's gotoSegment. The window's size and position are saved to the preferences
 * file on close and restored on the next construction.
 */
package com.velnelin.swordfish;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ConsistencyResults extends Dialog {

	Shell shell;
	Table termsTable;
	/**
	 * Segment elements with a "source" child and an optional "target" child; a segment's position
	 * here, plus one, is the number shown in the table and passed to gotoSegment.
	 */
	Vector<Element> segments;
	/**
	 * Parallel to targetTerms: index j in both holds one glossary entry, so the two vectors must
	 * always be added to together.
	 */
	Vector<String> sourceTerms;
	Vector<String> targetTerms;
	Button gotoButton;
	Display display;
	String sourceFile;
	String sourceLang;
	String targetLang;
	String catalog;
	
	private Swordfish owner;

	ConsistencyResults(Shell parent,Swordfish _owner,Vector<Element> vec,String termFile,String catalog,String srcLang,String tgtLang) {
		super(parent, SWT.NONE);
		owner = _owner;
		segments = vec;
		sourceFile = termFile;
		this.catalog = catalog;
		sourceLang = srcLang;
		targetLang = tgtLang;

		shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.MODELESS | SWT.RESIZE);
		shell.setText(Messages.getString("ConcordanceReport.20")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(1, true));
		// Saves size and location under the "consistencyResults" key; the constructor reads the
		// same four keys back.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				Hashtable<String,String> defaultValues = new Hashtable<String,String>();
				defaultValues.put("width",""+shell.getSize().x);
				defaultValues.put("height",""+shell.getSize().y);
				defaultValues.put("locx",""+shell.getLocation().x);
				defaultValues.put("locy",""+shell.getLocation().y);
				try
				{
					Preferences prefs = Preferences.getInstance(Constants.preferences);
					prefs.save("consistencyResults", defaultValues);
				}
				catch(Exception except)
				{
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					box.setMessage(except.getMessage());
					box.open();
				}
			}
		});


		display = shell.getDisplay();
		Group upperPanel = new Group(shell, SWT.CENTER);
		upperPanel.setLayout(new GridLayout());
		GridData upperGroup = new GridData(GridData.FILL_BOTH);
		upperGroup.widthHint = 400;
		upperGroup.heightHint = 200;
		upperPanel.setLayoutData(upperGroup);
		termsTable = new Table(upperPanel, SWT.FULL_SELECTION | SWT.BORDER
				| SWT.V_SCROLL | SWT.MULTI);
		termsTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		termsTable.setHeaderVisible(true);
		final TableColumn segnum = new TableColumn(termsTable, SWT.NONE);
		segnum.setText(Messages.getString("ConcordanceReport.15"));
		final TableColumn sourceCol = new TableColumn(termsTable, SWT.NONE);
		final TableColumn targetCol = new TableColumn(termsTable, SWT.NONE);
		sourceCol.setText(Messages.getString("ConcordanceReport.19"));
		targetCol.setText(Messages.getString("ConcordanceReport.18"));
		
		ControlAdapter controlResized = new ControlAdapter(){
			public void controlResized(ControlEvent e) {
				// Splits the client width one fifth / two fifths / two fifths with integer
				// division, e.g. 403 pixels gives 80, 160 and 160, leaving 3 pixels unused.
				int totalwidht = termsTable.getClientArea().width;
				segnum.setWidth(totalwidht/5);
				sourceCol.setWidth(totalwidht/5*2);
				targetCol.setWidth(totalwidht/5*2);
			}
			
		};
        termsTable.addControlListener(controlResized);

		termsTable.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent event) {
				if(event.character=='\n' || event.character=='\r')
					{
						// Marks the Enter key as consumed so this handler alone acts on it and
						// opens the selected segment.
						event.doit=false;
						jump();
					}
			}
			public void keyReleased(KeyEvent event) {
				
			}
		});

		termsTable.addMouseListener(new MouseListener(){

			public void mouseDoubleClick(MouseEvent e) {
				jump();
			}

			public void mouseDown(MouseEvent e) {}

			public void mouseUp(MouseEvent e) {}

		});

		Composite composite = new Composite(shell, SWT.BORDER);
		composite.setLayout(new GridLayout(3,true));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		gotoButton = new Button(composite,SWT.PUSH);
		gotoButton.setText(Messages.getString("ConcordanceReport.17"));
		gotoButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		gotoButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				jump();
			}
		});

		Button refreshButton = new Button(composite,SWT.PUSH);
		refreshButton.setText(Messages.getString("ConcordanceReport.14"));
		refreshButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				analyseTerms();
			}
		});

		Button closeButton = new Button(composite,SWT.PUSH);
		closeButton.setText(Messages.getString("ConcordanceReport.10"));
		closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();				
			}
		});

		// Pressing Enter while the shell has focus triggers the same jump() as the button and a
		// double-click.
		shell.setDefaultButton(gotoButton);
		composite.layout();
		composite.pack();
		shell.pack();

		// Any failure here, such as no saved entry or a non-numeric value, is ignored and the
		// packed size from shell.pack() is kept.
		try
		{
			Preferences prefs = Preferences.getInstance(Constants.preferences);
			Hashtable<String,String> defaultValues = prefs.get("consistencyResults");
			shell.setSize(Integer.parseInt(defaultValues.get("width")),
			Integer.parseInt(defaultValues.get("height")));
			shell.setLocation(Integer.parseInt(defaultValues.get("locx")),
			Integer.parseInt(defaultValues.get("locy")));
		}
		catch(Exception except)
		{}		

		// Widths are set once here because the size restored above may differ from the packed
		// size.
		int totalwidht = termsTable.getClientArea().width;
		segnum.setWidth(totalwidht/5);
		sourceCol.setWidth(totalwidht/5*2);
		targetCol.setWidth(totalwidht/5*2);
	}

	/**
	 * Blocks the caller until the window is closed, because the loop below dispatches events until
	 * the shell is disposed.
	 */
	public void show() {
		shell.open();
		// The shell is already open here, so the progress dialog in analyseTerms has a visible
		// parent; if loading fails, the error is shown and the window closes.
		try {
			buildTermTable(sourceFile);
			analyseTerms();
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox mbox = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			mbox.setMessage(e.getMessage());
			mbox.open();
			shell.close();
		}
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Scans the entry's langSet children in order and returns the text of tig/term from the first
	 * one whose xml:lang matches; returns "" when no match has both a tig and a term.
	 */
	public String getTerm(Element te, String lang) {
		List<Element> langSets = te.getChildren("langSet");
		Iterator<Element> it = langSets.iterator();
		while (it.hasNext()) {
			Element langSet = it.next();
			if (langSet.getAttributeValue("xml:lang").equals(lang)) {
				Element tig = langSet.getChild("tig");
				if (tig != null) {
					Element term = tig.getChild("term");
					if(term != null)
						return TextUtil.extractText(term);
				}
			}
		}

		return "";
	}

	/**
	 * Keeps only entries that have a term in both languages, so the two vectors stay the same
	 * length and aligned.
	 */
	private void buildTermTable(String termFile) throws Exception {
		sourceTerms = new Vector<String>();
		targetTerms = new Vector<String>();
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(catalog));
		Document document = builder.build(termFile);
		Element root = document.getRootElement();
		// Only a root named martif with type="TBX" is accepted; any other root throws, and show()
		// reports the error and closes the window.
		if(root.getName().equals("martif") && root.getAttributeValue("type").equals("TBX"))
		{
			Element text = root.getChild("text");
			Element body = text.getChild("body");
			if(body!=null)
			{
				List<Element> teList = body.getChildren("termEntry");
				Iterator<Element> teIt = teList.iterator();
				while(teIt.hasNext())
				{
					Element te = teIt.next();

					String sourceTerm = getTerm(te, sourceLang);
					String targetTerm = getTerm(te, targetLang);

					// Entries missing either side are skipped, because a one-sided entry cannot be
					// checked against a translation.
					if(!sourceTerm.equals("") && !targetTerm.equals(""))
					{
						sourceTerms.add(sourceTerm);
						targetTerms.add(targetTerm);
					}
				}
			}
		}
		else
		{
			throw new Exception("");	//$NON-NLS-1$
		}
	}

	/**
	 * Rebuilds the table from scratch, so Refresh reflects edits made to the segments since the
	 * last run.
	 */
	void analyseTerms() {
		termsTable.removeAll();
		int size = segments.size();
		ProgressDialog progress = new ProgressDialog(shell, Messages.getString("ConcordanceReport.21"), "", ProgressDialog.DOUBLE_BARS);
		progress.open();
		MessageFormat mf = new MessageFormat(Messages.getString("ConcordanceReport.23"));
		for(int i=0; i<size;i++)
		{
			// Outer bar as a percentage of segments, e.g. segment index 5 of 20 gives 25; with no
			// segments the loop body never runs.
			progress.updateCenterProgress(i*100/size);
			Object[] args={i+""};
			progress.updateProgressMessage(mf.format(args));
			Element e = segments.get(i);
			Element source = e.getChild("source");
			String sourceText = TextUtil.extractText(source);
			// With no term pairs the inner loop never runs, so j*100/termCount is never evaluated
			// with a zero divisor.
			int termCount = sourceTerms.size();
			for(int j=0; j<termCount;j++)
			{
				progress.updateProgress(j*100/termCount);
				String sourceTerm = sourceTerms.get(j);
				String targetTerm = targetTerms.get(j);
				if(containsTerm(sourceText,sourceTerm))
				{
					Element target = e.getChild("target");
					String targetText = target == null ? "" : TextUtil.extractText(target);
					// Reports only when the target has text and lacks the expected term;
					// untranslated segments with an empty target produce no row.
					if(!containsTerm(targetText,targetTerm) && !targetText.equals(""))
					{
						String[] values = new String[3];
						// Stored 1-based, so jump() can hand the parsed value straight to
						// gotoSegment.
						values[0] = new Integer(i+1).toString();
						values[1] = sourceTerm;
						values[2] = targetTerm;
						setTableItem(values);
					}
				}
			}
		}
		progress.close();
	}

	// Case-insensitive check of each occurrence; one must not be part of a longer word
	private static boolean containsTerm(String text, String term) {
		String lowerText = text.toLowerCase();
		String lowerTerm = term.toLowerCase();
		int idxTerm = lowerText.indexOf(lowerTerm);
		while(idxTerm>=0)
		{
			// A space stands for "nothing there", so a match at the very start or end of the text
			// counts as bounded.
			char prevChar = ' ';
			char nextChar = ' ';
			if(idxTerm>0)
			{
				prevChar = text.charAt(idxTerm-1);
			}

			if(idxTerm+term.length() < text.length())
				nextChar = text.charAt(idxTerm+term.length());

			// Example: term "printer" in "the printer, ok" has ' ' before and ',' after, so it
			// matches; in "Printers" the following 's' is a letter, so that occurrence is
			// rejected.
			if(validContainsChar(prevChar) && validContainsChar(nextChar))
				return true;

			// Searching again from idxTerm+1 lets a later occurrence, or an overlapping one, still
			// qualify after an embedded one is rejected.
			idxTerm = lowerText.indexOf(lowerTerm, idxTerm+1);
		}

		return false;
	}

	/**
	 * Letters, digits and '@' count as part of a word, so a term next to any of them is not a
	 * whole-word match; every other character is a boundary.
	 */
	private static boolean validContainsChar(char ch) {
		if(!Character.isLetterOrDigit(ch) && ch!='@')
		{
			return true;
		}
		return false;
	}

	private void setTableItem(String[] values) {
		TableItem item = new TableItem(termsTable, SWT.NONE);
		item.setText(values);
	}

	void jump()
	{	
		int idx = termsTable.getSelectionIndex();
		
		// With no row selected, the dialog is hidden while the warning is open and is shown again
		// afterwards; nothing else happens.
		if(idx==-1){
			shell.setVisible(false);
			MessageBox box = new MessageBox(shell,
			SWT.OK | SWT.ICON_WARNING);
			box.setMessage(Messages.getString("ConcordanceReport.16"));
			box.open();
			shell.setVisible(true);
			return;
		}
		
		TableItem[] item = termsTable.getSelection();
		// Only the first selected row is used, even though the table allows multiple selection.
		int segNum = Integer.parseInt(item[0].getText(0));
		owner.gotoSegment(segNum);
		// Returns focus to the table, so Enter and double-click keep working for the next row.
		termsTable.setFocus();
	}
}
