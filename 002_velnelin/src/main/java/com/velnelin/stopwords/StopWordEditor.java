/*
 * Edits the stop words of one language set. Picking a set name in the combo loads that set's words
 * into a single-column table. The Add, Edit and Delete word buttons change only the table rows. OK
 * copies the rows in table order and writes them through StopWordsManager.saveWords, which also
 * saves the file, while Cancel closes without writing. The manage button opens LangSetManager,
 * then reloads the manager and the combo so that sets changed there appear here.
 */
package com.velnelin.stopwords;

import com.velnelin.dialogs.InputTextDialog;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class StopWordEditor extends Dialog {

	Display display;
	Shell shell;
	Table wordList;
	String resultLanguages;
	/**
	 * Stays null until OK is pressed, then holds the words in the order of the table rows.
	 */
	String[] resultStopWords;
	private Combo langSetsCombo;
	/**
	 * Words of the set last chosen in the combo, as loaded from the manager in sorted order.
	 */
	protected String[] stopwords;
	/**
	 * Replaced after LangSetManager closes, because that dialog saves through its own manager
	 * instance.
	 */
	private StopWordsManager manager;

	public StopWordEditor(Shell parent) throws SAXException, IOException, ParserConfigurationException {
		super(parent, SWT.NONE);
		resultLanguages = "";
		resultStopWords = null;
		manager = new StopWordsManager();
		// Create the window of the dialog
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("StopWordEditor.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());

		display = shell.getDisplay();

		Composite langComposite = new Composite(shell, SWT.NONE);
		langComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		langComposite.setLayout(new GridLayout(3, false));

		Label langLabel = new Label(langComposite, SWT.NONE);
		langLabel.setText(Messages.getString("StopWordEditor.1")); //$NON-NLS-1$

		langSetsCombo = new Combo(langComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo starts with the sorted set names, and nothing is selected until the user picks
		// one.
		langSetsCombo.setItems(manager.getLangSetNames());
		langSetsCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		langSetsCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Runs each time the combo text changes. The table is cleared before it is
				// refilled so that words from the previously chosen set do not remain. A name with
				// no matching set gives an empty list.
				stopwords = manager.getStopWordsByName(langSetsCombo.getText());
				wordList.removeAll();
				for (int i = 0; i < stopwords.length; i++) {
					TableItem item = new TableItem(wordList, SWT.NONE);
					item.setText(stopwords[i]);
				}
			}
		});

		Button manageLangSets = new Button(langComposite, SWT.PUSH);
		manageLangSets.setText(Messages.getString("StopWordEditor.2")); //$NON-NLS-1$
		manageLangSets.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		manageLangSets.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// LangSetManager saves through its own manager, so this dialog's manager is
					// read again from the saved file before the combo is refreshed.
					LangSetManager langManager = new LangSetManager(shell);
					langManager.show();
					manager = new StopWordsManager();
					langSetsCombo.setItems(manager.getLangSetNames());
				} catch (Exception ex) {
					MessageBox abox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					abox.setMessage(ex.getMessage());
					abox.open();
				}
			}
		});

		// Headerless table with one column that lists the words; its height is fixed at 150
		// pixels.
		wordList = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData tableData = new GridData(GridData.FILL_HORIZONTAL);
		tableData.heightHint = 150;
		wordList.setLayoutData(tableData);
		wordList.setLinesVisible(true);
		wordList.setHeaderVisible(false);

		TableColumn words = new TableColumn(wordList, SWT.NONE);

		Composite wordButtons = new Composite(shell, SWT.NONE);
		wordButtons.setLayout(new GridLayout(3, true));
		wordButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button addWord = new Button(wordButtons, SWT.PUSH);
		addWord.setText(Messages.getString("StopWordEditor.3")); //$NON-NLS-1$
		addWord.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addWord.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				InputTextDialog editWord = new InputTextDialog(shell, Messages.getString("StopWordEditor.10"), ""); //$NON-NLS-1$ //$NON-NLS-2$
				// A word is added only when the input dialog returns SWT.OK. Empty text is not
				// rejected here.
				if (editWord.show() == SWT.OK) {
					TableItem item = new TableItem(wordList, SWT.NONE);
					item.setText(editWord.getValue());
				}
			}

		});

		Button editWord = new Button(wordButtons, SWT.PUSH);
		editWord.setText(Messages.getString("StopWordEditor.4")); //$NON-NLS-1$
		editWord.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editWord.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// With no row selected the click is ignored, and no warning is shown.
				if (wordList.getSelectionCount() > 0) {
					TableItem item = wordList.getItem(wordList.getSelectionIndex());
					InputTextDialog eWord = new InputTextDialog(shell, Messages.getString("StopWordEditor.10"), item.getText()); //$NON-NLS-1$
					if (eWord.show() == SWT.OK) {
						item.setText(eWord.getValue());
					}
				}
			}

		});

		Button delWord = new Button(wordButtons, SWT.PUSH);
		delWord.setText(Messages.getString("StopWordEditor.5")); //$NON-NLS-1$
		delWord.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		delWord.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (wordList.getSelectionCount() > 0) {
					// Removes only the table row; the file changes only when OK is pressed.
					wordList.remove(wordList.getSelectionIndex());
				}
			}

		});

		Composite buttonsComposite = new Composite(shell, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout(2, true));
		buttonsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button okbutton = new Button(buttonsComposite, SWT.PUSH);
		okbutton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okbutton.setText(Messages.getString("StopWordEditor.6")); //$NON-NLS-1$
		okbutton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Empty combo text means no set has been chosen. The user is warned and the dialog
				// stays open.
				if (langSetsCombo.getText().equals("")) { //$NON-NLS-1$
					MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					abox.setMessage(Messages.getString("StopWordEditor.8")); //$NON-NLS-1$
					abox.open();
					return;
				}
				// The array is sized to the row count and filled in row order; for example, three
				// rows "a", "c", "b" are saved in that same order.
				resultStopWords = new String[wordList.getItemCount()];
				for (int i = 0; i < resultStopWords.length; i++) {
					resultStopWords[i] = wordList.getItem(i).getText();
				}
				try {
					manager.saveWords(langSetsCombo.getText(), resultStopWords);
				} catch (IOException e2) {
					MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					abox.setMessage(e2.getMessage());
					abox.open();
				}
				shell.close();
			}
		});

		Button cancel = new Button(buttonsComposite, SWT.PUSH);
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.setText(Messages.getString("StopWordEditor.9")); //$NON-NLS-1$
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		shell.pack();

		// Done after pack() because the client area has its final width only then; this makes the
		// single column fill the table.
		words.setWidth(wordList.getClientArea().width);

	}

	/**
	 * Blocks the caller until the shell is disposed by OK, Cancel or the window close.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
