/*
 * Stores and searches translation units in a SQL database through the statements a TMDBConfig
 * holds for the database type. Auto-commit is off. storeTU writes a unit's row, properties, notes,
 * variants and per-language trigram rows, then commits each unit itself outside an import, while
 * storeTMX commits once at the end. Fuzzy search collects candidates from the trigram tables and
 * then measures each with MatchQuality. Concordance search applies a pattern to variant texts, and
 * export writes the stored units as TMX. matrixLangs records which trigram tables exist; it is
 * filled at construction and extended by index.
 */
package com.velnelin.sqldb;

import com.velnelin.db.TU;
import com.velnelin.db.TuData;
import com.velnelin.db.Tuv;
import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.IDatabase;
import com.velnelin.tmserver.MatchQuality;
import com.velnelin.tmserver.TMXReader;
import com.velnelin.util.CommonFunctions;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Element;
import com.velnelin.xml.XMLNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The TM engine on a SQL server, running the statements that tmdb_config.xml holds for the
 * database's type. Units, variants, properties and notes have a table each; every language has an
 * index table of the hashed character trigrams of its texts, which gives the candidates of a fuzzy
 * search before their similarity is measured.
 */
public class SQLDatabase implements IDatabase {

	/**
	 * Property type and value that flag adds. A unit that already has any value for this type is
	 * left as it is.
	 */
	private static final String FLAG = "x-flag";
	private static final String FLAG_VALUE = "SW-Flag";
	/**
	 * Shared by all instances, so generated tuids differ even when two are made in the same
	 * millisecond.
	 */
	private static final AtomicLong lastId = new AtomicLong();

	private String name;
	private boolean quality;
	protected Connection conn;
	private TMDBConfig config;
	/**
	 * Language keys, in matrixKey form, whose trigram table exists; the constructor fills it from
	 * the keys stored through getAddLanguage.
	 */
	private Set<String> matrixLangs = new HashSet<>();

	/**
	 * Import state: storeTMX sets these and storeTU reads them. The finally block resets all of
	 * them except user, which keeps the last importer's name.
	 */
	private boolean importing;
	private boolean update = true;
	private String user = System.getProperty("user.name");
	private String creationDate;
	private Hashtable<String, String> importProps = new Hashtable<>();

	/**
	 * Reads "name", "type" and "quality" ("yes" for quality) here, and "server", "port" and
	 * "instance" in connect.
	 */
	public SQLDatabase(Hashtable<String, String> params)
			throws IOException, SAXException, ClassNotFoundException, SQLException {
		this(params.get("name"), connect(params), new TMDBConfig(params.get("type")),
				"yes".equals(params.get("quality")));
	}

	protected SQLDatabase(String name, Connection conn, TMDBConfig config, boolean quality) throws SQLException {
		this.name = name;
		this.conn = conn;
		this.config = config;
		this.quality = quality;
		// With auto-commit off, nothing is kept until commit is called, which storeTU, storeTMX,
		// flag and close do.
		conn.setAutoCommit(false);
		for (String[] row : query(config.getLanguages())) {
			matrixLangs.add(row[0]);
		}
	}

	private static Connection connect(Hashtable<String, String> params)
			throws IOException, SAXException, ClassNotFoundException, SQLException {
		TMDBConfig config = new TMDBConfig(params.get("type"));
		Class.forName(config.getDriverName());
		String url = config.getURL();
		String[][] placeholders = { { "__SERVER_NAME__", "server" }, { "__DATABASE_NAME__", "name" },
				{ "__PORT_NUMBER__", "port" }, { "__INSTANCE__", "instance" } };
		for (String[] p : placeholders) {
			// A missing parameter replaces its placeholder with an empty string.
			url = url.replace(p[0], params.getOrDefault(p[1], ""));
		}
		return DriverManager.getConnection(url, config.getProperties(params));
	}

	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC numbers parameters from 1.
			stmt.setObject(i + 1, values[i]);
		}
		return stmt;
	}

	private List<String[]> query(String sql, Object... values) throws SQLException {
		List<String[]> rows = new ArrayList<>();
		try (PreparedStatement stmt = prepare(sql, values); ResultSet rs = stmt.executeQuery()) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++) {
					// Every column is read as text, so numeric columns come back as strings for
					// callers to parse.
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private void execute(String sql, Object... values) throws SQLException {
		try (PreparedStatement stmt = prepare(sql, values)) {
			stmt.execute();
		}
	}

	/**
	 * @return the part of the index table's name that stands for the language
	 */
	private static String matrixKey(String lang) {
		// Lower-cases the code and turns other characters into underscores, so "pt-BR" and "PT-br"
		// both give "pt_br" and share a table.
		return lang.toLowerCase().replaceAll("[^a-z0-9]", "_");
	}

	private static String matrix(String sql, String key) {
		// The table name is put into the SQL text because JDBC cannot bind identifiers as
		// parameters.
		return sql.replace("__LANG__", key);
	}

	private static Set<Integer> ngrams(String text) {
		// Spaces pad the text so words at the ends also give trigrams. For example, "Ab c" becomes
		// " ab c ", giving " ab", "ab ", "b c" and " c ". Blank text gives no trigram, and equal
		// hash codes merge into one entry.
		String t = " " + text.toLowerCase().replaceAll("\\s+", " ").trim() + " ";
		Set<Integer> result = new HashSet<>();
		for (int i = 0; i + 3 <= t.length(); i++) {
			result.add(t.substring(i, i + 3).hashCode());
		}
		return result;
	}

	@Override
	public void close() throws SQLException {
		// Commits first so rows written since the last commit are kept.
		conn.commit();
		conn.close();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean getQuality() {
		return quality;
	}

	@Override
	public int[] storeTMX(String tmxFile, String user, String project, String customer, String subject,
			boolean update, ProgressDialog dialog) throws SAXException, ParserConfigurationException, IOException {
		this.user = user;
		this.update = update;
		creationDate = CommonFunctions.retTMXDate();
		String[][] props = { { "project", project }, { "customer", customer }, { "subject", subject } };
		for (String[] p : props) {
			if (p[1] != null && !p[1].isEmpty()) {
				importProps.put(p[0], p[1]);
			}
		}
		importing = true;
		try {
			TMXReader reader = new TMXReader(this, dialog);
			reader.parse(new File(tmxFile));
			conn.commit();
			// Returns the stored count and the discarded count, in that order.
			return new int[] { reader.getCount() - reader.getdiscared(), reader.getdiscared() };
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			importing = false;
			// Resets update to true, so a later storeTU outside an import replaces existing units.
			this.update = true;
			creationDate = null;
			importProps.clear();
		}
	}

	/**
	 * Stores a TMX tu element. A unit whose tuid is already stored replaces the old one while
	 * updating, and is skipped otherwise; a unit without tuid gets a new one.
	 */
	@Override
	public void storeTU(Element tu, String srcLang) throws IOException {
		String tuid = tu.getAttributeValue("tuid");
		if (tuid.isEmpty()) {
			// An empty tuid is replaced by the current milliseconds, a dash and the next counter
			// value.
			tuid = System.currentTimeMillis() + "-" + lastId.incrementAndGet();
		}
		try {
			List<Element> tuvs = tu.getChildren("tuv");
			// Variants without a seg element are dropped before the checks below.
			tuvs.removeIf(tuv -> tuv.getChild("seg") == null);
			boolean exists = !query(config.getRetrieveTU(), tuid).isEmpty();
			// This check comes before the empty check, so while not updating, an existing tuid is
			// skipped even when it has no segments.
			if (exists && !update) {
				return;
			}
			if (tuvs.isEmpty()) {
				throw new IOException(MessageFormat.format(Messages.getString("SQLDatabase.0"), tuid));
			}
			if (exists) {
				// Deletes the old unit's rows first, so its properties, notes and trigram rows do
				// not linger next to the new ones.
				remove(tuid);
			}
			String date = creationDate != null ? creationDate : CommonFunctions.retTMXDate();
			// Missing creation attributes fall back to the importing user and to the import date,
			// or the current date outside an import.
			execute(config.getInsertTU(), tuid, tu.getAttributeValue("creationid", user),
					tu.getAttributeValue("creationdate", date));
			Hashtable<String, String> props = new Hashtable<>();
			for (Element prop : tu.getChildren("prop")) {
				props.put(prop.getAttributeValue("type"), prop.getText());
			}
			// Import properties are added last, so they overwrite a property of the same type from
			// the file.
			props.putAll(importProps);
			for (String type : props.keySet()) {
				execute(config.getInsertTU_PROP(), tuid, type, props.get(type));
			}
			for (Element note : tu.getChildren("note")) {
				execute(config.getInsertTU_NOTE(), tuid, note.getText());
			}
			for (Element tuv : tuvs) {
				// Prefers xml:lang and falls back to the lang attribute.
				String lang = tuv.getAttributeValue("xml:lang", tuv.getAttributeValue("lang"));
				Element seg = tuv.getChild("seg");
				StringBuilder segment = new StringBuilder();
				for (XMLNode node : seg.getContent()) {
					// The segment keeps inline markup as XML; the pure text from extractText feeds
					// the index and similarity measures.
					segment.append(node.toString());
				}
				String pure = TextUtil.extractText(seg);
				execute(config.getInsertTUV(), tuid, lang, segment.toString(), pure);
				index(tuid, lang, pure);
			}
			// During an import the commit is left to storeTMX.
			if (!importing) {
				conn.commit();
			}
		} catch (SQLException e) {
			try {
				// Deletes whatever rows of this tuid were written before the failure. A second
				// failure here is ignored, so the original error is the one reported.
				remove(tuid);
			} catch (SQLException e1) {
				// the unit is reported as not stored in any case
			}
			throw new IOException(e.getMessage(), e);
		}
	}

	private void index(String tuid, String lang, String pure) throws SQLException {
		String key = matrixKey(lang);
		// The first variant in a language creates its trigram table and records the key, both in
		// the database and in matrixLangs.
		if (!matrixLangs.contains(key)) {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute(matrix(config.getCreateMatrix(), key));
			}
			execute(config.getAddLanguage(), key);
			matrixLangs.add(key);
		}
		Set<Integer> grams = ngrams(pure);
		try (PreparedStatement stmt = conn.prepareStatement(matrix(config.getInsertMATRIX(), key))) {
			for (int gram : grams) {
				stmt.setInt(1, gram);
				stmt.setString(2, tuid);
				// Each row also stores the text's number of distinct trigrams, which
				// searchTranslation uses as the candidate's size.
				stmt.setInt(3, grams.size());
				stmt.addBatch();
			}
			stmt.executeBatch();
		}
	}

	private void remove(String tuid) throws SQLException {
		for (String[] row : query(config.getRetrieveTUV(), tuid)) {
			// Only deletes from trigram tables known to exist.
			if (matrixLangs.contains(matrixKey(row[0]))) {
				execute(matrix(config.getRemoveMATRIX(), matrixKey(row[0])), tuid);
			}
		}
		execute(config.getRemoveTUV(), tuid);
		execute(config.getRemoveTU_PROP(), tuid);
		execute(config.getRemoveTU_NOTE(), tuid);
		// Deletes the unit row last, after the rows that refer to it.
		execute(config.getRemoveTU(), tuid);
	}

	private TU loadTU(String tuid) throws SQLException {
		TU tu = new TU();
		Hashtable<String, String> props = new Hashtable<>();
		for (String[] row : query(config.getRetrieveTU_PROP(), tuid)) {
			props.put(row[0], row[1]);
		}
		Vector<String> notes = new Vector<>();
		for (String[] row : query(config.getRetrieveTU_NOTE(), tuid)) {
			notes.add(row[0]);
		}
		// Callers pass a tuid that exists. Columns 0 and 1 are taken as creation id and date, so
		// they rely on the column order of the configured statement.
		String[] data = query(config.getRetrieveTU(), tuid).get(0);
		tu.setData(new TuData(data[0], data[1], new TreeSet<>(), props, notes));
		for (String[] row : query(config.getRetrieveTUV(), tuid)) {
			// The row gives the language, the segment and the pure text; addTuv also adds the
			// language to the unit's set.
			tu.addTuv(row[0], new Tuv(tuid, row[0], row[1], row[2]));
		}
		return tu;
	}

	@Override
	public Vector<TU> searchAllTranslations(String searchStr, String srcLang, int similarity, boolean caseSensitive) {
		// A null target language accepts units in any target.
		return searchTranslation(searchStr, srcLang, null, similarity, caseSensitive);
	}

	/**
	 * Candidates share enough trigrams with the text: half the similarity asked for in a quality
	 * database, three quarters of it in a speed one. Their similarity is then measured exactly.
	 */
	@Override
	public Vector<TU> searchTranslation(String searchStr, String srcLang, String tgtLang, int similarity,
			boolean caseSensitive) {
		Vector<TU> result = new Vector<>();
		String key = matrixKey(srcLang);
		Set<Integer> grams = ngrams(searchStr);
		// Returns nothing when the source language has no table or the text gives no trigram.
		if (!matrixLangs.contains(key) || grams.isEmpty()) {
			return result;
		}
		try {
			Map<String, int[]> hits = new HashMap<>();
			for (int gram : grams) {
				for (String[] row : query(matrix(config.getSearchMATRIX(), key), gram)) {
					// Maps each tuid to its shared-trigram count and its stored trigram count.
					hits.computeIfAbsent(row[0], k -> new int[] { 0, Integer.parseInt(row[1]) })[0]++;
				}
			}
			// Integer arithmetic: for similarity 70, the floor is 35 in a quality database and
			// 70*3/4 = 52 in a speed one.
			int floor = quality ? similarity / 2 : similarity * 3 / 4;
			String text = caseSensitive ? searchStr : searchStr.toLowerCase();
			for (Map.Entry<String, int[]> hit : hits.entrySet()) {
				int[] h = hit.getValue();
				// Dice score in percent. With 10 query trigrams, 12 stored and 8 shared, 200*8/22
				// = 72, which passes a floor of 52.
				if (200 * h[0] / (grams.size() + h[1]) < floor) {
					continue;
				}
				TU tu = loadTU(hit.getKey());
				Tuv src = tu.getTuv(srcLang);
				// && binds tighter than ||: the unit is skipped when it lacks the source variant,
				// or when a target was asked for and is missing.
				if (src == null || tgtLang != null && tu.getTuv(tgtLang) == null) {
					continue;
				}
				// Without case sensitivity, both texts are lower-cased before measuring.
				String pure = caseSensitive ? src.getPureText() : src.getPureText().toLowerCase();
				int q = MatchQuality.similarity(text, pure);
				if (q >= similarity) {
					// The score is put into the loaded unit's properties for sorting and for the
					// caller; it is not written to the database.
					tu.getProps().put("similarity", Integer.toString(q));
					result.add(tu);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		// Sorts by score, best first.
		result.sort((a, b) -> Integer.parseInt(b.getProperty("similarity"))
				- Integer.parseInt(a.getProperty("similarity")));
		return result;
	}

	@Override
	public Vector<TU> concordanceSearch(String searchStr, String srcLang, int limit, boolean isRegexp,
			boolean caseSensitive) {
		Vector<TU> result = new Vector<>();
		// Plain text is quoted so that it matches literally; find accepts a match anywhere in the
		// text.
		Pattern pattern = Pattern.compile(isRegexp ? searchStr : Pattern.quote(searchStr),
				caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		try {
			for (String[] row : query(config.getRetrieveAllTuvLang(), srcLang)) {
				// Checked before each row, so at most limit units are returned and a limit of 0
				// returns none.
				if (result.size() >= limit) {
					break;
				}
				if (pattern.matcher(row[1]).find()) {
					result.add(loadTU(row[0]));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public Vector<String> exportDatabase(String tmxFile, String langs, String srcLang,
			Hashtable<String, Set<String>> propFilters) {
		Vector<String> result = new Vector<>();
		Set<String> wanted = new HashSet<>();
		// Languages are ";"-separated and compared without case; an empty set exports every
		// language.
		for (String lang : langs.split(";")) {
			if (!lang.isEmpty()) {
				wanted.add(lang.toLowerCase());
			}
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(tmxFile), StandardCharsets.UTF_8)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">\n<header creationtool=\"Swordfish\""
					+ " creationtoolversion=\"3\" srclang=\"" + TextUtil.cleanString(srcLang) + "\" adminlang=\"en\""
					+ " datatype=\"xml\" o-tmf=\"Swordfish\" segtype=\"sentence\"/>\n<body>\n");
			for (String[] row : query(config.retrieveAllTU())) {
				TU tu = loadTU(row[0]);
				// "*all*" lifts the need for a source-language variant.
				if (!accepts(tu, propFilters) || !srcLang.equals("*all*") && tu.getTuv(srcLang) == null) {
					continue;
				}
				StringBuilder tuvs = new StringBuilder();
				for (String lang : tu.getLangs()) {
					// The variants are gathered before the tu element is written, so a unit with
					// none of the wanted languages is left out entirely.
					if (wanted.isEmpty() || wanted.contains(lang.toLowerCase())) {
						// The segment is written as stored because it is already XML; attribute
						// values pass through cleanString.
						tuvs.append("<tuv xml:lang=\"" + TextUtil.cleanString(lang) + "\"><seg>"
								+ tu.getTuvs().get(lang).getSegment() + "</seg></tuv>\n");
					}
				}
				if (tuvs.length() == 0) {
					continue;
				}
				out.write("<tu tuid=\"" + TextUtil.cleanString(row[0]) + "\" creationid=\""
						+ TextUtil.cleanString(tu.getUser()) + "\" creationdate=\""
						+ TextUtil.cleanString(tu.getCreationDate()) + "\">\n");
				// Properties are written sorted by type.
				for (String type : new TreeSet<>(tu.getProps().keySet())) {
					out.write("<prop type=\"" + TextUtil.cleanString(type) + "\">"
							+ TextUtil.cleanString(tu.getProperty(type)) + "</prop>\n");
				}
				for (String note : tu.getNotes()) {
					out.write("<note>" + TextUtil.cleanString(note) + "</note>\n");
				}
				out.write(tuvs.toString() + "</tu>\n");
			}
			out.write("</body>\n</tmx>\n");
			// "0" means success; on failure the result is "1" followed by the error message.
			result.add("0");
		} catch (IOException | SQLException e) {
			result.add("1");
			result.add(e.getMessage());
		}
		return result;
	}

	/**
	 * @return true when, for each filtered property type, the unit's value is one of those given
	 */
	private static boolean accepts(TU tu, Hashtable<String, Set<String>> propFilters) {
		if (propFilters != null) {
			for (String type : propFilters.keySet()) {
				String value = tu.getProperty(type);
				// A unit without a filtered property is rejected; null filters accept every unit.
				if (value == null || !propFilters.get(type).contains(value)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public Vector<String> flag(String tuid) {
		Vector<String> result = new Vector<>();
		try {
			// An unknown tuid gives "1" and a message; otherwise the result is "0", whether or not
			// the unit was already flagged.
			if (query(config.getRetrieveTU(), tuid).isEmpty()) {
				result.add("1");
				result.add(MessageFormat.format(Messages.getString("SQLDatabase.1"), tuid));
				return result;
			}
			if (loadTU(tuid).getProperty(FLAG) == null) {
				execute(config.getInsertTU_PROP(), tuid, FLAG, FLAG_VALUE);
				conn.commit();
			}
			result.add("0");
		} catch (SQLException e) {
			result.add("1");
			result.add(e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the first column of each row, sorted and without duplicates.
	 */
	private Set<String> values(String sql) {
		Set<String> result = new TreeSet<>();
		try {
			for (String[] row : query(sql)) {
				result.add(row[0]);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return result;
	}

	@Override
	public Set<String> getAllLanguages() {
		return values(config.getAllLanguages());
	}

	@Override
	public Set<String> getAllProjects() {
		return values(config.getAllProjects());
	}

	@Override
	public Set<String> getAllCustomers() {
		return values(config.getAllCustomers());
	}

	@Override
	public Set<String> getAllSubjects() {
		return values(config.getAllSubjects());
	}
}
