/*
 * Holds the stop word file as an in-memory XML document. Its root has "langset" children, each
 * with "name" and "languages" attributes and "word" children. The constructor seeds the file in
 * the preferences directory from lib/stopwords.xml on first use, then parses it. Queries read the
 * tree. Mutators change only the tree until saveStopWords, or saveWords, which saves by itself,
 * rewrites the file. Each instance parses the file on its own, so another instance sees changes
 * only after they are saved and it is constructed anew.
 */
package com.velnelin.stopwords;

import com.velnelin.util.CommonFunctions;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StopWordsManager {

	private Document document;

	public StopWordsManager() throws SAXException, IOException, ParserConfigurationException {
		SAXBuilder builder = new SAXBuilder();
		// The catalogue resolves external entities while the file is parsed.
		Catalogue cat = new Catalogue("catalog/catalog.xml");
		builder.setEntityResolver(cat);

		String preferences = Preferences.getPreferencesDir();
		File folder = new File(preferences);
		File file = new File(folder, "stopwords.xml");
		// On first run there is no user copy, so the bundled default is copied into the
		// preferences folder and later writes change only that copy.
		if (!file.exists()) {
			copyFile(new File("lib/stopwords.xml"), file);
		}
		document = builder.build(file);
	}

	private static void copyFile(File file, File target) throws IOException {
		FileInputStream input = new FileInputStream(file);
		FileOutputStream output = new FileOutputStream(target);
		byte buffer[] = new byte[4096];
		int len;
		// Copies in 4096-byte chunks; read returns -1 at end of stream, which ends the loop.
		while ((len = input.read(buffer)) > 0) {
			output.write(buffer, 0, len);
		}
		output.close();
		input.close();
	}

	/**
	 * Returns the "languages" attribute of every set, sorted, not the set names.
	 */
	public String[] getLangSets() {
		Vector<String> result = new Vector<String>();
		Element stopwords = document.getRootElement();
		List<Element> langsetList = stopwords.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element currentLangset = langsetList.get(i);
			result.add(currentLangset.getAttributeValue("languages"));
		}
		Collections.sort(result);
		return CommonFunctions.Vector2StringArray(result);
	}

	/**
	 * Splits the semicolon-separated list and compares whole entries; for "en;de", lang "de" gives
	 * true and "d" gives false.
	 */
	private static boolean langInLangSet(String set, String lang) {
		String[] langSet = CommonFunctions.getItemBySeparator(set, ';');
		for (int i = 0; i < langSet.length; i++) {
			if (langSet[i].equals(lang)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The TreeSet both sorts and removes duplicates; for sets named B, A, B the result is [A, B].
	 */
	public String[] getLangSetNames() {
		List<Element> sets = document.getRootElement().getChildren("langset");
		TreeSet<String> tree = new TreeSet<String>();
		Iterator<Element> setIterator = sets.iterator();
		while (setIterator.hasNext()) {
			tree.add(setIterator.next().getAttributeValue("name"));
		}
		String[] result = new String[tree.size()];
		int i = 0;
		Iterator<String> nameIterator = tree.iterator();
		while (nameIterator.hasNext()) {
			result[i++] = nameIterator.next();
		}
		return result;
	}

	/**
	 * Uses only the first set whose languages list contains lang, because of the break. The words
	 * come back sorted, and the array is empty if no set matches.
	 */
	public String[] getStopWordsForLang(String lang) {
		Vector<String> result = new Vector<String>();
		Element stopwords = document.getRootElement();
		List<Element> langsetList = stopwords.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element currentLangset = langsetList.get(i);
			String set = currentLangset.getAttributeValue("languages");
			if (langInLangSet(set, lang)) {
				List<Element> wordList = currentLangset.getChildren("word");
				for (int j = 0; j < wordList.size(); j++) {
					Element currentWord = wordList.get(j);
					result.add(currentWord.getText());
				}
				break;
			}
		}
		Collections.sort(result);
		return CommonFunctions.Vector2StringArray(result);
	}

	/**
	 * Unlike getStopWordsForLang, this matches the whole languages string exactly, so "en;de"
	 * matches only a set whose attribute is "en;de", not "en".
	 */
	public String[] getStopWords(String set) {
		Vector<String> result = new Vector<String>();
		Element stopwords = document.getRootElement();
		List<Element> langsetList = stopwords.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element langset = langsetList.get(i);
			if (langset.getAttributeValue("languages").equals(set)) {
				List<Element> wordList = langset.getChildren("word");
				for (int j = 0; j < wordList.size(); j++) {
					Element currentWord = wordList.get(j);
					result.add(currentWord.getText());
				}
				break;
			}
		}
		Collections.sort(result);
		return CommonFunctions.Vector2StringArray(result);
	}

	/**
	 * Rewrites the whole file from the in-memory document, replacing whatever an earlier save or
	 * another instance wrote.
	 */
	public void saveStopWords() throws IOException {
		XMLOutputter outputter = new XMLOutputter();
		String preferences = Preferences.getPreferencesDir();
		File folder = new File(preferences);
		File file = new File(folder, "stopwords.xml");
		FileOutputStream outputStream = new FileOutputStream(file);
		outputter.output(document, outputStream);
		outputStream.close();
	}

	/**
	 * Finds the set by its languages attribute and replaces its words. An unknown set leaves the
	 * tree unchanged, and nothing is saved here.
	 */
	public void setStopWords(String set, String[] words) {
		Element root = document.getRootElement();
		List<Element> langsetList = root.getChildren("langset");
		Element langset = null;
		for (int i = 0; i < langsetList.size(); i++) {
			Element currentLangset = langsetList.get(i);
			if (currentLangset.getAttributeValue("languages").equals(set)) {
				langset = currentLangset;
				break;
			}
		}

		if (langset == null) {
			return;
		}
		List<Element> actualWords = langset.getChildren("word");
		for (int i = 0; i < actualWords.size(); i++) {
			Element currentWord = actualWords.get(i);
			langset.removeChild(currentWord);
		}
		for (int i = 0; i < words.length; i++) {
			Element currentWord = new Element("word");
			currentWord.setText(words[i]);
			langset.addContent(currentWord);
		}
	}

	/**
	 * A name that already exists makes this a silent no-op. Otherwise a set with no words is
	 * appended at the end of the root, in memory only.
	 */
	public void addLangSet(String name, String set) {
		Element root = document.getRootElement();
		List<Element> langsetList = root.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element currentLangset = langsetList.get(i);
			if (currentLangset.getAttributeValue("name").equals(name)) {
				return;
			}
		}
		Element langset = new Element("langset");
		langset.setAttribute("name", name);
		langset.setAttribute("languages", set);
		root.addContent(langset);
	}

	/**
	 * Renames every set named oldSet and replaces its languages, since the loop does not stop at
	 * the first match; nothing is saved here.
	 */
	public void editLangSet(String oldSet, String newSet, String newLangs) {
		Element root = document.getRootElement();
		List<Element> langsetList = root.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element currentLangset = langsetList.get(i);
			if (currentLangset.getAttributeValue("name").equals(oldSet)) {
				currentLangset.setAttribute("name", newSet);
				currentLangset.setAttribute("languages", newLangs);
			}
		}

	}

	/**
	 * Removes the set with this name from the root in memory; the caller must call saveStopWords
	 * to persist it.
	 */
	public void removeLangSet(String name) {
		Element root = document.getRootElement();
		List<Element> langsetList = root.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element currentLangset = langsetList.get(i);
			if (currentLangset.getAttributeValue("name").equals(name)) {
				root.removeChild(currentLangset);
			}
		}
	}

	/**
	 * Words of the first set with this name, sorted; the array is empty if no set has this name.
	 */
	public String[] getStopWordsByName(String name) {
		Vector<String> result = new Vector<String>();
		Element root = document.getRootElement();
		List<Element> langsetList = root.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element langset = langsetList.get(i);
			if (langset.getAttributeValue("name").equals(name)) {
				List<Element> wordList = langset.getChildren("word");
				for (int j = 0; j < wordList.size(); j++) {
					Element currentWord = wordList.get(j);
					result.add(currentWord.getText());
				}
				break;
			}
		}
		Collections.sort(result);
		return CommonFunctions.Vector2StringArray(result);
	}

	/**
	 * Matches the set by name. All of its content, including text, is replaced by a newline
	 * followed by each word and a newline, so every word lands on its own line; for ["a", "b"]
	 * that is \n<word>a</word>\n<word>b</word>\n. The file is saved even when no set matched.
	 */
	public void saveWords(String name, String[] words) throws IOException {
		Element root = document.getRootElement();
		List<Element> langsetList = root.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element langset = langsetList.get(i);
			if (langset.getAttributeValue("name").equals(name)) {
				langset.setContent(new Vector<>());
				langset.addContent("\n");
				for (int j = 0; j < words.length; j++) {
					Element word = new Element("word");
					word.setText(words[j]);
					langset.addContent(word);
					langset.addContent("\n");
				}
				break;
			}
		}
		saveStopWords();
	}

	/**
	 * Returns null when no set has this name; LangSetManager puts the value straight into its
	 * languages column.
	 */
	public String getLanguages(String name) {
		Element stopwords = document.getRootElement();
		List<Element> langsetList = stopwords.getChildren("langset");
		for (int i = 0; i < langsetList.size(); i++) {
			Element currentLangset = langsetList.get(i);
			if (currentLangset.getAttributeValue("name").equals(name)) {
				return currentLangset.getAttributeValue("languages");
			}
		}
		return null;
	}

}
