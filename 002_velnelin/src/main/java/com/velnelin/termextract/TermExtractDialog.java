/*
 * Collects the inputs for a term extraction run in a modal SWT dialog, runs the extraction, and
 * writes the terms the user keeps to a glossary file. The constructor builds every widget and
 * wires its listeners. The caller then calls show, which pumps events until the shell is disposed,
 * and afterwards reads wasCancelled and getFileName. The Extract button drives the whole path: it
 * checks the fields, hands them to TermExtractor, turns the returned counts into Concept objects
 * for ConceptSelectionDialog, and saves the chosen terms with TermExtractor.saveAsGlossML. The
 * last source language used is stored under the termExtract preferences and restored the next time
 * the dialog is built.
 */
package com.velnelin.termextract;

import com.velnelin.conversion.EncodingResolver;
import com.velnelin.conversion.FileFormats;
import com.velnelin.util.CommonFunctions;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class TermExtractDialog extends Dialog {
	
	Shell shell;
	/**
	 * Path of the written glossary. It is set only when the save succeeds with the open-file box
	 * checked, and the Close button resets it to null. Both openFile() and getFileName() return
	 * it.
	 */
	String fileName;
	Display display;

	private Text sourceNameText;
	private Text targetText;
	private Combo sourceFormatCombo;
	private Combo sourceEncCombo;
	private Button openFile;
	private Combo sourceLangsCombo;
	private Spinner numMinF;
	private Spinner numMaxF;
	private Spinner numMinW;
	private Spinner numMaxW;
	
	/**
	 * Starts true and becomes false only at the end of the Extract handler. That point is reached
	 * even when the concept list was cancelled or saving failed. Closing with the Close button or
	 * the window trim leaves it true.
	 */
	private boolean cancelled;

	public TermExtractDialog(Shell parent) {
		super(parent, SWT.NONE);
		cancelled = true;
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout());
		shell.setText(Messages.getString("TermExtractDialog.0")); //$NON-NLS-1$
		display = shell.getDisplay();
		
		Composite filesComposite = new Composite(shell, SWT.NONE);
		filesComposite.setLayout(new GridLayout(3, false));
		filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
		sourceNameLabel.setText(Messages.getString("TermExtractDialog.1")); //$NON-NLS-1$
		
		sourceNameText = new Text(filesComposite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		sourceNameText.setLayoutData(data);
		
		Button browseSource = new Button(filesComposite, SWT.PUSH);
		browseSource.setText(Messages.getString("TermExtractDialog.2")); //$NON-NLS-1$
		browseSource.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// empty
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				// The last folder is read and saved under the same anchovy.xml key as the target
				// browser below, so both file dialogs open in the folder last used by either.
				fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
				fd.setFilterExtensions(FileFormats.getMonolingualExtensions());
				fd.setFilterNames(FileFormats.getMonolingualExtensionNames());
				String name = fd.open();
				if (name == null) {
					return;
				}
				DirectoryTracker.saveDirectory(fd.getFilterPath(), "anchovy.xml"); //$NON-NLS-1$
				sourceNameText.setText(name);
				// A null result from format detection clears the format combo, so the Extract
				// checks force the user to pick a format by hand.
				String format = FileFormats.detectFormat(name);
				if (format != null) {
					sourceFormatCombo.setText(format);
				}
				else {
					sourceFormatCombo.setText(""); //$NON-NLS-1$
				}
				// The target is proposed by appending .gls to the full source path, so report.docx
				// becomes report.docx.gls.
				targetText.setText(name+".gls"); //$NON-NLS-1$
				// When an encoding is resolved, the combo is enabled to select it and then
				// disabled again only if isFixedEncoding reports the format's encoding as fixed.
				// When none is resolved, the combo stays enabled for a manual choice.
				String encoding = EncodingResolver.getEncoding(name, format);
				if (encoding != null) {
					sourceEncCombo.setEnabled(true);
					sourceEncCombo.select(CommonFunctions.indexOf(sourceEncCombo.getItems(), encoding));
					sourceEncCombo.setText(encoding);
					sourceEncCombo.setEnabled(!EncodingResolver.isFixedEncoding(format));
				} else {
					sourceEncCombo.setEnabled(true);
				}
			}
		});

		Label targetNameLabel = new Label(filesComposite, SWT.NONE);
		targetNameLabel.setText(Messages.getString("TermExtractDialog.3")); //$NON-NLS-1$
		
		targetText = new Text(filesComposite, SWT.BORDER);
		targetText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button browseTarget = new Button(filesComposite, SWT.PUSH);
		browseTarget.setText(Messages.getString("TermExtractDialog.4")); //$NON-NLS-1$
		browseTarget.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				String[] names = {Messages.getString("TermExtractDialog.5"), Messages.getString("TermExtractDialog.6")}; //$NON-NLS-1$ //$NON-NLS-2$
				String[] extensions = {"*.gls", "*.*"}; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
				fd.setFilterNames(names);
				fd.setFilterExtensions(extensions);
				String name = fd.open();
				if (name != null) {
					targetText.setText(name);
					DirectoryTracker.saveDirectory(fd.getFilterPath(), "anchovy.xml"); //$NON-NLS-1$
				}
		}});
		
		
		Composite middle = new Composite(shell, SWT.NONE);
		middle.setLayout(new GridLayout(2, false));
		middle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label sourceFormat = new Label(middle, SWT.NONE);
		sourceFormat.setText(Messages.getString("TermExtractDialog.7")); //$NON-NLS-1$
		
		sourceFormatCombo = new Combo(middle, SWT.DROP_DOWN | SWT.READ_ONLY);
		sourceFormatCombo.setItems(FileFormats.getMonolingualFormats());
		sourceFormatCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceFormatCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-resolves the encoding from the current source path and the newly chosen
				// format. Changing the format after browsing therefore updates both the encoding
				// and whether its combo is locked. Unlike the browse handler, this one only
				// selects and does not call setText.
				String sourceName = sourceNameText.getText();
				String format = sourceFormatCombo.getText();
				String encoding = EncodingResolver.getEncoding(sourceName, format);
				if (encoding != null) {
					sourceEncCombo.setEnabled(true);
					sourceEncCombo.select(CommonFunctions.indexOf(sourceEncCombo.getItems(), encoding));
					sourceEncCombo.setEnabled(!EncodingResolver.isFixedEncoding(format));
				} else {
					sourceEncCombo.setEnabled(true);
				}
			}
			
		});
		
		Label sourceLang = new Label(middle, SWT.LEFT);
		sourceLang.setText(Messages.getString("TermExtractDialog.8")); //$NON-NLS-1$
		
		sourceLangsCombo = new Combo(middle, SWT.DROP_DOWN | SWT.READ_ONLY | 1 << 23);
		sourceLangsCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceLangsCombo.setItems(TextUtil.getLanguageNames());
		
		Label sourceEncLabel = new Label(middle, SWT.NONE);
		sourceEncLabel.setText(Messages.getString("TermExtractDialog.9")); //$NON-NLS-1$

		sourceEncCombo = new Combo(middle, SWT.DROP_DOWN | SWT.READ_ONLY);
		sourceEncCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceEncCombo.setItems(TextUtil.getPageCodes());
		
		Composite optionsComposite = new Composite(shell, SWT.NONE);
		optionsComposite.setLayout(new GridLayout(2, false));
		optionsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label minwLabel = new Label(optionsComposite, SWT.NONE);
		minwLabel.setText(Messages.getString("TermExtractDialog.10")); //$NON-NLS-1$
		
		numMinW = new Spinner(optionsComposite, SWT.BORDER);
		numMinW.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The default limits are terms of 1 to 5 words that occur 3 to 100 times. The frequency
		// spinners have no upper limit, unlike SWT's default range of 0 to 100.
		numMinW.setSelection(1);
		
		Label maxwLabel = new Label(optionsComposite, SWT.NONE);
		maxwLabel.setText(Messages.getString("TermExtractDialog.11")); //$NON-NLS-1$
		
		numMaxW = new Spinner(optionsComposite, SWT.BORDER);
		numMaxW.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		numMaxW.setSelection(5);
		
		Label minfLabel = new Label(optionsComposite, SWT.NONE);
		minfLabel.setText(Messages.getString("TermExtractDialog.12")); //$NON-NLS-1$
		
		numMinF = new Spinner(optionsComposite, SWT.BORDER);
		numMinF.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		numMinF.setMaximum(Integer.MAX_VALUE);
		numMinF.setSelection(3);
		
		Label maxfLabel = new Label(optionsComposite, SWT.NONE);
		maxfLabel.setText(Messages.getString("TermExtractDialog.13")); //$NON-NLS-1$
		
		numMaxF = new Spinner(optionsComposite, SWT.BORDER);
		numMaxF.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		numMaxF.setMaximum(Integer.MAX_VALUE);
		numMaxF.setSelection(100);
		
		// When this box is checked, a successful save stores the target path in fileName for the
		// caller to open.
		openFile = new Button(shell, SWT.CHECK);
		openFile.setText(Messages.getString("TermExtractDialog.14")); //$NON-NLS-1$
		openFile.setSelection(true);
		
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button extractButton = new Button(bottom, SWT.PUSH);
		extractButton.setText(Messages.getString("TermExtractDialog.15")); //$NON-NLS-1$
		extractButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		extractButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The five checks run in this order. The first empty field shows its warning and
				// returns, leaving the dialog open for correction.
				if (sourceNameText.getText().equals("")) { //$NON-NLS-1$
					MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					abox.setMessage(Messages.getString("TermExtractDialog.17")); //$NON-NLS-1$
					abox.open();
					return;
				}
				if (targetText.getText().equals("")) { //$NON-NLS-1$
					MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					abox.setMessage(Messages.getString("TermExtractDialog.19")); //$NON-NLS-1$
					abox.open();
					return;
				}
				if (sourceLangsCombo.getText().equals("")) { //$NON-NLS-1$
					MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					abox.setMessage(Messages.getString("TermExtractDialog.21")); //$NON-NLS-1$
					abox.open();
					return;
				}
				if (sourceFormatCombo.getText().equals("")) { //$NON-NLS-1$
					MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					abox.setMessage(Messages.getString("TermExtractDialog.23")); //$NON-NLS-1$
					abox.open();
					return;
				}
				if (sourceEncCombo.getText().equals("")) { //$NON-NLS-1$
					MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					abox.setMessage(Messages.getString("TermExtractDialog.25")); //$NON-NLS-1$
					abox.open();
					return;
				}
				// A new extractor is made per click, because its concept table keeps accumulating
				// across extract calls on the same instance.
				TermExtractor extractor = new TermExtractor();
				Vector<String> result = extractor.extract(sourceNameText.getText(), TextUtil.getLanguageCode(sourceLangsCombo.getText()), 
						sourceEncCombo.getText(), sourceFormatCombo.getText(),
						numMinW.getSelection(), numMaxW.getSelection(), numMinF.getSelection(), numMaxF.getSelection());
				// Index 0 holds the status code, with 0 meaning success. Any other value shows the
				// message from index 1 in an error box, and the dialog stays open.
				if (!"0".equals(result.get(0))) { //$NON-NLS-1$
					MessageBox abox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					abox.setMessage(result.get(1));
					abox.open();
					return;
				}
				// The term-to-count table is copied into Concept objects for the selection list.
				// Hashtable keys come out in no set order.
				Hashtable<String, Integer> items = extractor.getConcepts();
				Vector<Concept> extractedItems = new Vector<Concept>();
				Enumeration<String> extractedTerms = items.keys();
				while (extractedTerms.hasMoreElements()) {
					String key = extractedTerms.nextElement();
					extractedItems.add(new Concept(key, items.get(key).intValue()));
				}
				ConceptSelectionDialog list = new ConceptSelectionDialog(shell, extractedItems);
				list.show();
				// Nothing is written unless the user confirms the list; getItems then supplies the
				// kept term strings.
				if (!list.wasCancelled()) {
					Vector<String> selectedConcepts = list.getItems();
					try {
						String lang = TextUtil.getLanguageCode(sourceLangsCombo.getText());
						TermExtractor.saveAsGlossML(targetText.getText(), selectedConcepts, lang);
						MessageBox abox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
						abox.setMessage(Messages.getString("TermExtractDialog.26")); //$NON-NLS-1$
						abox.open();
						if (openFile.getSelection()) {
							fileName = targetText.getText();
						}
						// The language is remembered only after a successful save inside the same
						// try, so a failed write leaves the stored preference unchanged.
						Preferences prefs = Preferences.getInstance("anchovy.xml"); //$NON-NLS-1$
						prefs.save("termExtract", "sourceLanguage", lang); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (Exception ex) {
						MessageBox abox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						abox.setMessage(ex.getMessage());
						abox.open();
					}
				}
				// Reached once the concept list returns, whether it was confirmed, cancelled or
				// the save failed, so wasCancelled reports false in every one of these cases.
				cancelled = false;
				shell.close();
			}
		});
		
		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("TermExtractDialog.27")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Close leaves cancelled true and fileName null, so the caller has nothing to
				// open.
				fileName = null;
				shell.close();				
			}
		});
		// Restores the last stored source language by turning its code back into a display name.
		// Setting that text on the read-only combo selects it only if the name matches one of the
		// language items. Any exception leaves the combo empty.
		try {
			Preferences prefs = Preferences.getInstance("anchovy.xml"); //$NON-NLS-1$
			String lang = prefs.get("termExtract", "sourceLanguage", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!lang.equals("")) { //$NON-NLS-1$
				sourceLangsCombo.setText(TextUtil.getLanguageName(lang));
			}
		} catch (Exception ex) {
			// unimportant, assume no preference
		}
		// Packing last sizes the shell to the finished widgets; the source field's 200-pixel width
		// hint sets the preferred width of the file row.
		shell.pack();

	}

	/**
	 * Same value as getFileName: the glossary path to open, or null.
	 */
	public String openFile() {
		return fileName;
	}

	/**
	 * Blocks in a local event loop until either button or the window trim disposes the shell. The
	 * getters must be read only after this returns.
	 */
	public void show() {		
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	public String getFileName() {
		return fileName;
	}
}
