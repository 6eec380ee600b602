/*
 * Runs translation-memory jobs through SwordfishTM and the database calls used by the screens.
 * Most tests are parameterised over the "Internal" and MySQL types. withTM builds a uniquely named
 * database through create, imports the TMX constant, runs a Job with the open SwordfishTM, then
 * closes it and calls delete in finally. create and delete mirror each other: for MySQL they also
 * add the name to, or remove it from, the system database, and delete drops it from DatabaseList
 * for every type. The remaining tests cover concordance, filtered export, flags, import update
 * modes, term translation, ReorgTMX and static helpers.
 */
package com.velnelin.tmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.db.TU;
import com.velnelin.sqldb.CreateDatabase;
import com.velnelin.sqldb.DeleteDatabase;
import com.velnelin.sqldb.SystemDb;
import com.velnelin.util.DifferenceTagger;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The TM jobs through SwordfishTM and the calls the database screens make, on the internal engine
 * and on MariaDB (type MySQL, the server and test user that .ci/run starts).
 */
public class SwordfishTMTest {

	private static final String MYSQL = "MySQL";

	/**
	 * Four units. The first carries a project and a note. The second wraps escaped markup and an
	 * ampersand in a bpt/ept pair. The third holds a number. The fourth has only an empty en-US
	 * tuv. withTM expects the import counts 3 and 1, and importUpdatesOrKeepsUnitsAndAddsProject
	 * reuses tuid 3 for the fourth unit.
	 */
	public static final String TMX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">\n"
			+ "<header creationtool=\"test\" creationtoolversion=\"1\" srclang=\"en-US\" adminlang=\"en\""
			+ " datatype=\"plaintext\" o-tmf=\"test\" segtype=\"sentence\"/>\n<body>\n"
			+ "<tu tuid=\"1\"><prop type=\"project\">Alpha</prop><note>checked by Ann</note>\n"
			+ "<tuv xml:lang=\"en-US\"><seg>The quick brown fox jumps over the lazy dog.</seg></tuv>\n"
			+ "<tuv xml:lang=\"de-DE\"><seg>Der schnelle braune Fuchs springt über den faulen Hund.</seg></tuv>\n"
			+ "<tuv xml:lang=\"fr-FR\"><seg>Le renard brun rapide saute par-dessus le chien paresseux.</seg></tuv></tu>\n"
			+ "<tu tuid=\"2\"><prop type=\"project\">Beta</prop>\n"
			+ "<tuv xml:lang=\"en-US\"><seg>Press <bpt i=\"1\">&lt;b&gt;</bpt>Save &amp; Close<ept i=\"1\">&lt;/b&gt;</ept> to finish.</seg></tuv>\n"
			+ "<tuv xml:lang=\"de-DE\"><seg>Klicken Sie auf <bpt i=\"1\">&lt;b&gt;</bpt>Speichern &amp; Schließen<ept i=\"1\">&lt;/b&gt;</ept>.</seg></tuv>\n"
			+ "<tuv xml:lang=\"fr-FR\"><seg>Cliquez sur <bpt i=\"1\">&lt;b&gt;</bpt>Enregistrer et fermer<ept i=\"1\">&lt;/b&gt;</ept>.</seg></tuv></tu>\n"
			+ "<tu tuid=\"3\"><tuv xml:lang=\"en-US\"><seg>7 files were copied.</seg></tuv>\n"
			+ "<tuv xml:lang=\"de-DE\"><seg>7 Dateien wurden kopiert.</seg></tuv></tu>\n"
			+ "<tu tuid=\"4\"><tuv xml:lang=\"en-US\"/></tu>\n</body>\n</tmx>\n";

	/**
	 * Builds the table read by CreateDatabase, DeleteDatabase and SystemDb. Only the MySQL type
	 * gets port 3306 and the test account; other types get empty strings there. Quality is always
	 * "yes", and listsAndDeletes reads it back through GetDbQuality.
	 */
	public static Hashtable<String, String> params(String type, String name) {
		boolean sql = type.equals(MYSQL);
		Hashtable<String, String> params = new Hashtable<>();
		params.put("type", type);
		params.put("name", name);
		params.put("server", "localhost");
		params.put("port", sql ? "3306" : "");
		params.put("user", sql ? "velnelin" : "");
		params.put("password", sql ? "velnelin" : "");
		params.put("instance", "");
		params.put("quality", "yes");
		return params;
	}

	/**
	 * Creates a database the way DatabaseCreator does, registering SQL ones in the system database.
	 */
	public static String create(String type) throws Exception {
		// nanoTime gives every database a new name, such as "t" followed by the current nanosecond
		// count, so repeated runs do not meet an older database.
		String name = "t" + System.nanoTime();
		Vector<String> result = CreateDatabase.createDatabase(params(type, name));
		// Element 0 is "0" on success; the whole vector serves as the assertion message so the
		// failure reason is shown.
		assertEquals("0", result.get(0), result.toString());
		if (type.equals(MYSQL)) {
			SystemDb systemdb = new SystemDb(params(type, name));
			// When checkSysDb answers "0", only this name is added. Otherwise the system database
			// is created and updateExistingDatabases is called.
			if (systemdb.checkSysDb().get(0).equals("0")) {
				systemdb.addDatabase(name, "yes");
			} else {
				systemdb.createSystemDb();
				systemdb.updateExistingDatabases();
			}
		}
		return name;
	}

	/**
	 * Deletes a database the way DatabaseBrowser does.
	 */
	public static void delete(String type, String name) throws Exception {
		Vector<String> result = DeleteDatabase.deleteDatabase(params(type, name));
		assertEquals("0", result.get(0), result.toString());
		if (type.equals(MYSQL)) {
			new SystemDb(params(type, name)).removeDatabase(name);
		}
		// This step runs for every type, after any MySQL system entry has been removed.
		DatabaseList.removeDatabaseFromList(name, "localhost", type);
	}

	public static String write(String name, String text) throws IOException {
		// Files land in the target directory. writeString encodes as UTF-8, matching the TMX
		// declaration, and replaces any earlier file of the same name.
		File file = new File("target", name);
		Files.writeString(file.toPath(), text);
		return file.getAbsolutePath();
	}

	static Element parse(String xml) throws Exception {
		// The string is handed over as UTF-8 bytes, so characters such as ü and ß reach the parser
		// intact.
		return new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getRootElement();
	}

	/**
	 * Gives each test body the database name and the open TM, and lets it throw checked
	 * exceptions.
	 */
	interface Job {
		void run(String name, SwordfishTM tm) throws Exception;
	}

	/**
	 * Runs the job on a new database of that type holding TMX, then deletes the database.
	 */
	static void withTM(String type, Job job) throws Exception {
		String name = create(type);
		SwordfishTM tm = new SwordfishTM(name, 0);
		try {
			// Import counts are asserted before the job runs, so every job starts from the same
			// three stored units.
			int[] result = tm.storeTMX(write("jobs.tmx", TMX), "tester", "", "", "", true, null);
			assertEquals(3, result[0]);
			assertEquals(1, result[1]);
			job.run(name, tm);
		} finally {
			// The TM is closed before its database is deleted, even when the job fails.
			tm.close();
			delete(type, name);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "Internal", MYSQL })
	void storesAndFindsExactAndFuzzyMatches(String type) throws Exception {
		withTM(type, (name, tm) -> {
			assertEquals(Set.of("en-US", "de-DE", "fr-FR"), tm.getAllLanguages());
			assertEquals(Set.of("Alpha", "Beta"), tm.getAllProjects());

			Element unit = parse("<trans-unit id=\"a\"><source>The quick brown fox jumps over the lazy dog.</source></trans-unit>");
			// At fuzzy level 70 the identical source returns an alt-trans with quality 100. Its
			// origin is the database name, and an id processing instruction holds tuid 1.
			Element exact = tm.searchText(unit, "en-US", "de-DE", 70, false).get(0);
			assertEquals("100", exact.getAttributeValue("match-quality"));
			assertEquals(name, exact.getAttributeValue("origin"));
			assertEquals("1", exact.getPI("id").get(0).getData());
			assertEquals("Der schnelle braune Fuchs springt über den faulen Hund.", exact.getChild("target").getText());
			assertEquals("de-DE", exact.getChild("target").getAttributeValue("xml:lang"));
			assertTrue(exact.getChild("prop-group").toString().contains("<prop prop-type=\"project\">Alpha</prop>"));

			// "red" replaces "brown", so this is a fuzzy match that must land between 70 and 99.
			unit = parse("<trans-unit id=\"b\"><source>The quick red fox jumps over the lazy dog.</source></trans-unit>");
			List<Element> fuzzy = tm.searchText(unit, "en-US", "de-DE", 70, false);
			assertEquals(1, fuzzy.size());
			int quality = Integer.parseInt(fuzzy.get(0).getAttributeValue("match-quality"));
			assertTrue(quality >= 70 && quality < 100, "quality " + quality);
			DifferenceTagger tagger = new DifferenceTagger(unit.getChild("source").getText(),
					fuzzy.get(0).getChild("source").getText());
			assertEquals("The quick \uF000red\uF001 fox jumps over the lazy dog.", tagger.getXDifferences());
			assertEquals("The quick \uF000brown\uF001 fox jumps over the lazy dog.", tagger.getYDifferences());

			// a penalty lowers every match, and a match below the fuzzy level is dropped
			SwordfishTM penalised = new SwordfishTM(name, 10);
			assertEquals("90", penalised.searchText(parse("<trans-unit id=\"a\"><source>The quick brown fox jumps over"
					+ " the lazy dog.</source></trans-unit>"), "en-US", "de-DE", 70, false).get(0)
					.getAttributeValue("match-quality"));
			assertTrue(penalised.searchText(unit, "en-US", "de-DE", 90, false).isEmpty());
			// This second TM is opened here, so it is closed here rather than by withTM.
			penalised.close();
		});
	}

	@ParameterizedTest
	@ValueSource(strings = { "Internal", MYSQL })
	void concordanceByTextAndExpression(String type) throws Exception {
		withTM(type, (name, tm) -> {
			// The arguments after the language are a limit of 10, a regular-expression flag and a
			// case flag. Matching runs on the text without tags, while getSegment keeps the bpt
			// markup.
			Vector<TU> found = tm.concordanceSearch("save & close", "en-US", 10, false, false);
			assertEquals(1, found.size());
			assertEquals("Press Save & Close to finish.", found.get(0).getTuv("en-US").getPureText());
			assertTrue(found.get(0).getTuv("en-US").getSegment().contains("<bpt i=\"1\">&lt;b&gt;</bpt>"));
			assertEquals(Set.of("en-US", "de-DE", "fr-FR"), found.get(0).getLangs());
			assertTrue(tm.concordanceSearch("save & close", "en-US", 10, false, true).isEmpty());
			assertEquals(1, tm.concordanceSearch("F[a-z]X", "en-US", 10, true, false).size());
			assertTrue(tm.concordanceSearch("F[a-z]X", "en-US", 10, true, true).isEmpty());
			// Three en-US segments end with a period, but the limit of 2 caps the result at 2.
			assertEquals(2, tm.concordanceSearch("\\.$", "en-US", 2, true, true).size());
		});
	}

	/**
	 * Writes target/export.tmx, expecting the single status "0", and returns the parsed root. An
	 * empty language list with "*all*" as source exports every language.
	 */
	static Element export(SwordfishTM tm, String langs, String srcLang, Hashtable<String, Set<String>> filters)
			throws Exception {
		File file = new File("target", "export.tmx");
		assertEquals(List.of("0"), tm.exportDatabase(file.getAbsolutePath(), langs, srcLang, filters));
		return new SAXBuilder().build(file).getRootElement();
	}

	static List<String> tuids(Element tmx) {
		List<String> result = new ArrayList<>();
		for (Element tu : tmx.getChild("body").getChildren("tu")) {
			result.add(tu.getAttributeValue("tuid"));
		}
		return result;
	}

	@ParameterizedTest
	@ValueSource(strings = { "Internal", MYSQL })
	void exportsWithFiltersAndFlags(String type) throws Exception {
		withTM(type, (name, tm) -> {
			Element all = export(tm, "", "*all*", null);
			// Unit 4 has no segment text and is not exported.
			assertEquals(List.of("1", "2", "3"), tuids(all));
			Element seg = all.getChild("body").getChildren("tu").get(1).getChild("tuv").getChild("seg");
			// The escaped &lt;b&gt; inside bpt comes back as the text "<b>".
			assertEquals("<b>", seg.getChild("bpt").getText());

			Hashtable<String, Set<String>> filters = new Hashtable<>();
			filters.put("project", Set.of("Alpha"));
			// The project filter keeps unit 1 only, with its note and just the en-US and fr-FR
			// tuvs.
			Element alpha = export(tm, "en-US;fr-FR", "en-US", filters);
			assertEquals("en-US", alpha.getChild("header").getAttributeValue("srclang"));
			Element tu = alpha.getChild("body").getChild("tu");
			assertEquals(List.of("1"), tuids(alpha));
			assertEquals("checked by Ann", tu.getChild("note").getText());
			assertEquals(2, tu.getChildren("tuv").size());
			assertTrue(tu.toString().contains("xml:lang=\"fr-FR\"") && !tu.toString().contains("de-DE"));

			// Flagging the existing tuid 3 returns "0", and an unknown tuid returns "1" first. The
			// x-flag filter then exports unit 3 alone.
			assertEquals(List.of("0"), tm.flag("3"));
			assertEquals("1", tm.flag("99").get(0));
			filters = new Hashtable<>();
			filters.put("x-flag", Set.of("SW-Flag"));
			assertEquals(List.of("3"), tuids(export(tm, "", "*all*", filters)));
		});
	}

	@ParameterizedTest
	@ValueSource(strings = { "Internal", MYSQL })
	void listsAndDeletes(String type) throws Exception {
		// The database is made without withTM because its deletion is what is checked.
		String name = create(type);
		assertTrue(SwordfishTM.exists(name));
		SystemDb systemdb = new SystemDb(params(type, name));
		assertTrue(List.of(systemdb.GetDbNames()).contains(name));
		assertEquals("yes", systemdb.GetDbQuality().get(name));
		delete(type, name);
		assertFalse(SwordfishTM.exists(name));
		assertFalse(List.of(systemdb.GetDbNames()).contains(name));
		// The berkeleydb folder for the name must be gone for every type.
		assertFalse(new File(Preferences.getPreferencesDir(), "berkeleydb/" + name).exists());
		// Opening a deleted database must fail with the database name in the message.
		Exception e = assertThrows(Exception.class, () -> new SwordfishTM(name, 0));
		assertTrue(e.getMessage().contains(name), e.getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "Internal", MYSQL })
	void importUpdatesOrKeepsUnitsAndAddsProject(String type) throws Exception {
		withTM(type, (name, tm) -> {
			// the unit without segments now repeats tuid 3, which the update must keep
			String changed = write("changed.tmx", TMX.replace("7 Dateien wurden kopiert.", "Sieben Dateien.")
					.replace("<tu tuid=\"4\">", "<tu tuid=\"3\">"));
			// With false, the import keeps the stored units: the old German text stays and Gamma
			// is not added. The later call with true replaces them, so the new text wins and Gamma
			// becomes the only project.
			tm.storeTMX(changed, "tester", "Gamma", "", "", false, null);
			Element unit = parse("<trans-unit id=\"c\"><source>7 files were copied.</source></trans-unit>");
			assertEquals("7 Dateien wurden kopiert.",
					tm.searchText(unit, "en-US", "de-DE", 100, true).get(0).getChild("target").getText());
			assertEquals(Set.of("Alpha", "Beta"), tm.getAllProjects());
			tm.storeTMX(changed, "tester", "Gamma", "", "", true, null);
			assertEquals("Sieben Dateien.",
					tm.searchText(unit, "en-US", "de-DE", 100, true).get(0).getChild("target").getText());
			assertEquals(Set.of("Gamma"), tm.getAllProjects());
		});
	}

	@ParameterizedTest
	@ValueSource(strings = { "Internal", MYSQL })
	void termTranslationChangesNumbersAndPhrases(String type) throws Exception {
		withTM(type, (name, tm) -> {
			Element unit = parse("<trans-unit id=\"d\"><source>5 files were copied.</source></trans-unit>");
			Vector<SwordfishTM> tms = new Vector<>(List.of(tm));
			// The stored "7 files were copied." differs only by its number, so the TT result swaps
			// 7 for 5 and reports quality 100.
			Vector<Element> result = TermTranslation.translate(unit, "en-US", "de-DE", 70, false, tms, new Vector<>(), true);
			assertEquals("TT", result.get(0).getAttributeValue("tool"));
			assertEquals("100", result.get(0).getAttributeValue("match-quality"));
			assertEquals("5 Dateien wurden kopiert.", result.get(0).getChild("target").getText());

			tm.storeTU(parse("<tu><tuv xml:lang=\"en-US\"><seg>lazy dog</seg></tuv>"
					+ "<tuv xml:lang=\"de-DE\"><seg>faulen Hund</seg></tuv></tu>"), "en-US");
			unit = parse("<trans-unit id=\"e\"><source>The lazy dog sleeps.</source></trans-unit>");
			// With the TM in the second list, the stored phrase "lazy dog" is replaced inside the
			// sentence, giving "The faulen Hund sleeps." at quality 50. translatePhrases returns
			// null when no phrase matches.
			result = TermTranslation.translate(unit, "en-US", "de-DE", 70, false, new Vector<>(), tms, false);
			assertEquals("The faulen Hund sleeps.", result.get(0).getChild("target").getText());
			assertEquals("50", result.get(0).getAttributeValue("match-quality"));
			assertNull(tm.translatePhrases(parse("<trans-unit><source>Nothing known</source></trans-unit>"),
					"en-US", "de-DE", false));
		});
	}

	@Test
	void serverRefusalIsReported() throws Exception {
		// A wrong password makes creation return "1" with the server's "Access denied" text, and
		// no database named refused remains.
		Hashtable<String, String> params = params(MYSQL, "refused");
		params.put("password", "wrong");
		Vector<String> result = CreateDatabase.createDatabase(params);
		assertEquals("1", result.get(0));
		assertTrue(result.get(1).contains("Access denied"), result.get(1));
		assertFalse(SwordfishTM.exists("refused"));
	}

	@Test
	void reorgMergesUnitsSharingASegment() throws Exception {
		// The two "Hello" units merge: the first keeps its note and gains the fr tuv. "Bye" stays
		// separate, so three units become two. ReorgTMX rewrites the file in place.
		String file = write("reorg.tmx", "<tmx version=\"1.4\"><header srclang=\"en\"/><body>"
				+ "<tu><note>one</note><tuv xml:lang=\"en\"><seg>Hello</seg></tuv><tuv xml:lang=\"de\"><seg>Hallo</seg></tuv></tu>"
				+ "<tu><tuv xml:lang=\"en\"><seg>Hello</seg></tuv><tuv xml:lang=\"fr\"><seg>Bonjour</seg></tuv></tu>"
				+ "<tu><tuv xml:lang=\"en\"><seg>Bye</seg></tuv><tuv xml:lang=\"de\"><seg>Tschüss</seg></tuv></tu>"
				+ "</body></tmx>");
		ReorgTMX.main(new String[] { file });
		List<Element> tus = new SAXBuilder().build(file).getRootElement().getChild("body").getChildren("tu");
		assertEquals(2, tus.size());
		assertEquals("<tu><note>one</note><tuv xml:lang=\"en\"><seg>Hello</seg></tuv><tuv xml:lang=\"de\"><seg>Hallo</seg></tuv>"
				+ "<tuv xml:lang=\"fr\"><seg>Bonjour</seg></tuv></tu>", tus.get(0).toString());
	}

	@Test
	void numbersEmailsAndOrder() {
		// Surrounding spaces, a grouping comma and a decimal point still count as numeric; "5
		// files" holds text.
		assertTrue(SwordfishTM.isNumeric(" 1,234.5 "));
		assertFalse(SwordfishTM.isNumeric("5 files"));
		assertTrue(SwordfishTM.isEmail("ann.lee@example.com"));
		assertFalse(SwordfishTM.isEmail("ann.lee@example"));
		Element low = new Element("alt-trans");
		low.setAttribute("match-quality", "75");
		Element high = new Element("alt-trans");
		high.setAttribute("match-quality", "100");
		// sortMatches orders by match-quality, highest first.
		assertEquals(List.of(high, low), SwordfishTM.sortMatches(new Vector<>(List.of(low, high))));
		assertEquals(100, MatchQuality.similarity("same", "same"));
		// 299 equal characters out of 300 give 99 rather than 100, so only identical texts reach
		// 100.
		assertEquals(99, MatchQuality.similarity("a".repeat(300), "a".repeat(299) + "b"));
	}
}
