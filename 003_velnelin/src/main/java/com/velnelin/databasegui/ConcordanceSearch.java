/*
 * Provides a concordance search dialog that looks a text or regular expression up in a set of
 * translation memory databases and shows the hits as an HTML table. The constructor reads the
 * chosen databases from a preferences file, builds the query, language, match-limit and option
 * widgets, and restores the last language, case setting, size and location. Closing the shell
 * saves those same values back. search() validates the input and calls the literal or
 * regular-expression overload. Each overload searches every chosen database still present in
 * DatabaseList and passes the gathered units to generateHTML, which writes a temporary UTF-8 file
 * and opens it in an HTMLViewer. highlight reads the query text, the case checkbox and isRegular
 * again while rendering, and writeString depends on out being opened by generateHTML.
 */
package com.velnelin.databasegui;

import com.velnelin.db.TU;
import com.velnelin.db.Tuv;
import com.velnelin.dialogs.HTMLViewer;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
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
import org.xml.sax.SAXException;

public class ConcordanceSearch extends Dialog {

	Shell shell;
	private Display display;
	StyledText text;
	Button caseSensitive;
	Combo langCombo;
	/**
	 * Stream to the current temporary HTML file. It is opened and closed inside generateHTML, so
	 * writeString works only between those two points.
	 */
	private FileOutputStream out;
	private HTMLViewer viewer;
	private Button regularExpression;
	/**
	 * Tracks the regular-expression checkbox by flipping on each selection event rather than
	 * reading the button; it starts false to match the initially unchecked box.
	 */
	boolean isRegular;
	/**
	 * Chosen database names are the keys, and only the keys are read. The table comes from
	 * preferences and is replaced by the selector's result unless the selector was cancelled.
	 */
	Hashtable<String, String> databases;
	private Combo matches;

	public ConcordanceSearch(Shell parent, final String preferences) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.BORDER);
		shell.setText(Messages.getString("FreeSearch.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		// Saving on the Close event captures size and location while the shell still exists.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				saveDefaults(preferences);
			}
		});

		loadDatabases();

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		GridData data = new GridData(GridData.FILL_BOTH);
		top.setLayoutData(data);
		Label textLabel = new Label(top, SWT.NONE);
		textLabel.setText(Messages.getString("ConcordanceSearch.0")); //$NON-NLS-1$

		text = new StyledText(top, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData textData = new GridData(GridData.FILL_BOTH);
		textData.widthHint = 240;
		textData.heightHint = 40;
		text.setLayoutData(textData);
		text.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent event) {
				// The query field consumes Tab and Enter so that no tab or line break is inserted;
				// Enter or Return runs the search instead.
				if (event.keyCode == SWT.TAB) {
					event.doit = false;
				}
				if (event.character == '\n' || event.character == '\r') {
					event.doit = false;
					search();
				}
			}

			public void keyReleased(KeyEvent event) {
				if (event.keyCode == SWT.TAB || event.character == '\n'
						|| event.character == '\r') {
					text.setText(text.getText().substring(0,
							text.getText().length()));
				}
			}
		});
		text.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent event) {
			}

			// Removes tabs and line breaks without putting spaces in their place, so pasted text
			// "a\tb\nc" becomes "abc".
			public void focusLost(FocusEvent event) {
				String s = text.getText();
				String txt = ""; //$NON-NLS-1$
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) != '\t' && s.charAt(i) != '\n'
							&& s.charAt(i) != '\r') {
						txt = txt + s.charAt(i);
					}
				}
				text.setText(txt);
			}
		});

		Label langLabel = new Label(top, SWT.NONE);
		langLabel.setText(Messages.getString("ConcordanceSearch.2")); //$NON-NLS-1$
		langCombo = new Combo(top, SWT.SINGLE | SWT.READ_ONLY);
		langCombo.setItems(TextUtil.getLanguageNames());
		langCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label matchesLabel = new Label(top, SWT.NONE);
		matchesLabel.setText(Messages.getString("ConcordanceSearch.11")); //$NON-NLS-1$
		matches = new Combo(top, SWT.SINGLE | SWT.READ_ONLY);
		// The chosen value is parsed as an integer and used as the hit limit for each database,
		// not for the whole search.
		matches.setItems(new String[] { "10", "20", "30", "40", "50" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		matches.setText("20"); //$NON-NLS-1$

		Composite center = new Composite(shell, SWT.BORDER);
		center.setLayout(new GridLayout(2, false));
		center.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite left = new Composite(center, SWT.NONE);
		left.setLayout(new GridLayout());
		left.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button databasesButton = new Button(center, SWT.PUSH);
		databasesButton.setText(Messages.getString("ConcordanceSearch.1")); //$NON-NLS-1$
		databasesButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		databasesButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
			}

			public void widgetSelected(SelectionEvent event) {
				SelectConcordanceDBs selector = new SelectConcordanceDBs(shell,
						preferences);
				selector.show();
				// The new selection is kept only when the selector was confirmed; cancelling keeps
				// the previous set.
				if (!selector.wasCancelled()) {
					databases = selector.getDatabases();
				}
			}
		});

		caseSensitive = new Button(left, SWT.CHECK);
		caseSensitive.setText(Messages.getString("ConcordanceSearch.3")); //$NON-NLS-1$

		regularExpression = new Button(left, SWT.CHECK);
		regularExpression.setText(Messages.getString("ConcordanceSearch.4")); //$NON-NLS-1$
		isRegular = false;
		regularExpression.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				// In regular-expression mode the case checkbox is disabled because the
				// regular-expression path passes fixed flags to the database search, and highlight
				// compiles the pattern without reading the checkbox.
				isRegular = !isRegular;
				caseSensitive.setEnabled(!isRegular);
			}

			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button searchButton = new Button(bottom, SWT.PUSH);
		searchButton.setText(Messages.getString("ConcordanceSearch.5")); //$NON-NLS-1$
		searchButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		searchButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				search();
			}

			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		Button close = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		close.setText(Messages.getString("ConcordanceSearch.6")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}

			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		shell.pack();
		// Runs after pack so that a stored size and location override the packed size; if they
		// cannot be read, loadDefault packs again.
		loadDefault(preferences);
		shell.setDefaultButton(searchButton);
	}

	/**
	 * Checks run in this order: a blank query, an empty database set, then a missing language, and
	 * each failure shows a warning and returns before any database is opened.
	 */
	void search() {
		if (text.getText().trim().equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("ConcordanceSearch.7")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (databases.size() == 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("ConcordanceSearch.8")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (langCombo.getText().equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("ConcordanceSearch.9")); //$NON-NLS-1$
			box.open();
			return;
		}
		String s = text.getText();
		// Literal mode strips tabs and line breaks as focusLost does and writes the cleaned text
		// back. Regular-expression mode keeps the text exactly as typed.
		if (!isRegular) {
			String txt = ""; //$NON-NLS-1$
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) != '\t' && s.charAt(i) != '\n'
						&& s.charAt(i) != '\r') {
					txt = txt + s.charAt(i);
				}
			}
			text.setText(txt);
			search(txt, TextUtil.getLanguageCode(langCombo.getText()),
					caseSensitive.getSelection());
		} else {
			try {
				// Compiling here only rejects invalid syntax up front; the compiled pattern is
				// discarded and highlight compiles it again while rendering.
				Pattern.compile(s);
			} catch (PatternSyntaxException pse) {
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("ConcordanceSearch.10")); //$NON-NLS-1$
				box.open();
				return;
			}
			search(s, TextUtil.getLanguageCode(langCombo.getText()));
		}
	}

	/**
	 * Regular expression search: every chosen database that is still in the database list is
	 * searched and results are appended in enumeration order. The match count limits each
	 * database, not the total, so with 3 databases and 20 selected up to 60 units can appear.
	 */
	private void search(String expression, String srcLang) {
		try {
			// The current list is fetched first so that chosen databases no longer in it are
			// skipped rather than opened.
			Vector<String> names = DatabaseList.getDatabaseNames();
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			Vector<TU> result = new Vector<TU>();
			Enumeration<String> e = databases.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				if (names.contains(key)) {
					// Each database is opened, searched and closed in turn, and its hits are
					// appended after those of the previous ones.
					SwordfishTM tm = new SwordfishTM(key, 0);
					result.addAll(tm.concordanceSearch(expression, srcLang,
							Integer.parseInt(matches.getText()), true, true));
					tm.close();
				}
			}
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			// An empty result shows a warning and writes no HTML file.
			if (result.size() > 0) {
				generateHTML(result);
			} else {
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("ConcordanceSearch.12")); //$NON-NLS-1$
				box.open();
			}
		} catch (Exception e) {
			e.printStackTrace();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				box.setMessage(e.getMessage());
			} else {
				e.printStackTrace();
				box.setMessage(Messages.getString("ConcordanceSearch.13")); //$NON-NLS-1$
			}
			box.open();
		}
	}

	private void loadDefault(String preferences) {
		try {
			Preferences prefs = Preferences.getInstance(preferences);
			// Language defaults to an empty string, and the case setting is stored as "yes" or
			// "no"; any other value unchecks the box.
			langCombo.setText(prefs.get("concordance", "language", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String sensitive = prefs.get("concordance", "caseSensitive", "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (sensitive.equals("yes")) { //$NON-NLS-1$
				caseSensitive.setSelection(true);
			} else {
				caseSensitive.setSelection(false);
			}
			Hashtable<String, String> table = prefs.get("concordance"); //$NON-NLS-1$
			// Size and location are applied only if the group has entries. A missing key gives
			// Integer.parseInt(null), and that or a non-numeric value throws
			// NumberFormatException, so the catch packs the shell instead.
			if (table.size() > 0) {
				shell.setSize(Integer.parseInt(table.get("size_x")), Integer //$NON-NLS-1$
						.parseInt(table.get("size_y"))); //$NON-NLS-1$
				shell.setLocation(
						Integer.parseInt(table.get("location_x")), Integer //$NON-NLS-1$
								.parseInt(table.get("location_y"))); //$NON-NLS-1$
			}
		} catch (Exception e) {
			shell.pack();
		}
	}

	/**
	 * Literal search, the same loop as the regular-expression overload but passing false and the
	 * case checkbox state; the hit limit again applies to each database.
	 */
	void search(String string, String srcLang, boolean sensitive) {
		try {
			Vector<String> names = DatabaseList.getDatabaseNames();
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			Vector<TU> result = new Vector<TU>();
			Enumeration<String> e = databases.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				if (names.contains(key)) {
					SwordfishTM tm = new SwordfishTM(key, 0);
					result.addAll(tm.concordanceSearch(string, srcLang,
							Integer.parseInt(matches.getText()), false,
							sensitive));
					tm.close();
				}
			}
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			if (result.size() > 0) {
				generateHTML(result);
			} else {
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
				box.setMessage(Messages.getString("ConcordanceSearch.14")); //$NON-NLS-1$
				box.open();
			}
		} catch (Exception e) {
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			if (e.getMessage() != null) {
				box.setMessage(e.getMessage());
			} else {
				e.printStackTrace();
				box.setMessage(Messages.getString("ConcordanceSearch.15")); //$NON-NLS-1$
			}
			box.open();
		}
	}

	/**
	 * Writes the six keys that loadDefault reads. Numbers are stored as decimal strings, so a
	 * width of 640 is saved as "640".
	 */
	void saveDefaults(String preferences) {
		try {
			Point location = shell.getLocation();
			Point size = shell.getSize();
			Preferences prefs = Preferences.getInstance(preferences);
			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put("language", langCombo.getText()); //$NON-NLS-1$
			table.put("caseSensitive", caseSensitive.getSelection() ? "yes" //$NON-NLS-1$ //$NON-NLS-2$
					: "no"); //$NON-NLS-1$
			table.put("size_x", size.x + ""); //$NON-NLS-1$ //$NON-NLS-2$
			table.put("size_y", size.y + ""); //$NON-NLS-1$ //$NON-NLS-2$
			table.put("location_x", location.x + ""); //$NON-NLS-1$ //$NON-NLS-2$
			table.put("location_y", location.y + ""); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.save("concordance", table); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each TU becomes one row with one cell per language from createLangList, and a language
	 * missing from a unit gets a non-breaking space. The file is deleted when the JVM exits. Write
	 * errors propagate to the search method's catch, while viewer errors are shown here.
	 */
	@SuppressWarnings("resource")
	private void generateHTML(Vector<TU> result) throws IOException,
			SAXException {
		Vector<String> langs = createLangList(result);
		int size = langs.size();

		File f = File.createTempFile("concordance", ".html"); //$NON-NLS-1$ //$NON-NLS-2$
		f.deleteOnExit();
		out = new FileOutputStream(f.getAbsolutePath());
		writeString("<html>\n"); //$NON-NLS-1$
		writeString("<head>\n"); //$NON-NLS-1$
		writeString("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n"); //$NON-NLS-1$
		writeString("<title>" + Messages.getString("ConcordanceSearch.16") + "</title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		writeString("</head>\n"); //$NON-NLS-1$
		writeString("<table width=\"100%\">"); //$NON-NLS-1$
		writeString("<tr>"); //$NON-NLS-1$
		for (int h = 0; h < size; h++) {
			writeString("<th>" + TextUtil.getLanguageName(langs.get(h)) + "</th>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		}
		writeString("</tr>\n"); //$NON-NLS-1$
		Iterator<TU> i = result.iterator();
		while (i.hasNext()) {
			writeString("<tr>"); //$NON-NLS-1$
			TU tu = i.next();
			for (int h = 0; h < size; h++) {
				writeString("<td valign=\"top\" style=\"border-style: solid; border-width: 1px\">"); //$NON-NLS-1$
				Tuv tuv = tu.getTuv(langs.get(h));
				parseTUV(tuv);
				writeString("</td>\n"); //$NON-NLS-1$
			}
			writeString("</tr>\n"); //$NON-NLS-1$
		}
		writeString("</table>\n"); //$NON-NLS-1$
		writeString("</html>"); //$NON-NLS-1$
		out.close();
		try {
			viewer = new HTMLViewer(shell);
			viewer.setTitle(Messages.getString("ConcordanceSearch.17")); //$NON-NLS-1$
			viewer.display(f.toURI().toURL().toString());
			viewer.show();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	/**
	 * The Hashtable is used as a set of language codes, so each code appears once. Column order
	 * follows the table's key enumeration, not the order in the units: units with en and fr and
	 * with en and de give three columns in no fixed order.
	 */
	private static Vector<String> createLangList(Vector<TU> v) {
		Hashtable<String, String> langs = new Hashtable<String, String>();
		Iterator<TU> i = v.iterator();
		while (i.hasNext()) {
			TU tu = i.next();
			Set<String> langset = tu.getLangs();
			Iterator<String> lg = langset.iterator();
			while (lg.hasNext()) {
				langs.put(lg.next(), "1"); //$NON-NLS-1$
			}
		}
		Vector<String> result = new Vector<String>();
		Enumeration<String> e = langs.keys();
		while (e.hasMoreElements()) {
			result.add(e.nextElement());
		}
		return result;
	}

	private void parseTUV(Tuv tuv) throws UnsupportedEncodingException,
			IOException, SAXException {
		if (tuv == null) {
			writeString("&nbsp;"); //$NON-NLS-1$
			return;
		}
		// Wrapping in a seg element lets a segment with mixed text and several inline elements
		// parse as one XML document.
		Element seg = buildElement(tuv.getSegment());
		List<XMLNode> content = seg.getContent();
		Iterator<XMLNode> i = content.iterator();
		String segtext;
		writeString("<p>"); //$NON-NLS-1$
		// Markers are numbered from 1 in each cell, so the first inline element shows «1» and the
		// second «2».
		int count = 1;
		while (i.hasNext()) {
			XMLNode n = i.next();
			// text node
			if (n.getNodeType() == 6) {
				segtext = ((TextNode) n).getText();
				// Highlighting runs on each text node separately, so a match that crosses an
				// inline element is not marked.
				writeString(highlight(segtext));
			}
			// element node, shown as a numbered tag marker
			if (n.getNodeType() == 1) {
				writeString("<span style=\"background-color:#00ff00\">" //$NON-NLS-1$
						+ "\u00ab" + (count++) + "\u00bb" + "</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		writeString("</p>"); //$NON-NLS-1$
	}

	private static Element buildElement(String segment)
			throws UnsupportedEncodingException, SAXException, IOException {
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(new ByteArrayInputStream(("<seg>" //$NON-NLS-1$
				+ segment + "</seg>").getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		return doc.getRootElement();
	}

	/**
	 * Marks each occurrence of the query in yellow and escapes everything else: each match of a
	 * regular expression, or each literal occurrence of a text, found ignoring case unless case
	 * sensitivity is set. An empty query marks nothing.
	 */
	private String highlight(String segtext) {
		String source = text.getText();
		boolean sensitive = caseSensitive.getSelection();
		// Lowercasing both strings makes the literal comparison ignore case while the original
		// segment text is still copied to the output.
		String haystack = sensitive ? segtext : segtext.toLowerCase();
		String needle = sensitive ? source : source.toLowerCase();
		StringBuilder result = new StringBuilder();
		int start = 0;
		if (isRegular) {
			Matcher matcher = Pattern.compile(source).matcher(segtext);
			while (matcher.find()) {
				// Zero-length matches are skipped so that no empty spans are emitted. For pattern
				// "a*" on "bab", only the middle "a" is marked.
				if (matcher.end() > matcher.start()) {
					result.append(escapeHTML(segtext.substring(start, matcher.start())));
					result.append("<span style=\"background-color:#ffff00\">"); //$NON-NLS-1$
					result.append(escapeHTML(matcher.group()));
					result.append("</span>"); //$NON-NLS-1$
					start = matcher.end();
				}
			}
			return result.append(escapeHTML(segtext.substring(start))).toString();
		}
		// An empty needle is excluded because indexOf("", start) returns start and the loop would
		// never advance.
		int index = needle.length() == 0 ? -1 : haystack.indexOf(needle);
		while (index != -1) {
			// The end is clamped to the segment's length so that substring cannot run past the end
			// of the segment.
			int end = Math.min(index + source.length(), segtext.length());
			result.append(escapeHTML(segtext.substring(start, index)));
			result.append("<span style=\"background-color:#ffff00\">"); //$NON-NLS-1$
			result.append(escapeHTML(segtext.substring(index, end)));
			result.append("</span>"); //$NON-NLS-1$
			start = end;
			// The search resumes after the previous match, so matches never overlap: "aa" in "aaa"
			// marks only the first two characters.
			index = haystack.indexOf(needle, start);
		}
		result.append(escapeHTML(segtext.substring(start)));
		return result.toString();
	}

	/**
	 * Escapes the five HTML-special characters so that segment text cannot break the generated
	 * markup; "a<b" becomes "a&lt;b".
	 */
	private static String escapeHTML(String string) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				sb.append("&quot;"); //$NON-NLS-1$
				break;
			case '\'':
				sb.append("&#39;"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void writeString(String string) throws UnsupportedEncodingException,
			IOException {
		// UTF-8 matches the charset declared in the page's meta tag.
		out.write(string.getBytes("UTF-8")); //$NON-NLS-1$
	}

	/**
	 * Blocks in the event loop until the shell is disposed.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Only the query field gets the font; labels and combos keep their defaults.
	 */
	public void setFont(Font font) {
		text.setFont(font);
	}

	public void setSearchText(String selectionText) {
		text.setText(selectionText);

	}

	/**
	 * Takes a language code and converts it to its display name, since the combo holds names and
	 * search converts them back to codes.
	 */
	public void setlanguage(String lang) {
		langCombo.setText(TextUtil.getLanguageName(lang));
	}

	/**
	 * Reads the concordanceDBs group from a fixed preferences file name, not from the file passed
	 * to the constructor. On failure the stack trace is printed and databases keeps its previous
	 * value.
	 */
	private void loadDatabases() {
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			databases = prefs.get("concordanceDBs"); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
