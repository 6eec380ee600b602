package com.velnelin.tmserver;

import com.velnelin.db.InternalDatabase;
import com.velnelin.db.TU;
import com.velnelin.db.Tuv;
import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.remotedb.RemoteDatabase;
import com.velnelin.sqldb.SQLDatabase;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Element;
import com.velnelin.xml.PI;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A translation memory from the user's list of databases (Databases.xml), opened with the engine
 * that its type names: Internal, RemoteTM or a SQL server type from tmdb_config.xml.
 */
public class SwordfishTM {

	/**
	 * Caps how many words one term lookup may span, and so the lookups made at each position.
	 */
	private static final int LONGEST_PHRASE = 5;
	/**
	 * Words are runs of letters and digits. Spaces and punctuation between them are copied into
	 * the translation unchanged.
	 */
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	private IDatabase db;
	private int penalty;

	/**
	 * @param penalty the percentage taken from the quality of each match this database gives
	 */
	public SwordfishTM(String dbName, int penalty) throws Exception {
		Hashtable<String, String> params = DatabaseList.getDatabaseParam(dbName);
		String type = params.get("type");
		if (type == null) {
			throw new IOException(MessageFormat.format(Messages.getString("SwordfishTM.0"), dbName));
		}
		if (type.equals("Internal")) {
			// Only the exact value "yes" turns quality on.
			db = new InternalDatabase(dbName, "yes".equals(params.get("quality")));
		} else if (type.equals("RemoteTM")) {
			db = new RemoteDatabase(dbName);
		} else {
			// Every type other than the two above is treated as a SQL server.
			db = new SQLDatabase(params);
		}
		this.penalty = penalty;
	}

	public static boolean exists(String dbName) throws ParserConfigurationException, IOException, SAXException {
		return DatabaseList.getDatabaseNames().contains(dbName);
	}

	public void close() throws Exception {
		db.close();
	}

	/**
	 * Looks up the source of a trans-unit.
	 * 
	 * @return alt-trans elements with source, target, match-quality (less the penalty), the
	 *         database as origin, the unit's id in PI "id" and its properties in a prop-group,
	 *         best first
	 */
	public List<Element> searchText(Element transUnit, String srcLang, String tgtLang, int fuzzyLevel,
			boolean caseSensitive) throws SAXException, IOException {
		Vector<Element> result = new Vector<>();
		String text = TextUtil.extractText(transUnit.getChild("source"));
		for (TU tu : db.searchTranslation(text, srcLang, tgtLang, fuzzyLevel, caseSensitive)) {
			// The database has already filtered at fuzzyLevel, but the penalty can push a match
			// below it. For example, 80 less 5 is 75, which is dropped at level 78. A missing
			// "similarity" property throws NumberFormatException.
			int quality = Integer.parseInt(tu.getProperty("similarity")) - penalty;
			if (quality < fuzzyLevel) {
				continue;
			}
			Tuv source = tu.getTuv(srcLang);
			Element alt = new Element("alt-trans");
			alt.setAttribute("match-quality", Integer.toString(quality));
			alt.setAttribute("tool", "TM Search");
			alt.setAttribute("origin", db.getName());
			alt.addContent(new PI("id", source.getTuid()));
			alt.addContent(segment("source", source));
			alt.addContent(segment("target", tu.getTuv(tgtLang)));
			Element group = new Element("prop-group");
			// These entries are written into the unit's own properties, and "similarity" is
			// removed from them.
			String[][] data = { { "creationid", tu.getUser() }, { "creationdate", tu.getCreationDate() } };
			for (String[] pair : data) {
				tu.getProps().put(pair[0], pair[1]);
			}
			tu.getProps().remove("similarity");
			// Sorting the types keeps the order of prop elements the same from run to run.
			for (String type : new TreeSet<>(tu.getProps().keySet())) {
				Element prop = new Element("prop");
				prop.setAttribute("prop-type", type);
				prop.setText(tu.getProperty(type));
				group.addContent(prop);
			}
			alt.addContent(group);
			result.add(alt);
		}
		return sortMatches(result);
	}

	private static Element segment(String name, Tuv tuv) throws SAXException, IOException {
		// The stored segment is inserted unescaped, so it must be well-formed markup or the parse
		// throws SAXException.
		String xml = "<" + name + ">" + tuv.getSegment() + "</" + name + ">";
		Element e = new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getRootElement();
		e.setAttribute("xml:lang", tuv.getLang());
		return e;
	}

	/**
	 * Term lookup.
	 * 
	 * @return the units whose text in srcLang is exactly the given text, with a variant in tgtLang
	 */
	public Vector<TU> searchText(String text, String srcLang, String tgtLang, boolean caseSensitive) {
		// A similarity of 100 asks for exact matches only.
		return db.searchTranslation(text, srcLang, tgtLang, 100, caseSensitive);
	}

	/**
	 * Translates the source of a trans-unit phrase by phrase with the terms of this database,
	 * longest phrase first; words without a term stay as they are.
	 * 
	 * @return an alt-trans with tool "TT" whose match-quality is the share of words translated,
	 *         or null when no term was found
	 */
	public Element translatePhrases(Element transUnit, String srcLang, String tgtLang, boolean caseSensitive) {
		String text = TextUtil.extractText(transUnit.getChild("source"));
		List<int[]> words = new ArrayList<>();
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			words.add(new int[] { m.start(), m.end() });
		}
		StringBuilder translation = new StringBuilder();
		int done = 0;
		int translated = 0;
		int i = 0;
		while (i < words.size()) {
			int n = Math.min(LONGEST_PHRASE, words.size() - i);
			Vector<TU> terms = new Vector<>();
			// Tries the longest phrase first and shrinks it by one word until a term is found. The
			// phrase spans from the first word's start to the last word's end, including the text
			// between them.
			while (n > 0 && (terms = searchText(text.substring(words.get(i)[0], words.get(i + n - 1)[1]), srcLang,
					tgtLang, caseSensitive)).isEmpty()) {
				n--;
			}
			// With no term, the word is left in place: done is not moved, so the word is copied
			// later with the text around it.
			if (n == 0) {
				i++;
				continue;
			}
			// Copies the untouched text since the last translated phrase, then the target of the
			// first term found.
			translation.append(text, done, words.get(i)[0]).append(terms.get(0).getTuv(tgtLang).getPureText());
			done = words.get(i + n - 1)[1];
			translated += n;
			i += n;
		}
		if (translated == 0) {
			return null;
		}
		// Copies the text after the last translated phrase.
		translation.append(text.substring(done));
		Element alt = new Element("alt-trans");
		alt.setAttribute("tool", "TT");
		// Integer division rounds down. For example, 3 of 8 words translated gives 37. words is
		// not empty here because translated is above 0.
		alt.setAttribute("match-quality", Integer.toString(translated * 100 / words.size()));
		alt.setAttribute("origin", db.getName());
		Element source = new Element("source");
		source.setAttribute("xml:lang", srcLang);
		source.setText(text);
		Element target = new Element("target");
		target.setAttribute("xml:lang", tgtLang);
		target.setText(translation.toString());
		alt.addContent(source);
		alt.addContent(target);
		return alt;
	}

	public static boolean isNumeric(String text) {
		// Accepts "-3" and "1,234.56" but not ".5".
		return text.trim().matches("[-+]?\\d+([.,]\\d+)*");
	}

	public static boolean isEmail(String text) {
		return text.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * @return the matches ordered by match-quality, highest first
	 */
	public static Vector<Element> sortMatches(Vector<Element> matches) {
		// Sorts a copy, so the caller's vector keeps its order. The sort is stable, so equal
		// qualities keep their order. A missing match-quality counts as 0.
		Vector<Element> result = new Vector<>(matches);
		result.sort((a, b) -> Float.compare(Float.parseFloat(b.getAttributeValue("match-quality", "0")),
				Float.parseFloat(a.getAttributeValue("match-quality", "0"))));
		return result;
	}

	public Vector<TU> concordanceSearch(String searchStr, String srcLang, int limit, boolean isRegexp,
			boolean caseSensitive) {
		return db.concordanceSearch(searchStr, srcLang, limit, isRegexp, caseSensitive);
	}

	public Vector<TU> searchAllTranslations(String searchStr, String srcLang, int similarity, boolean caseSensitive) {
		return db.searchAllTranslations(searchStr, srcLang, similarity, caseSensitive);
	}

	public int[] storeTMX(String tmxFile, String user, String project, String customer, String subject, boolean update,
			ProgressDialog dialog) throws SAXException, ParserConfigurationException, IOException {
		return db.storeTMX(tmxFile, user, project, customer, subject, update, dialog);
	}

	public void storeTU(Element tu, String srcLang) throws IOException {
		db.storeTU(tu, srcLang);
	}

	public Vector<String> exportDatabase(String tmxFile, String langs, String srcLang,
			Hashtable<String, Set<String>> propFilters) {
		return db.exportDatabase(tmxFile, langs, srcLang, propFilters);
	}

	public Vector<String> flag(String tuid) {
		return db.flag(tuid);
	}

	public Set<String> getAllLanguages() {
		return db.getAllLanguages();
	}

	public Set<String> getAllProjects() {
		return db.getAllProjects();
	}

	public Set<String> getAllCustomers() {
		return db.getAllCustomers();
	}

	public Set<String> getAllSubjects() {
		return db.getAllSubjects();
	}
}
