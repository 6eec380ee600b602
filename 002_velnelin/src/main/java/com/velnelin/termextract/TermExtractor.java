/*
 * Finds candidate terms in a document by converting it to XLIFF, counting every run of consecutive
 * words within set length limits, and filtering the runs by frequency and letter content. extract
 * drives the sequence: conversion into temporary files, collecting the trans-units, loadConcepts
 * on each source text, then checkFreq and checkContent. Those two prune the shared concepts table
 * that getConcepts exposes. loadConcepts breaks text into parts with splitAtPunctuation and then
 * into words with getWords, and addConcept tallies each joined word run. saveAsGlossML does not
 * use that state; it writes a given list of terms as a GlossML glossary.
 */
package com.velnelin.termextract;

import com.velnelin.conversion.Convert2xliff;
import com.velnelin.util.CommonFunctions;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class TermExtractor {

	/**
	 * Maps each term, with its words joined by single spaces, to the number of times it was
	 * counted. It is never cleared, so repeated extract calls on one instance add up.
	 */
	private Hashtable<String, Integer> concepts;
	
	/**
	 * Delimiters for getWords. Because the tokenizer returns them as tokens, punctuation such as
	 * '.' becomes a word of its own instead of vanishing.
	 */
	String SEPARATORS = " \r\n\f\t\u2028\u2029;\".:<>?!()[]{}=+-/*\u00ab\u00bb\u201C\u201D\u201E\uFF00"; //$NON-NLS-1$

	public TermExtractor() {
		concepts = new Hashtable<String, Integer>();
	}
	
	/**
	 * Joins the words with spaces and increments that string's count, starting at 1 for a new
	 * term.
	 */
	private void addConcept(Vector<String> words) {
		String concept = words.get(0);
		for (int i=1 ; i<words.size() ; i++) {
			concept = concept + " " + words.get(i); //$NON-NLS-1$
		}
		// Concepts containing a '.' token are dropped, which skips runs that touch a sentence
		// period token.
		if(words.contains(".")){ //$NON-NLS-1$
			return;
		}
		int count = 0;
		if (concepts.containsKey(concept)) {
			count = concepts.get(concept).intValue();
		}
		concepts.put(concept, new Integer(count+1));
	}

	/**
	 * Counts every run of minWord to maxWord consecutive words, starting at each word of each
	 * punctuation-free part. For the words a b c with minWord 1 and maxWord 2, it adds a, a b, b,
	 * b c and c, one count each. A part shorter than minWord is skipped. If minWord exceeds
	 * maxWord, only runs of exactly minWord words are counted.
	 */
	private void loadConcepts(String segment, int minWord, int maxWord) {
		segment = TextUtil.normalise(segment);
		String parts[] = splitAtPunctuation(segment);
		for (int k=0 ; k<parts.length ; k++) {
			String[] words = getWords(parts[k]);
			if (words.length < minWord) {
				continue;
			}
			int x = 0;
			int y = 0;
			while (x<words.length) {
				Vector<String> concept = null;
				concept = new Vector<String>();
				// Takes up to minWord words starting at position x; near the end of the part fewer
				// may be available.
				for (int i = 0; i < minWord && x + i < words.length; i++){
					String currentWord = words[x+i];
					concept.add(currentWord);
				}
				// With too few words left, no later start can succeed either, so x is moved past
				// the end to finish this part.
				if (concept.size() < minWord) {
					x = x + concept.size() + 1;
					continue;
				}
				addConcept(concept);
				// Grows the run one word at a time from the base, counting each length, until it
				// reaches maxWord or the end of the part.
				for (y=x + concept.size(); y < words.length && concept.size() < maxWord; y++){
					String thisWord = words[y];
					concept.add(thisWord);
					addConcept(concept);
					if (concept.size() == maxWord){
						concept = null;
						concept = new Vector<String>();
						break;
					}
				}
				// Advances the start by one word, so overlapping runs are all counted.
				x++;
			}
		}
	}

	/**
	 * Splits on SEPARATORS with the delimiters kept, trims each token and drops the empty ones. A
	 * null string yields an empty array.
	 */
	private String[] getWords(String s) {
		if (s==null) {
			return new String[0];
		}
		StringTokenizer tokenizer = new StringTokenizer(s, SEPARATORS, true);
		Vector<String> result = new Vector<String>();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (!token.equals("")) { //$NON-NLS-1$
				result.add(token);
			}
		}		
		return CommonFunctions.Vector2StringArray(result);
	}

	/*
	 * Splits a String at various puntuation marks.
	 */
	private static String [] splitAtPunctuation(String string) {
		// Letters, digits, '.', apostrophes and space characters stay in the current part. A comma
		// stays only right after a digit, as in 1,000. Any other character ends the part. Parts
		// are trimmed and empty ones dropped, so "red car; blue sky" gives "red car" and "blue
		// sky".
		Vector<String> vector = new Vector<String>();
		StringBuffer buffer = new StringBuffer();
		for(int i = 0 ; i < string.length() ; i ++) {
			if (Character.isLetterOrDigit((string.charAt(i)))) {
				buffer.append(string.charAt(i));
			} else if ((string.charAt(i)=='.') || 
					(string.charAt(i) == '\'') || 
					(string.charAt(i) == '\u2019') || 
					(string.charAt(i) == '\u02BC')) { 
				buffer.append(string.charAt(i));
			} else if (string.charAt(i) == ',') {
				if (i > 0) {
					if (Character.isDigit(string.charAt(i-1))) {
						buffer.append(string.charAt(i));
					} else {
						String s = buffer.toString().trim();
						if (s.length() > 0){
							vector.add(s);
							buffer = new StringBuffer();
						}
					}
				} else {
					if (i < string.length()-1){
						buffer.append(string.charAt(i+1));
					}
				}
			} else if (Character.isSpaceChar((string.charAt(i)))) {
				buffer.append(string.charAt(i));
			} else {
				String s = buffer.toString().trim();
				if (s.length() > 0){
					vector.add(s);
					buffer = null;
					buffer = new StringBuffer();
				}
			}
		}
		// Adds whatever part remains after the last break.
		String last = buffer.toString().trim();
		if (last.length() > 0) {
			vector.add(last);
		}
		return CommonFunctions.Vector2StringArray(vector);
	}

	/**
	 * Removes terms whose count is below minFreq or above maxFreq. Both limits are inclusive: with
	 * 3 and 100, a count of 3 stays and a count of 2 goes.
	 */
	private void checkFreq(int minFreq, int maxFreq) {

		Enumeration<String> enumeration = concepts.keys();
		while(enumeration.hasMoreElements()){
			String key = enumeration.nextElement();
			Integer freq = concepts.get(key); 
			if (freq.intValue() < minFreq || freq.intValue() > maxFreq) {
				concepts.remove(key);
			}
		}
	}

	public Hashtable<String, Integer> getConcepts() {
		return concepts;
	}

	/**
	 * Returns a status vector whose index 0 is "0" on success. If the conversion fails, its own
	 * result is returned unchanged. On an exception, "1" and the exception message are inserted at
	 * indexes 0 and 1. The counts read through getConcepts are filtered only when the method
	 * reaches its end.
	 */
	public Vector<String> extract(String srcFile, String srcLang,
			String srcEncoding, String srcFormat, int minWord, int maxWord,
			int minFreq, int maxFreq) {
		Vector<String> result = new Vector<String>();
		try {
			Hashtable<String, String> source = new Hashtable<String, String>();

			// Converter output goes to temporary XLIFF and skeleton files, which are removed when
			// the JVM exits.
			File sourceXliff = File.createTempFile("source", ".xlf"); //$NON-NLS-1$ //$NON-NLS-2$
			sourceXliff.deleteOnExit();

			File sourceSkl = File.createTempFile("source", ".skl"); //$NON-NLS-1$ //$NON-NLS-2$
			sourceSkl.deleteOnExit();

			source.put("source", srcFile); //$NON-NLS-1$
			source.put("xliff", sourceXliff.getAbsolutePath()); //$NON-NLS-1$
			source.put("skeleton", sourceSkl.getAbsolutePath()); //$NON-NLS-1$
			source.put("srcLang", srcLang); //$NON-NLS-1$
			// The converter takes a target language, and en is passed; only the source elements
			// are read afterwards.
			source.put("tgtLang", "en"); //$NON-NLS-1$ //$NON-NLS-2$
			source.put("srcEncoding", srcEncoding); //$NON-NLS-1$
			source.put("iniDir", "./ini/"); //$NON-NLS-1$ //$NON-NLS-2$
			source.put("segByElement", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
			source.put("initSegmenter", "srx/default"); //$NON-NLS-1$ //$NON-NLS-2$
			source.put("catalogue", "catalog/catalog.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			source.put("format", srcFormat); //$NON-NLS-1$
			source.put("project", ""); //$NON-NLS-1$ //$NON-NLS-2$
			source.put("customer", ""); //$NON-NLS-1$ //$NON-NLS-2$
			source.put("subject", ""); //$NON-NLS-1$ //$NON-NLS-2$

			result = Convert2xliff.run(source, null);
			// A file named after the skeleton plus .original is deleted now if it exists, since
			// deleteOnExit was registered only for the two temporary files.
			File openOfficeOriginal = new File(sourceSkl.getAbsolutePath() + ".original"); //$NON-NLS-1$
			if (openOfficeOriginal.exists()) {
				openOfficeOriginal.delete();
			}
			if (!"0".equals(result.get(0))) { //$NON-NLS-1$
				return result;
			}

			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(sourceXliff.getAbsolutePath());
			Element root = doc.getRootElement();
			List<Element> srcList = new Vector<Element>();

			// Trans-units from the body of every file element are gathered into one list before
			// counting.
			List<Element> srcFiles = root.getChildren("file"); //$NON-NLS-1$
			for (int i = 0 ; i < srcFiles.size() ; i++) {
				Element fileElement = srcFiles.get(i);
				Element body = fileElement.getChild("body"); //$NON-NLS-1$
				List<Element> transUnits = body.getChildren("trans-unit"); //$NON-NLS-1$
				srcList.addAll(transUnits);
			}

			for (int i = 0 ; i < srcList.size() ; i++) {
				Element sourceContent = srcList.get(i).getChild("source"); //$NON-NLS-1$
				String contents = getTextOnlyContent(sourceContent);
				loadConcepts(contents,minWord, maxWord);
			}
			
			// Frequency filtering runs before the letter check, and each of the two walks the
			// whole table.
			checkFreq(minFreq, maxFreq);
			checkContent();

			// Appended after the converter's own entries. Callers read index 0, which already
			// holds "0" at this point.
			result.add("0"); //$NON-NLS-1$
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.add(0, "1"); //$NON-NLS-1$
			result.add(1, e.getMessage());
		}
		return result;
	}

	/**
	 * Drops terms with fewer than two letters in total, such as 2019, a or 3 x.
	 */
	private void checkContent() {
		Enumeration<String> keys = concepts.keys();
		while (keys.hasMoreElements()){
			String key = keys.nextElement();
			if(!hasLetters(key)){
				concepts.remove(key);
			}
		}
	}

	private static boolean hasLetters(String string) {
		int count = 0;
		 for (int i = 0; i < string.length(); i++){
	       if (Character.isLetter(string.charAt(i)))           
	    	   count++; 
		 }
		 if(count>1){
			 return true;
		 }
		 return false;
	}
	
	
	/**
	 * Concatenates only the direct text children of the source element, so text inside inline
	 * child elements is left out. A missing source element gives an empty string.
	 */
	private static String getTextOnlyContent(Element contents) {
		if (contents == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuffer text = new StringBuffer();
		List<XMLNode> content = contents.getContent();
		Iterator<XMLNode> i = content.iterator();
		while (i.hasNext()) {
			XMLNode o = i.next();
			// node type 6 is a text node
			if (o.getNodeType() == 6) {
				text.append(((TextNode) o).getText());
			}
		}
		return TextUtil.normalise(text.toString());
	}

	/**
	 * Writes one glossentry per term in list order, each holding a langentry tagged with lang and
	 * a term. The newline text nodes between entries put each entry on its own line in the output.
	 */
	public static void saveAsGlossML(String file, Vector<String> concepts, String lang) throws UnsupportedEncodingException, IOException {

		Document doc = new Document(null,"glossary",null,null); //$NON-NLS-1$
		Element root = doc.getRootElement();
		root.setAttribute("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		root.setAttribute("xmlns", "http://www.velnelin.com/gml"); //$NON-NLS-1$ //$NON-NLS-2$
		root.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$
		root.setAttribute("xsi:schemaLocation", //$NON-NLS-1$
				"http://www.velnelin.com/gml GlossML.xsd"); //$NON-NLS-1$
		root.setAttribute("srclang", lang); //$NON-NLS-1$
		root.addContent("\n"); //$NON-NLS-1$

		for(int i = 0 ; i < concepts.size() ; i++) {
			Element gloss = new Element("glossentry"); //$NON-NLS-1$
			root.addContent(gloss);
			Element langentry = new Element("langentry"); //$NON-NLS-1$
			langentry.setAttribute("xml:lang",lang); //$NON-NLS-1$
			gloss.addContent(langentry);
			Element text = new Element("term"); //$NON-NLS-1$
			text.addContent(concepts.get(i));
			langentry.addContent(text);
			root.addContent("\n"); //$NON-NLS-1$
		}

		FileOutputStream output = new FileOutputStream(file);
		XMLOutputter outputter = new XMLOutputter();
		outputter.output(doc, output);
		output.close();
	}
	
}
