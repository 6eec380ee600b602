/*
 * Runs a modal dialog for choosing a document's customer, project and subject from editable
 * drop-down lists. The lists are read from userdata.xml in the preferences folder, and the file is
 * created with three empty lists if it does not exist. When OK is pressed, any typed value that is
 * not yet in its list can be added after a yes/no prompt, and the whole file is rewritten after
 * each addition. Callers construct the dialog, call show(), which blocks until the window closes,
 * and then read wasCancelled() and getProperties().
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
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
import org.xml.sax.SAXException;

public class DocumentProperties extends Dialog {

	Shell shell;
	Display display;
	Button okButton;
	Button cancelButton;

		
	private String customer = "";
	private String project = "";
	private String subject = "";
	private Combo customersCombo;
	private Combo subjectsCombo;
	private Combo projectsCombo;
	/**
	 * Sorted, duplicate-free copy of the subject names; it is used to decide whether a typed
	 * subject is new, while subjectsRoot is the XML parent that new subject elements are added to.
	 */
	private TreeSet<String> subjectTree;
	private Element subjectsRoot;
	private TreeSet<String> projectsTree;
	private Element projectsRoot;
	private TreeSet<String> customersTree;
	private Element customersRoot;
	private Document doc;
	/**
	 * Starts true and is cleared only by the OK handler, so closing the window from its title bar
	 * counts as cancelling.
	 */
	private boolean cancelled = true;

	
	public DocumentProperties(Shell parent,Hashtable<String,String> properties) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setText(Messages.getString("DocumentProperties.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(1, false));
		shell.setImage(new Image(display, "images/Icons/swordfish.png"));
		display = shell.getDisplay();
		Composite composite = new Composite(shell,SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label projectLabel = new Label(composite,SWT.NONE);
		projectLabel.setText(Messages.getString("DocumentProperties.12")); //$NON-NLS-1$
		projectsCombo = new Combo(composite, SWT.DROP_DOWN);
		projectsCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Keeps the field in step with every edit, so getProperties reflects the current text even
		// without OK.
		projectsCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event) {
				project = projectsCombo.getText();
			}
		});

		Label customerLabel = new Label(composite,SWT.NONE);
		customerLabel.setText(Messages.getString("DocumentProperties.13")); //$NON-NLS-1$
		customersCombo = new Combo(composite, SWT.DROP_DOWN);
		customersCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		customersCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event) {
				customer = customersCombo.getText();
			}
		});

		Label subjectLabel = new Label(composite,SWT.NONE);
		subjectLabel.setText(Messages.getString("DocumentProperties.14")); //$NON-NLS-1$
		subjectsCombo = new Combo(composite, SWT.DROP_DOWN);
		GridData comboData = new GridData(GridData.FILL_HORIZONTAL);
		comboData.minimumWidth=250;
		subjectsCombo.setLayoutData(comboData);
		subjectsCombo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event) {
				subject = subjectsCombo.getText();
			}
		});


		Composite buttonHolder = new Composite(shell, SWT.BORDER);
		buttonHolder.setLayout(new GridLayout(2,true));
		buttonHolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		okButton = new Button(buttonHolder,SWT.PUSH | SWT.OK);
		okButton.setText(Messages.getString("DocumentProperties.10")); //$NON-NLS-1$
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		okButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e1) {
				cancelled  = false;
				customer = customersCombo.getText();
				// An empty value is never offered for saving; declining the prompt keeps the typed
				// value for this document but does not add it to the stored list.
				if(!customer.equals("") && !customersTree.contains(customer))
				{
					MessageBox sbox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
					MessageFormat mf = new MessageFormat(Messages.getString("DocumentProperties.15"));
					String[] args={customer};
					sbox.setMessage(mf.format(args));
					if(sbox.open()==SWT.YES)
					{
						Element e = new Element("customer");
						e.setText(customer);
						customersRoot.addContent(e);
						try {
							// Writes the whole document, so accepting all three prompts rewrites
							// the file three times.
							saveData();
						} catch (Exception ex) {
							MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
							if(ex.getMessage()!=null)
								box.setMessage(ex.getMessage());
							else
								box.setMessage(Messages.getString("DocumentProperties.16")); 
							box.open();
						}
					}
				}

				subject = subjectsCombo.getText();
				if(!subject.equals("") && !subjectTree.contains(subject))
				{
					MessageBox sbox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
					MessageFormat mf = new MessageFormat(Messages.getString("DocumentProperties.17"));
					String[] args={subject};
					sbox.setMessage(mf.format(args));
				if(sbox.open()==SWT.YES)
					{
						Element e = new Element("subject");
						e.setText(subject);
						subjectsRoot.addContent(e);
						try {
							saveData();
						} catch (Exception ex) {
							MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
							if(ex.getMessage()!=null)
								box.setMessage(ex.getMessage());
							else
								box.setMessage(Messages.getString("DocumentProperties.18")); 
							box.open();
						}
					}
				}

				project = projectsCombo.getText();
				if(!project.equals("") && !projectsTree.contains(project))
				{
					MessageBox sbox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
					MessageFormat mf = new MessageFormat(Messages.getString("DocumentProperties.19"));
					String[] args={project};
					sbox.setMessage(mf.format(args));
				if(sbox.open()==SWT.YES)
					{
						Element e = new Element("project");
						e.setText(project);
						projectsRoot.addContent(e);
						try {
							saveData();
						} catch (Exception ex) {
							MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
							if(ex.getMessage()!=null)
								box.setMessage(ex.getMessage());
							else
								box.setMessage(Messages.getString("DocumentProperties.20")); 
							box.open();
						}
					}
				}

				
				// Closing ends the loop in show(), which then returns to the caller.
				shell.close();
			}
		});
		
		cancelButton = new Button(buttonHolder,SWT.PUSH | SWT.CANCEL);
		cancelButton.setText(Messages.getString("DocumentProperties.11")); //$NON-NLS-1$
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		cancelButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
			shell.close();
			}
		});

		shell.pack();
		
		
		// Loading happens after the widgets exist, because loadData fills the three combos
		// directly.
		try {
			loadData();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			if(e.getMessage()!=null)
				box.setMessage(e.getMessage());
			else
				box.setMessage(Messages.getString("DocumentProperties.21")); //$NON-NLS-1$
			box.open();
		}
		
		// Applied after loadData, so these existing values replace whatever text the combos show
		// and are not added to the lists.
		if(properties!=null)
		{
			subject = properties.get("subject");
			project = properties.get("project");
			customer = properties.get("customer");
			
			subjectsCombo.setText(subject);
			projectsCombo.setText(project);
			customersCombo.setText(customer);
		}
	}

	
	private void loadData() throws IOException, SAXException {
		
		File f = new File(Preferences.getPreferencesDir()+"userdata.xml"); //$NON-NLS-1$
		// A first run creates the file with empty customers, projects and subjects lists, so the
		// getChild calls below find their elements.
		if(!f.exists())
		{
			FileOutputStream out = new FileOutputStream(f.getAbsolutePath());
			out.write("<preferences><customers/><projects/><subjects/></preferences>".getBytes("UTF-8")); //$NON-NLS-1$
			out.close();
		}
		SAXBuilder builder = new SAXBuilder();
		doc = builder.build(f.getAbsolutePath());
		Element root = doc.getRootElement();
		
		
		// The three list roots are kept in fields so the OK handler can append new entries to the
		// same document that saveData writes.
		customersRoot = root.getChild("customers");
		// A TreeSet drops duplicates and sorts by case-sensitive string order, e.g. "beta",
		// "Alpha", "beta" become "Alpha", "beta" in the combo.
		customersTree = new TreeSet<String>();
		List<Element> clist = customersRoot.getChildren();
		Iterator<Element> it = clist.iterator();
		while(it.hasNext())
		{
			customersTree.add(it.next().getText());
		}
		Iterator<String> is = customersTree.iterator();
		while(is.hasNext())
			customersCombo.add(is.next());
		
		
		projectsRoot = root.getChild("projects");
		projectsTree = new TreeSet<String>();
		List<Element> plist = projectsRoot.getChildren();
		it = plist.iterator();
		while(it.hasNext())
		{
			projectsTree.add(it.next().getText());
		}
		is = projectsTree.iterator();
		while(is.hasNext())
			projectsCombo.add(is.next());

		
		subjectsRoot = root.getChild("subjects");
		subjectTree = new TreeSet<String>();
		List<Element> slist = subjectsRoot.getChildren();
		it = slist.iterator();
		while(it.hasNext())
		{
			subjectTree.add(it.next().getText());
		}
		is = subjectTree.iterator();
		while(is.hasNext())
			subjectsCombo.add(is.next());
	
	}


	/**
	 * Returns the values last typed or chosen; a new Hashtable is built on each call.
	 */
	public Hashtable<String,String> getProperties()
	{
		Hashtable<String,String> result = new Hashtable<String,String>();
		result.put("customer",customer);
		result.put("project",project);
		result.put("subject",subject);
		return result;
	}
	
	
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}


	/**
	 * Overwrites userdata.xml with the in-memory document, including any entries added since it
	 * was loaded.
	 */
	private void saveData() throws FileNotFoundException, IOException {
		FileOutputStream output = new FileOutputStream(Preferences.getPreferencesDir()+"userdata.xml"); //$NON-NLS-1$
		XMLOutputter outputter = new XMLOutputter();
		outputter.output(doc, output);
		output.close();
	}


	public boolean wasCancelled() {
		return cancelled;
	}
}
