/*
 * Runs an interactive, modal spelling check of one string in an SWT dialog. The constructor maps a
 * language to a dictionary file listed in dictionaries.xml under the preferences folder, loads its
 * corrector and composer, reads the per-language custom word list and builds the window. Callers
 * then pass the text to setTarget and call show, which walks the tokens, copying separators,
 * numbers and known words into target and stopping at each word the dictionary lacks. Each button
 * appends the user's choice to target and resumes the walk, and getTarget and isCancelled report
 * the outcome once the window is gone.
 */
package com.velnelin.spell;

import com.velnelin.myspell.Correction;
import com.velnelin.myspell.DictionaryEntry;
import com.velnelin.myspell.MyspellFilesConfiguration;
import com.velnelin.myspell.SpellCheckerConfiguration;
import com.velnelin.myspell.SpellingCorrector;
import com.velnelin.myspell.WordComposer;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.xml.sax.SAXException;

public class MySpellChecker extends Dialog implements SpellChecker {

	/**
	 * Names the custom list file custom_<lang>.xml, so it must be set before LoadList runs, which
	 * the constructor ensures.
	 */
	private String lang = "";

	Shell shell;
	Label unknown;
	Text newWord;
	private Font font;
	Table table;
	boolean isClosed;
	/**
	 * Full text given to setTarget; Cancel puts it back into target so a partial result is never
	 * returned.
	 */
	String original;
	/**
	 * Output built up token by token; it only holds the whole text once nextToken has reached the
	 * end.
	 */
	String target;
	String defaultDictionary;
	private Display display;
	private Shell parent;
	/**
	 * Created with returnDelims true, so each separator character comes back as its own token and
	 * can be copied into target.
	 */
	private StringTokenizer tk;
	/**
	 * show sets this to true; it becomes false only when the walk reaches the last token, so
	 * closing the window by its frame counts as cancelled.
	 */
	protected boolean cancelled;
	/**
	 * Language code to dictionary file name, resolved against the dictionaries folder.
	 */
	Hashtable<String, String> dictionaries;

	/**
	 * Value "remember" marks words that SaveList writes to the custom list; value "" marks words
	 * skipped only for this session.
	 */
	Hashtable<String, String> ignoredWords;
	/**
	 * Filled by Change All; nextToken then swaps each later occurrence without stopping.
	 */
	Hashtable<String, String> replacedWords;

	SpellCheckerConfiguration checker;
	SpellingCorrector corrector;
	WordComposer composer;

	/**
	 * nextToken treats a token as a separator when it occurs in this string, so every character
	 * here is passed through unchecked.
	 */
	public static final String SEPARATORS = " \r\n\f\t\u2028\u2029\u00A0,.;'\"\u02BC\u00B4:<>\u00BF?\u00A1!()[]{}=-+/*\u00A7\u00A9\u00AE\u00D7"
			+ "\u2122\u2010\u2011\u2012\u2013\u2014\u2015\u00AB\u00BB\u2018\u2019\u201C\u201D\u201E\u2032\uFF00\uF000\uF001\uF002\uF003\u2310\u00AC\uE000\uE001";

	/**
	 * If the language has no dictionary the user may open the dictionary setup and the list is
	 * reloaded; if it is still missing, for example "fr" after answering No, an Exception with the
	 * formatted message is thrown.
	 */
	public MySpellChecker(Shell parent, String language, Font _font) throws Exception {
		super(parent, 0);
		this.parent = parent;
		font = _font;
		isClosed = false;
		if (dictionaries == null) {
			dictionaries = loadDictionaryList();
		}
		if (!dictionaries.containsKey(language)) {
			MessageBox box = new MessageBox(parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			MessageFormat mf = new MessageFormat(Messages.getString("MySpellChecker.0")); //$NON-NLS-1$
			Object[] args = new Object[] { language };
			box.setMessage(mf.format(args));
			if (box.open() == SWT.YES) {
				ConfigMyDictionaries config = new ConfigMyDictionaries(parent);
				config.show();
				dictionaries = loadDictionaryList();
			}
		}
		if (!dictionaries.containsKey(language)) {
			MessageFormat mf = new MessageFormat(Messages.getString("MySpellChecker.1")); //$NON-NLS-1$
			Object[] args = new Object[] { language };
			throw new Exception(mf.format(args));
		}
		if (checker == null) {
			File folder = new File(Preferences.getPreferencesDir(), "dictionaries"); //$NON-NLS-1$
			// The dictionary path is preferences dir, then dictionaries, then the file name mapped
			// to the language.
			defaultDictionary = new File(folder, dictionaries.get(language)).getAbsolutePath();
			checker = new MyspellFilesConfiguration(defaultDictionary);
			corrector = checker.getSpellingCorrector();
			composer = checker.getWordComposer();
		}
		lang = language;
		// Both maps must exist before LoadList, which fills ignoredWords.
		ignoredWords = new Hashtable<>();
		replacedWords = new Hashtable<>();
		LoadList();
		if (shell == null) {
			build();
		}
	}

	/**
	 * Each child element's text becomes an ignored word marked "remember", so a later SaveList
	 * writes it back; a missing or unreadable file silently leaves the list empty.
	 */
	void LoadList() {
		try {
			File folder = new File(Preferences.getPreferencesDir(), "dictionaries"); //$NON-NLS-1$
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new File(folder, "custom_" + lang + ".xml")); //$NON-NLS-1$ //$NON-NLS-2$
			Element root = doc.getRootElement();
			@SuppressWarnings("unchecked")
			List<Element> children = root.getChildren();
			Iterator<Element> i = children.iterator();
			while (i.hasNext()) {
				Element entry = i.next();
				ignoredWords.put(entry.getText(), "remember"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Rewrites the whole custom file from scratch with only "remember" entries, so session-only
	 * Ignore All words are dropped; failures are printed, not shown to the user.
	 */
	void SaveList() {
		Enumeration<String> keys = ignoredWords.keys();
		try {
			File folder = new File(Preferences.getPreferencesDir(), "dictionaries"); //$NON-NLS-1$
			Document doc = new Document(null, "dictionary", null, null); //$NON-NLS-1$
			Element root = doc.getRootElement();
			// Newline text nodes put each entry on its own line in the saved file.
			root.addContent("\n"); //$NON-NLS-1$
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (ignoredWords.get(key).equals("remember")) { //$NON-NLS-1$
					Element entry = new Element("entry"); //$NON-NLS-1$
					entry.setText(key);
					root.addContent(entry);
					root.addContent("\n"); //$NON-NLS-1$
				}
			}
			FileOutputStream output = new FileOutputStream(new File(folder, "custom_" + lang + ".xml")); //$NON-NLS-1$ //$NON-NLS-2$
			XMLOutputter outputter = new XMLOutputter();
			outputter.output(doc, output);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh modal shell; show calls it again when an earlier check disposed the previous
	 * one.
	 */
	private void build() {
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("SpellingOptions.1")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label1 = new Label(top, SWT.NONE);
		label1.setText(Messages.getString("SpellingOptions.2")); //$NON-NLS-1$

		unknown = new Label(top, SWT.BORDER);
		unknown.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label2 = new Label(top, SWT.NONE);
		label2.setText(Messages.getString("SpellingOptions.3")); //$NON-NLS-1$

		newWord = new Text(top, SWT.BORDER);
		newWord.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		newWord.setFont(font);
		// Grows the field when the font is taller than it, for example font height 14 against a
		// field height of 10 gives 14 > 12, so the height becomes 16.
		if (font.getFontData()[0].getHeight() > newWord.getSize().y + 2) {
			newWord.setSize(newWord.getSize().x, font.getFontData()[0].getHeight() + 2);
		}
		Label label3 = new Label(top, SWT.NONE);
		label3.setText(Messages.getString("SpellingOptions.4")); //$NON-NLS-1$

		Composite center = new Composite(top, SWT.NONE);
		center.setLayout(new GridLayout(2, true));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		table = new Table(center, SWT.BORDER | SWT.V_SCROLL);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setFont(font);
		table.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				// Copies the chosen suggestion into newWord, which is what Change and Change All
				// append.
				if (table.getSelection().length > 0) {
					newWord.setText(table.getSelection()[0].getText());
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Composite buttons = new Composite(center, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));

		Button ignore = new Button(buttons, SWT.PUSH);
		ignore.setText(Messages.getString("SpellingOptions.5")); //$NON-NLS-1$
		ignore.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ignore.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent arg0) {
				// Ignore keeps the unknown word unchanged for this occurrence only; when no
				// misspelled word remains the check counts as finished, not cancelled.
				target = target + unknown.getText();
				String token = nextToken();
				if (token == null) {
					cancelled = false;
					close();
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Button ignoreAll = new Button(buttons, SWT.PUSH);
		ignoreAll.setText(Messages.getString("SpellingOptions.7")); //$NON-NLS-1$
		ignoreAll.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ignoreAll.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				// Value "" keeps the word out of the saved custom list.
				ignoredWords.put(unknown.getText(), ""); //$NON-NLS-1$
				target = target + unknown.getText();
				String token = nextToken();
				if (token == null) {
					cancelled = false;
					close();
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Button change = new Button(buttons, SWT.PUSH);
		change.setText(Messages.getString("SpellingOptions.0")); //$NON-NLS-1$
		change.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		change.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				// Appends whatever newWord holds, a suggestion or the user's own edit.
				target = target + newWord.getText();
				String token = nextToken();
				if (token == null) {
					cancelled = false;
					close();
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		Button changeAll = new Button(buttons, SWT.PUSH);
		changeAll.setText(Messages.getString("SpellingOptions.6")); //$NON-NLS-1$
		changeAll.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		changeAll.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent arg0) {
				// Records the mapping before resuming, so the rest of the text is fixed without
				// stopping again.
				replacedWords.put(unknown.getText(), newWord.getText());
				target = target + newWord.getText();
				String token = nextToken();
				if (token == null) {
					cancelled = false;
					close();
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Button addWord = new Button(buttons, SWT.PUSH);
		addWord.setText(Messages.getString("SpellingOptions.8")); //$NON-NLS-1$
		addWord.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addWord.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				// Marks the word for saving and writes the custom list immediately, so it is kept
				// even if the check is later cancelled.
				ignoredWords.put(unknown.getText(), "remember"); //$NON-NLS-1$
				target = target + unknown.getText();
				SaveList();
				String token = nextToken();
				if (token == null) {
					cancelled = false;
					close();
				}
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.setText(Messages.getString("SpellingOptions.9")); //$NON-NLS-1$
		cancelButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Discards the partial output by restoring the original text.
				target = original;
				shell.close();
				isClosed = true;
				cancelled = true;
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Label info1 = new Label(shell, SWT.BORDER);
		MessageFormat mf1 = new MessageFormat(Messages.getString("SpellingOptions.15")); //$NON-NLS-1$
		Object[] args1 = new Object[] { lang };
		info1.setText(mf1.format(args1));
		info1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label info2 = new Label(shell, SWT.BORDER);
		MessageFormat mf2 = new MessageFormat(Messages.getString("SpellingOptions.17")); //$NON-NLS-1$
		Object[] args2 = new Object[] { defaultDictionary };
		info2.setText(mf2.format(args2));
		info2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		shell.pack();
	}

	@Override
	public void close() {
		// isClosed is set before the shell closes, so callers polling it see the change at once.
		isClosed = true;
		shell.close();
	}

	@Override
	public void setTarget(String t) {
		// Must be called before show; target starts empty and is rebuilt from the tokens.
		original = t;
		target = ""; //$NON-NLS-1$
		tk = new StringTokenizer(t, SEPARATORS, true);
	}

	@Override
	public void show() {
		// The constructor built the first window; each later check needs a new one.
		if (shell.isDisposed()) {
			build();
		}
		shell.open();
		// On close the window position is saved under "spellChecker" so the next check opens in
		// the same place.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				Hashtable<String, String> defaultValues1 = new Hashtable<>();
				defaultValues1.put("locx", ""+shell.getLocation().x); //$NON-NLS-1$ //$NON-NLS-2$
				defaultValues1.put("locy", ""+shell.getLocation().y); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					prefs.save("spellChecker", defaultValues1); //$NON-NLS-1$
				} catch (Exception ex) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
				}
			}
		});
		// Restores the saved position; missing or non-numeric values are ignored and the default
		// placement stays.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			Hashtable<String, String> defaultValues = prefs.get("spellChecker"); //$NON-NLS-1$
			shell.setLocation(Integer.parseInt(defaultValues.get("locx")), Integer.parseInt(defaultValues.get("locy"))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			// do nothing
		}
		isClosed = false;
		cancelled = true;
		// If the text has no misspelled word the window closes at once with cancelled false, and
		// the loop below ends immediately.
		String token = nextToken();
		if (token == null) {
			cancelled = false;
			close();
		}
		// Blocks show until the shell is disposed, so getTarget right after show returns the
		// finished text.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@SuppressWarnings("unchecked")
	Hashtable<String, String> loadDictionaryList() throws SAXException, IOException {
		Hashtable<String, String> dictionaries = new Hashtable<>();

		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		try {
			String path = new File(Preferences.getPreferencesDir(), "dictionaries.xml").getAbsolutePath(); //$NON-NLS-1$
			doc = builder.build(path);
		} catch (IOException e) {
			// create the file
			String path = new File(Preferences.getPreferencesDir(), "dictionaries.xml").getAbsolutePath(); //$NON-NLS-1$
			doc = new Document(null, "dictionaries", null, null); //$NON-NLS-1$
			XMLOutputter outputter = new XMLOutputter();
			FileOutputStream output = new FileOutputStream(path);
			outputter.output(doc, output);
			output.close();
		}
		Element root = doc.getRootElement();
		List<Element> children = root.getChildren("dictionary"); //$NON-NLS-1$
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			dictionaries.put(e.getAttributeValue("xml:lang"), e.getText()); //$NON-NLS-1$
		}
		return dictionaries;

	}

	/**
	 * Appends tokens to target until one is misspelled, fills the dialog with it and its
	 * suggestions and returns it; returns null at the end of the text.
	 */
	String nextToken() {
		while (tk.hasMoreTokens()) {
			String token = tk.nextToken();
			// if it is a separator, advance
			if (SEPARATORS.indexOf(token) != -1) {
				target = target + token;
				continue;
			}
			// Digit-only tokens such as "42" are never looked up.
			if (token.matches("[\\d]*")) { //$NON-NLS-1$
				target = target + token;
				continue;
			}
			if (ignoredWords.containsKey(token)) {
				target = target + token;
				continue;
			}
			if (replacedWords.containsKey(token)) {
				target = target + replacedWords.get(token);
				continue;
			}
			// A single character in the Unicode private use area is copied unchecked.
			if (token.length() == 1 && token.charAt(0) >= 0xe000 && token.charAt(0) <= 0xf8ff) {
				target = target + token;
				continue;
			}
			if (token.trim().equals("") || token.trim().equals("\u2013")) { //$NON-NLS-1$ //$NON-NLS-2$
				target = target + token;
				continue;
			}
			// null means the word is known; an empty array still stops the walk, showing the word
			// with no suggestions.
			String[] suggestions = check(token);
			if (suggestions == null) {
				target = target + token;
			} else {
				// misspelled
				unknown.setText(token);
				newWord.setText(token);
				table.removeAll();
				for (int i = 0; i < suggestions.length; i++) {
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(suggestions[i]);
				}
				newWord.setFocus();
				return token;
			}
		}
		return null;
	}

	@Override
	public String getTarget() {
		return target;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Requires a non-empty word; for example "hELLO" gives "Hello".
	 */
	String capitalized(String word) {
		return word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
	}

	/**
	 * Looks the word up as written, then in one case variant: capitalized or all-upper words are
	 * tried in lower case, for example "PARIS" then "paris", others in capitalized form. Unknown
	 * words get suggestions for both forms, merged in a Hashtable so duplicates appear once.
	 */
	String[] check(String word) {
		DictionaryEntry entry = composer.lookup(word);
		if (entry == null) {
			if (word.equals(capitalized(word)) || word.equals(word.toUpperCase())) {
				// word is capitalized or fully upper case
				entry = composer.lookup(word.toLowerCase());
			} else {
				// word is neither capitalized nor fully upper case
				entry = composer.lookup(capitalized(word));
			}
		}
		if (entry == null) {
			Correction a[] = corrector.suggest(word);

			Correction b[] = null;
			if (word.equals(capitalized(word)) || word.equals(word.toUpperCase())) {
				// word is capitalized or fully upper case
				b = corrector.suggest(word.toLowerCase());
			} else {
				// word is neither capitalized nor fully upper case
				b = corrector.suggest(capitalized(word));
			}

			// Both lists empty gives an empty array, not null, so the word is still reported as
			// misspelled.
			if (a.length <= 0 && b.length <= 0) {
				// word does not exist
				String[] empty = new String[0];
				return empty;
			}
			Hashtable<String, String> hash = new Hashtable<>();
			for (int i = 0; i < a.length; i++) {
				Correction correction = a[i];
				String suggestion = correction.getSuggestion();
				String[] pair = suggestion.split(" "); //$NON-NLS-1$
				// Two-word suggestions are recased: a capitalized word keeps the first part as
				// given and lowercases the second, any other word lowercases both.
				if (pair.length == 2) {
					if (word.equals(capitalized(word))) {
						suggestion = pair[0] + " " + pair[1].toLowerCase(); //$NON-NLS-1$
					} else {
						suggestion = pair[0].toLowerCase() + " " + pair[1].toLowerCase(); //$NON-NLS-1$
					}
				}
				hash.put(suggestion, ""); //$NON-NLS-1$
			}
			for (int i = 0; i < b.length; i++) {
				Correction correction = b[i];
				String suggestion = correction.getSuggestion();
				String[] pair = suggestion.split(" "); //$NON-NLS-1$
				if (pair.length == 2) {
					if (word.equals(capitalized(word))) {
						suggestion = pair[0] + " " + pair[1].toLowerCase(); //$NON-NLS-1$
					} else {
						suggestion = pair[0].toLowerCase() + " " + pair[1].toLowerCase(); //$NON-NLS-1$
					}
				}
				hash.put(suggestion, ""); //$NON-NLS-1$
			}
			// Result order follows Hashtable key enumeration, not the corrector's ranking.
			String[] result = new String[hash.size()];
			Enumeration<String> keys = hash.keys();
			int i = 0;
			while (keys.hasMoreElements()) {
				result[i++] = keys.nextElement();
			}
			return result;
		}
		// word is correct
		return null;
	}

	@Override
	public String getLanguage() {
		return lang;
	}
	
	@Override
	public boolean isDisposed() {
		return shell.isDisposed();
	}
	
	@Override
	public void dispose() {
		lang = ""; //$NON-NLS-1$
		checker = null;
		defaultDictionary = null;
		shell.dispose();
	}
}
