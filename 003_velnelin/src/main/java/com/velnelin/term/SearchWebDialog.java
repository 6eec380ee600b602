/*
 * Lets the user pick a configured web search site and opens it in an HTML viewer with the term
 * placed in that site's URL. Sites come from searchSites.xml in the preferences directory.
 * loadSites fills both the combo and sitesTable, keyed by each site's description, and searchTerm
 * looks the chosen description up again to get its URL template and separator. configureSites
 * opens the site editor and reloads both. The chosen site and the window position are restored
 * from the webSearches group and saved whenever the shell closes.
 */
package com.velnelin.term;

import com.velnelin.dialogs.HTMLViewer;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SearchWebDialog extends Dialog {

	private Shell shell;

	private Display display;

	private Combo sites;

	/**
	 * Maps each description shown in sites to its site element. loadSites fills both together, so
	 * every combo item has an entry.
	 */
	private Hashtable<String, Element> sitesTable;

	private Text termText;

	/**
	 * preferences is the path handed to Preferences.getInstance, and the listeners below capture
	 * it for later saves.
	 */
	public SearchWebDialog(Shell parent, String term, String preferences) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("SearchWebDialog.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());

		display = shell.getDisplay();

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));

		Label termLabel = new Label(top, SWT.NONE);
		termLabel.setText(Messages.getString("SearchWebDialog.1")); //$NON-NLS-1$

		termText = new Text(top, SWT.BORDER);
		termText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		termText.setText(term);

		Label webLabel = new Label(top, SWT.NONE);
		webLabel.setText(Messages.getString("SearchWebDialog.2")); //$NON-NLS-1$

		sites = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		sites.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));

		Button configure = new Button(shell, SWT.PUSH);
		configure.setText(Messages.getString("SearchWebDialog.3")); //$NON-NLS-1$
		configure.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				configureSites(preferences);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		bottom.setLayout(new GridLayout(2, true));

		Button search = new Button(bottom, SWT.PUSH);
		search.setText(Messages.getString("SearchWebDialog.4")); //$NON-NLS-1$
		search.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		search.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				searchTerm();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}
		});
		shell.setDefaultButton(search);

		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("SearchWebDialog.5")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		cancel.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}
		});

		// Sites are loaded before packing, so the combo width fits them, and before the saved site
		// is restored. On a read-only combo, setText only takes effect when the text matches an
		// item.
		loadSites();
		shell.pack();
		try {
			Preferences prefs = Preferences.getInstance(preferences);
			String site = prefs.get("webSearches", "site", "");
			if (!site.equals("")) {
				sites.setText(site);
			}
			// The position is restored only when both coordinates were saved; a non-numeric value
			// throws and is ignored by the catch.
			String x = prefs.get("webSearches", "x", "");
			String y = prefs.get("webSearches", "y", "");
			if (!x.equals("") && !y.equals("")) {
				shell.setLocation(Integer.parseInt(x),
						Integer.parseInt(y));
			}
		} catch (Exception e) {
			// do nothing
		}
		// Saves the site and the location on every close, including Cancel, and reports a save
		// failure in a message box.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				try {
					Preferences prefs = Preferences.getInstance(preferences);
					prefs.save("webSearches", "site", sites.getText());
					Point loc = shell.getLocation();
					prefs.save("webSearches", "x", "" + loc.x);
					prefs.save("webSearches", "y", "" + loc.y);
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(Messages.getString("SearchWebDialog.26"));
					box.open();
				}
			}
		});
	}

	/**
	 * Remembers the selection, clears the combo and reloads the sites after the editor dialog's
	 * show call returns. The old site is reselected only if its description still exists;
	 * otherwise nothing is selected.
	 */
	protected void configureSites(String preferences) {
		ConfigSearchesDialog dialog = new ConfigSearchesDialog(shell, preferences);
		dialog.show();
		String selected = sites.getText();
		sites.removeAll();
		loadSites();
		if (sitesTable.containsKey(selected)) {
			sites.setText(selected);
		}
	}

	private void loadSites() {
		try {
			// The table is recreated before the file check, so a missing file leaves it empty.
			sitesTable = new Hashtable<String, Element>();
			File file = new File(Preferences.getPreferencesDir(), "searchSites.xml"); //$NON-NLS-1$
			// No file yet means no site yet: Configure creates it.
			if (!file.exists()) {
				return;
			}
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(file);
			Element root = doc.getRootElement();
			List<Element> sitesList = root.getChildren();
			// Sorted case-insensitively by description, so "beta" comes before "Gamma".
			Collections.sort(sitesList, new Comparator<Element>() {
				public int compare(Element o1, Element o2) {
					String s1 = o1.getChild("description").getText();
					String s2 = o2.getChild("description").getText();
					return s1.compareToIgnoreCase(s2);
				}
			});
			Iterator<Element> it = sitesList.iterator();
			while (it.hasNext()) {
				Element e = it.next();
				sites.add(e.getChild("description").getText()); //$NON-NLS-1$
				sitesTable.put(e.getChild("description").getText(), e); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// Any read or parse error is printed and reported.
			e.printStackTrace();
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("SearchWebDialog.32")); //$NON-NLS-1$
			box.open();
		}
	}

	/**
	 * Needs both a term and a selected site; either one empty gives a warning and no search.
	 */
	protected void searchTerm() {
		if (termText.getText().equals("")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("SearchWebDialog.34")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (sites.getText().equals("")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("SearchWebDialog.36")); //$NON-NLS-1$
			box.open();
			return;
		}

		// Each word is URL encoded, then runs of whitespace become the site's separator. With the
		// default "+", "machine  translation" becomes "machine+translation".
		String[] words = termText.getText().trim().split("[\\s]+");
		Element site = sitesTable.get(sites.getText());
		String separator = site.getAttributeValue("separator", "+"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			String term = URLEncoder.encode(words[0], "UTF-8");
			for (int i = 1; i < words.length; i++) {
				term = term + separator + URLEncoder.encode(words[i], "UTF-8");
			}
			// Every %%%TERM%%% in the site's url is replaced, so a template ending in q=%%%TERM%%%
			// becomes q=machine+translation.
			String url = site.getChild("url").getText().replaceAll("%%%TERM%%%", term); //$NON-NLS-1$ //$NON-NLS-2$
			HTMLViewer viewer = new HTMLViewer(shell);
			viewer.setTitle(sites.getText());
			viewer.display(url);
			viewer.show();
		} catch (Exception e) {
			// Encoding or viewer errors are shown as a warning and the dialog stays open.
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * Blocks in the event loop until the shell is disposed.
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
