/*
 * Merges several split XLIFF files back into the document they were split from, then writes the
 * result to a path the user chooses. The dialog gathers an output path and a list of input files,
 * and OK checks them before calling merge(). merge reads the first input's original attribute,
 * parses that document and collects its trans-unit elements in document order. For every input it
 * then maps each trans-unit back by the numeric prefix of its id. The fields original, oDoc and
 * units carry this state across merge, recurse and replace, so recurse must fill units before any
 * replace call.
 */
package com.velnelin.swordfish;

import com.velnelin.conversion.ReverseConversion;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FileMerger extends Dialog {

	private Shell shell;
	private Display display;
	private Text xlfText;
	private List files;
	/**
	 * Path of the document that every input must share; an empty value means no input has been
	 * read yet in the current merge.
	 */
	private String original = ""; //$NON-NLS-1$
	private Document oDoc;
	/**
	 * Trans-units of oDoc in document order; a position in this list is the number before '@' in a
	 * split unit's id.
	 */
	private java.util.List<Element> units;
	
	public FileMerger(Shell parent) {
		super (parent, SWT.NONE);
		shell = new Shell(parent,SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("FileMerger.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();
		
		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(3,false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label xlfLabel = new Label(top,SWT.NONE);
		xlfLabel.setText(Messages.getString("FileMerger.1")); //$NON-NLS-1$
		
		xlfText = new Text(top,SWT.BORDER);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 200;
		xlfText.setLayoutData(textData);
		
		Button browse = new Button(top,SWT.PUSH);
		browse.setText(Messages.getString("FileMerger.2")); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				//do nothing here				
			}

			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell,SWT.OPEN);
				// With a path already typed, the open dialog starts at that file; otherwise it
				// starts in the last directory that DirectoryTracker recorded.
				if(!xlfText.getText().equals("")) { //$NON-NLS-1$
					File f = new File(xlfText.getText());
					fd.setFilterPath(f.getParent());
					fd.setFileName(f.getName());
				} else {
					fd.setFilterPath(DirectoryTracker.lastDirectory("SwordfishIII.xml")); //$NON-NLS-1$
				}
				String[] extensions = { "*.xlf", "*.*" }; //$NON-NLS-2$ //$NON-NLS-1$
				String[] names = { Messages.getString("FileMerger.3"),Messages.getString("FileMerger.4") }; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(names);
				String file = fd.open();
				if(file!=null) {
					xlfText.setText(file);
					DirectoryTracker.saveDirectory(fd.getFilterPath(),"SwordfishIII.xml"); //$NON-NLS-1$
				}				
			}
		});
		
		files = new List(shell,SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		GridData listData = new GridData(GridData.FILL_BOTH);
		listData.heightHint = 6 * files.getItemHeight();
		files.setLayoutData(listData);
		
		Composite buttons = new Composite(shell,SWT.NONE);
		buttons.setLayout(new GridLayout(2,true));
		buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button add = new Button(buttons,SWT.PUSH);
		add.setText(Messages.getString("FileMerger.5")); //$NON-NLS-1$
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		add.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				//do nothing here				
			}

			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(shell,SWT.OPEN | SWT.MULTI);
				String[] extensions = { "*.xlf", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
				String[] names = { Messages.getString("FileMerger.6"),Messages.getString("FileMerger.7") }; //$NON-NLS-1$ //$NON-NLS-2$
				fd.setFilterExtensions(extensions);
				fd.setFilterNames(names);
				fd.setFilterPath(DirectoryTracker.lastDirectory("SwordfishIII.xml")); //$NON-NLS-1$
				String file = fd.open();
				if(file!=null) {
					// open() returns only the first selection, while getFileNames() gives the bare
					// names of all of them, so each name is joined to the filter path with the
					// platform separator.
					String[] fileNames = fd.getFileNames();
					for(int i=0 ; i<fileNames.length ; i++) {
						files.add(fd.getFilterPath()+System.getProperty("file.separator")+fileNames[i]); //$NON-NLS-1$
					}
				} else {
					return;
				}
			}
		});
		
		Button remove = new Button(buttons,SWT.PUSH);
		remove.setText(Messages.getString("FileMerger.9")); //$NON-NLS-1$
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				//do nothing here				
			}

			public void widgetSelected(SelectionEvent e) {
				// At least one entry must be selected; otherwise a warning shows and the list is
				// left as it is.
				if(files.getSelectionCount()<1) {
					MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("FileMerger.10")); //$NON-NLS-1$
					box.open();
					return;
				}
				files.remove(files.getSelectionIndices());
			}
		});
		
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2,true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button ok = new Button(bottom,SWT.PUSH);
		ok.setText(Messages.getString("FileMerger.11")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				//do nothing here			
			}

			public void widgetSelected(SelectionEvent e) {
				if(xlfText.getText().equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("FileMerger.13")); //$NON-NLS-1$
					box.open();
					return;
				}
				// A merge needs an output path and at least two input files; if either is missing,
				// a warning stops it here before any file is read.
				if(files.getItemCount()<2) {
					MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("FileMerger.14")); //$NON-NLS-1$
					box.open();
					return;
				}
				try {
					merge();
				} catch (Exception e1) {
					MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
					// Exceptions without a message get a generic text instead, and their stack
					// trace is printed.
					if(e1.getMessage()!=null)  {
						box.setMessage(e1.getMessage());
					} else {
						e1.printStackTrace();
						box.setMessage(Messages.getString("FileMerger.8"));//$NON-NLS-1$
					}
					box.open();
					return;
				}
				MessageBox box = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
				box.setMessage(Messages.getString("FileMerger.17")); //$NON-NLS-1$
				box.open();
			}
		});
		
		Button cancel = new Button(bottom,SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("FileMerger.15")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing here				
			}
			public void widgetSelected(SelectionEvent e) {
				shell.close();				
			}
		});
		
		shell.pack();
	}

	void merge() throws Exception {
		// start fresh even if a previous merge failed halfway
		original = ""; //$NON-NLS-1$
		String[] fileList = files.getItems();
		SAXBuilder builder = new SAXBuilder();
		for(int i=0 ; i<fileList.length ; i++) {
			Document doc = builder.build(fileList[i]);
			Element root = doc.getRootElement();
			// Every input's file element must have datatype x-xliff; the first input that does not
			// aborts the whole merge before anything is written.
			if(!root.getChild("file").getAttributeValue("datatype").equals("x-xliff")) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new Exception(Messages.getString("FileMerger.19")); //$NON-NLS-1$
			}
			String source = root.getChild("file").getAttributeValue("original"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the first input loads the shared original and gathers its units; each later
			// input must name the same original, or the merge stops.
			if(original.equals("")) { //$NON-NLS-1$
				original = source;
				oDoc = builder.build(original);
				units = new Vector<Element>();
				recurse(oDoc.getRootElement());
			} else {
				if(!original.equals(source)) {
					throw new Exception(Messages.getString("FileMerger.21")); //$NON-NLS-1$
				}
			}
			// replace reads only trans-unit elements that sit directly under body, and
			// removeGroups runs on the split document just before it.
			ReverseConversion.removeGroups(root, doc);
			replace(root);
		}
		// Cleared again once all inputs are applied, so no loaded state carries over into the next
		// merge.
		original="";  //$NON-NLS-1$
		XMLOutputter outputter = new XMLOutputter();
		// The merged oDoc, not any of the inputs, is what gets written, with whitespace preserved,
		// to the path in the output field.
		FileOutputStream output = new FileOutputStream(xlfText.getText());
		outputter.preserveSpace(true);
		outputter.output(oDoc, output);
		output.close();
	}

	private void replace(Element root) throws Exception {
		java.util.List<Element> tus = root.getChild("file").getChild("body").getChildren("trans-unit");  //$NON-NLS-1$//$NON-NLS-2$
		Iterator<Element> it = tus.iterator();
		while(it.hasNext()) {
			Element newTu = it.next();
			String id = newTu.getAttributeValue("id"); //$NON-NLS-1$
			// A split id has the form position@id: "12@tu5" gives index 12 and restores the id to
			// "tu5". An id without '@' makes the substring call throw, which aborts the merge.
			int index = Integer.parseInt(id.substring(0, id.indexOf("@"))); //$NON-NLS-1$
			id = id.substring(id.indexOf("@")+1); //$NON-NLS-1$
			newTu.setAttribute("id", id); //$NON-NLS-1$
			Element tu = units.get(index);
			// The original unit at that position must carry the same restored id; a mismatch means
			// the input does not line up with the original, and the merge stops with that id in
			// the message.
			if(!tu.getAttributeValue("id").equals(id)) { //$NON-NLS-1$
				MessageFormat mf = new MessageFormat(Messages.getString("FileMerger.28")); //$NON-NLS-1$
				Object[] args = {id};
				throw new Exception(mf.format(args));
			}
			// The split unit is applied to the unit held in oDoc, because oDoc is the document
			// that merge writes out.
			tu.clone(newTu);
		}
	}

	private void recurse(Element root) {
		// Walks depth first in document order and does not descend into a trans-unit, so a
		// trans-unit nested inside another one is never listed or counted.
		java.util.List<Element> list = root.getChildren();
		Iterator<Element> i = list.iterator();
		while(i.hasNext()) {
			Element e = i.next();
			if(e.getName().equals("trans-unit")) { //$NON-NLS-1$
				units.add(e);
			} else {
				recurse(e);
			}
		}		
	}

	/**
	 * Blocks the caller and dispatches events until the shell is disposed, which only the cancel
	 * button or closing the window does; a successful merge leaves the dialog open.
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
