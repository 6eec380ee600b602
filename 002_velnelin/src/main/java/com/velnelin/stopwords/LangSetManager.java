/*
 * Shows every language set of the stop word file in a two-column table of name and languages, and
 * lets the user add, edit or delete a set. The Add and Edit buttons open a LangSetEditor; Delete
 * acts on the selected row. Each change goes to the shared StopWordsManager, is saved to the file
 * at once, and then the table is rebuilt by loadSets. loadSets also replaces the manager with a
 * fresh one read from the saved file. Any exception during a change is shown in an error box, and
 * the dialog stays open.
 */
package com.velnelin.stopwords;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

public class LangSetManager extends Dialog {

	private Shell shell;
	private Display display;
	private Table table;
	/**
	 * Set by loadSets rather than the constructor, so it always holds the state of the file as
	 * last saved.
	 */
	private StopWordsManager manager;
	
	public LangSetManager(Shell parent) throws SAXException, IOException, ParserConfigurationException {
		super(parent,SWT.NONE);

		// Create the window of the dialog
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("LangSetManager.0"));
		shell.setLayout(new GridLayout());

		display = shell.getDisplay();
		
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.READ_ONLY);
		table.setLinesVisible( true );
		table.setHeaderVisible( true );
		GridData tableData = new GridData(GridData.FILL_BOTH);
		// Makes the table tall enough for ten rows before it scrolls.
		tableData.heightHint = table.getItemHeight() * 10;
		tableData.widthHint = 400;
		table.setLayoutData(tableData);
		
		TableColumn namesColumn = new TableColumn(table, SWT.NONE);
		namesColumn.setText(Messages.getString("LangSetManager.1"));
		namesColumn.setWidth(100);
		
		TableColumn langsColumn = new TableColumn(table, SWT.NONE);
		langsColumn.setText(Messages.getString("LangSetManager.2"));
		langsColumn.setWidth(500);
				
		// Must run before any button is pressed: it creates the manager that every handler below
		// uses, as well as filling the rows.
		loadSets();
	
		Composite middle = new Composite(shell, SWT.NONE);
		middle.setLayout(new GridLayout(3, true));
		middle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button add = new Button(middle, SWT.PUSH);
		add.setText(Messages.getString("LangSetManager.3")); //$NON-NLS-1$
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.addSelectionListener( new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				//Do Nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Empty name and languages give a blank editor for a new set.
				LangSetEditor editor = new LangSetEditor(shell, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
				editor.show();
				// On cancel nothing in the manager or the file changes.
				if (editor.wasCancelled()) {
					return;
				}
				try {
					String name = editor.getName();
					String langs = editor.getLanguages();
					// addLangSet returns silently if a set with this name already exists, so a
					// duplicate name leaves the file as it was, with no error shown.
					manager.addLangSet(name, langs);
					manager.saveStopWords();
					// loadSets only appends rows, so the old rows are cleared first; without this
					// every set would be listed twice.
					table.removeAll();
					loadSets();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
					return;
				}
			}
			
		});

		Button edit = new Button(middle, SWT.PUSH);
		edit.setText(Messages.getString("LangSetManager.6")); //$NON-NLS-1$
		edit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		edit.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {		
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The table is SWT.SINGLE, so there is at most one selected row, and index 0 below
				// is that row.
				if (table.getSelection().length==0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("LangSetManager.7")); //$NON-NLS-1$
					box.open();
					return;
				}
				TableItem item = table.getSelection()[0];
				
				// Column 0 holds the set name and column 1 its languages, so the editor opens with
				// the current values.
				LangSetEditor editor = new LangSetEditor(shell, item.getText(0), item.getText(1));
				editor.show();
				if (editor.wasCancelled()) {
					return;
				}
				try {
					String name = editor.getName();
					String langs = editor.getLanguages();
					// The set is looked up by its old name, which lets the editor rename it.
					manager.editLangSet(item.getText(0), name, langs);
					manager.saveStopWords();
					table.removeAll();
					loadSets();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
					return;
				}
			}
			
		});
		
		Button delete = new Button(middle, SWT.PUSH);
		delete.setText(Messages.getString("LangSetManager.8")); //$NON-NLS-1$
		delete.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		delete.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {		
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (table.getSelection().length==0) {
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("LangSetManager.9")); //$NON-NLS-1$
					box.open();
					return;
				}
				try {
					TableItem item = table.getSelection()[0];
					// The set is removed by the name in column 0, and there is no confirmation
					// step.
					manager.removeLangSet(item.getText(0));
					manager.saveStopWords();
					table.removeAll();
					loadSets();
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
					return;
				}
			}
			
		});
		
		shell.pack();
	}
	
	/**
	 * Reads the file again through a new StopWordsManager and appends one row per set name, in the
	 * sorted order that getLangSetNames returns.
	 */
	private void loadSets() throws SAXException, IOException, ParserConfigurationException {
		manager = new StopWordsManager();
		String[] names = manager.getLangSetNames();
		for (int i=0;i<names.length;i++) {
			TableItem item = new TableItem(table,SWT.NONE);
			item.setText(new String[] {names[i],manager.getLanguages(names[i])});
		}
	}

	/**
	 * Blocks the caller by running the event loop until the shell is disposed, so code after
	 * show() runs only once the dialog has closed.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
