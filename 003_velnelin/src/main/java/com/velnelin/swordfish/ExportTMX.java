/*
 * Shows a dialog that exports a file to TMX. The constructor builds every widget and proposes an
 * output path from the source file name, and show() opens the shell and runs the event loop until
 * it is disposed. The browse button may replace the proposed path. The export button passes the
 * source name, the chosen path, a Catalogue built from the catalog string and the checkbox state
 * to TMXExporter.export.
 */
package com.velnelin.swordfish;

import com.velnelin.tmserver.TMXExporter;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.xml.Catalogue;

import java.io.File;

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
import org.eclipse.swt.widgets.Text;

public class ExportTMX extends Dialog {

	/**
	 * Catalogue location, turned into a Catalogue only when export is pressed, so a bad value
	 * shows up then as an error box rather than at construction.
	 */
	String catalog;
	Shell shell;
	Display display;
	String filename;
	Text text;
	Button level1;
	
	public ExportTMX(Shell parent, String file, String _catalog) {
		super (parent, SWT.NONE);
		catalog = _catalog;
		filename = file;
		shell = new Shell(parent,SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout());
		shell.setText(Messages.getString("ExportTMX.0")); //$NON-NLS-1$
		display = shell.getDisplay();
		
		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(3, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label label = new Label (top,SWT.NONE);
		label.setText(Messages.getString("ExportTMX.1")); //$NON-NLS-1$
		
		text = new Text (top, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Proposed target: a trailing .xlf is swapped for .tmx, so "docs/a.xlf" becomes
		// "docs/a.tmx", while "docs/a.txt" becomes "docs/a.txt.tmx".
		if(filename.endsWith(".xlf")) { //$NON-NLS-1$
			text.setText(filename.substring(0,filename.length()-4)+".tmx"); //$NON-NLS-1$
		} else {
			text.setText(filename+".tmx"); //$NON-NLS-1$
		}
		
		Button browse = new Button (top, SWT.PUSH);
		browse.setText(Messages.getString("ExportTMX.2")); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				String[] names = {Messages.getString("ExportTMX.3"),Messages.getString("ExportTMX.4")}; //$NON-NLS-1$ //$NON-NLS-2$
				String[] extensions = {"*.tmx", "*.*"}; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(names);
				File f = new File(filename);				
				// The save dialog starts in the source file's folder and suggests the same .tmx
				// name that the text field was given.
				fd.setFilterPath(f.getParent());
				if(filename.endsWith(".xlf")) { //$NON-NLS-1$
					fd.setFileName(f.getName().substring(0,f.getName().length()-4)+".tmx"); //$NON-NLS-1$
				} else {
					fd.setFileName(f.getName()+".tmx"); //$NON-NLS-1$
				}
				String out = fd.open();
				// A cancelled dialog returns null, and then the text field and the recorded
				// directory are both left unchanged.
				if(out==null) {
					return;
				}
				text.setText(out);	
				DirectoryTracker.saveDirectory(fd.getFilterPath(), "SwordfishIII.xml"); //$NON-NLS-1$
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing here
			}
		});
		
		level1 = new Button (shell,SWT.CHECK);
		level1.setText(Messages.getString("ExportTMX.5")); //$NON-NLS-1$
		
		Composite bottom = new Composite(shell,SWT.BORDER);
		bottom.setLayout(new GridLayout(2,true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button export = new Button(bottom,SWT.PUSH);
		export.setText(Messages.getString("ExportTMX.6")); //$NON-NLS-1$
		export.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		export.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent arg0) {				
				try {
					// The target path is read from the text field at click time, so manual edits
					// count. The shell closes only when export returns without throwing; otherwise
					// the error box leaves the dialog open for another try.
					TMXExporter.export(filename, text.getText(), new Catalogue(catalog), level1.getSelection());
					shell.close();
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getLocalizedMessage());
					box.open();
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing here
			}
		});
		
		Button cancel = new Button(bottom,SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("ExportTMX.7")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent arg0) {				
				shell.close();				
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing here
			}
		});
		
		shell.pack();
	}

	/**
	 * Blocks the caller and dispatches events until the shell is disposed, either by a successful
	 * export, by cancel, or by closing the window.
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
