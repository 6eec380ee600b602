/*
 * Lets the user narrow an export by picking any number of projects, customers and subjects from
 * three multi-select lists filled from the caller's dbValues map. On OK, the selections become a
 * map from a singular category key to a sorted set of chosen values, with only the categories that
 * have at least one choice. Cancel leaves no map. show runs the event loop until the shell is
 * disposed and returns SWT.OK or SWT.CANCEL, after which getFilters gives the map.
 */
package com.velnelin.databasegui;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class ExportFilters extends Dialog {

	Shell shell;
	Display display;
	Button okButton;
	Button cancelButton;
	List projectText;
	List customerText;
	List subjectText;
	String project;
	String customer;
	String subject;
	int result = SWT.CANCEL;
	/**
	 * Null until OK is pressed, and reset to null by Cancel.
	 */
	Hashtable<String, Set<String>> filters = null;

	public ExportFilters(Shell parent, Hashtable<String, Set<String>> dbValues) {
		super(parent, SWT.NONE);

		// The parent only supplies the display; the shell is created on the display rather than as
		// a child of parent.
		display = parent.getDisplay();
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setText(Messages.getString("ExportFilters.3"));
		shell.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label projectLabel = new Label(composite, SWT.NONE);
		projectLabel.setText(Messages.getString("ExportFilters.2"));

		projectText = new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		// Shows five rows before the list scrolls; the other two lists use the same height rule.
		data.heightHint = projectText.getItemHeight() * 5;
		projectText.setLayoutData(data);

		// Input keys are plural ("projects", "customers", "subjects"), and a missing key leaves
		// its list empty. Items appear in the set's iteration order, and dbValues itself must be
		// non-null.
		Set<String> options = dbValues.get("projects");
		if (options != null) {
			Iterator<String> it = options.iterator();
			while (it.hasNext()) {
				projectText.add(it.next());
			}
		}

		Label customersLabel = new Label(composite, SWT.NONE);
		customersLabel.setText(Messages.getString("ExportFilters.1"));

		customerText = new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		data.heightHint = customerText.getItemHeight() * 5;
		customerText.setLayoutData(data);

		options = dbValues.get("customers");
		if (options != null) {
			Iterator<String> it = options.iterator();
			while (it.hasNext()) {
				customerText.add(it.next());
			}
		}

		Label dateLabel = new Label(composite, SWT.NONE);
		dateLabel.setText(Messages.getString("ExportFilters.0"));

		subjectText = new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		data.heightHint = subjectText.getItemHeight() * 5;
		subjectText.setLayoutData(data);			

		options = dbValues.get("subjects");
		if (options != null) {
			Iterator<String> it = options.iterator();
			while (it.hasNext()) {
				subjectText.add(it.next());
			}
		}

		Composite buttonHolder = new Composite(shell, SWT.BORDER);
		buttonHolder.setLayout(new GridLayout(2, true));
		buttonHolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		okButton = new Button(buttonHolder, SWT.PUSH | SWT.OK);
		okButton.setText(Messages.getString("ExportFilters.4"));
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A fresh map is built each time OK is pressed. TreeSet sorts the chosen values
				// and drops duplicates; for example, choosing projects "b" and "a" and nothing
				// else yields a map with only the key "project" mapped to [a, b].
				filters = new Hashtable<String, Set<String>>();

				Set<String> projectFilters = new TreeSet<String>();
				int[] projectsIndex = projectText.getSelectionIndices();
				for (int i = 0; i < projectsIndex.length; i++) {
					projectFilters.add(projectText.getItem(projectsIndex[i]));
				}
				// Empty categories are left out, so a missing key means no filter on that field;
				// with no selection anywhere, the map is empty but not null.
				if (projectFilters.size() > 0) {
					filters.put("project", projectFilters);
				}

				Set<String> customerFilters = new TreeSet<String>();
				int[] jobsIndex = customerText.getSelectionIndices();
				for (int i = 0; i < jobsIndex.length; i++) {
					customerFilters.add(customerText.getItem(jobsIndex[i]));
				}
				if (customerFilters.size() > 0) {
					filters.put("customer", customerFilters);
				}

				Set<String> subjectFilters = new TreeSet<String>();
				int[] datesIndex = subjectText.getSelectionIndices();
				for (int i = 0; i < datesIndex.length; i++) {
					subjectFilters.add(subjectText.getItem(datesIndex[i]));
				}
				if (subjectFilters.size() > 0) {
					filters.put("subject", subjectFilters);
				}
				result = SWT.OK;
				shell.close();
			}
		});

		cancelButton = new Button(buttonHolder, SWT.PUSH | SWT.CANCEL);
		cancelButton.setText(Messages.getString("ExportFilters.9"));
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel clears any earlier result so that getFilters returns null.
				filters = null;
				result = SWT.CANCEL;
				shell.close();
			}
		});

		shell.pack();
	}

	public Hashtable<String, Set<String>> getFilters() {
		return filters;
	}

	public String getCustomer() {
		return customer;
	}

	public String getSubject() {
		return subject;
	}

	public String getProject() {
		return project;
	}

	/**
	 * Returns SWT.CANCEL if the window is closed by its trim, because only the OK listener sets
	 * result to SWT.OK.
	 */
	public int show() {
		shell.open();
		shell.forceActive();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

}
