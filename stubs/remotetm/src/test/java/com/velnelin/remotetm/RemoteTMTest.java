/*
 * Exercises remote translation-memory databases end to end against a server started on port 0,
 * with a one-user password file written under target before it starts and the server stopped once
 * after all tests. Each test makes a fresh database name from the nanosecond clock. withTM creates
 * the database, imports the three-unit TMX for project Alpha, runs the given job, and in a finally
 * block closes the handle, deletes the database and removes it from the local list, so cleanup
 * runs even when the job fails. The tests cover listing over XML-RPC with an encrypted password,
 * fuzzy and concordance search, export filtered by customer and flag, and the errors reported for
 * a wrong password, an unknown database and a missing TMX file.
 */
package com.velnelin.remotetm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.db.TU;
import com.velnelin.remotedb.Crypto;
import com.velnelin.remotedb.RemoteDatabase;
import com.velnelin.sqldb.CreateDatabase;
import com.velnelin.sqldb.DeleteDatabase;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RemoteTM databases through the calls the database screens make and through SwordfishTM, against
 * the stand-in server started on a free loopback port.
 */
class RemoteTMTest {

	private static final String TMX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">\n"
			+ "<header srclang=\"en-US\" adminlang=\"en\" datatype=\"plaintext\" segtype=\"sentence\"/>\n<body>\n"
			+ "<tu tuid=\"1\"><tuv xml:lang=\"en-US\"><seg>The quick brown fox jumps over the lazy dog.</seg></tuv>\n"
			+ "<tuv xml:lang=\"de-DE\"><seg>Der schnelle braune Fuchs springt über den faulen Hund.</seg></tuv></tu>\n"
			+ "<tu tuid=\"2\"><prop type=\"project\">Beta</prop>\n"
			+ "<tuv xml:lang=\"en-US\"><seg>Press <bpt i=\"1\">&lt;b&gt;</bpt>Save &amp; Close<ept i=\"1\">&lt;/b&gt;</ept>.</seg></tuv>\n"
			+ "<tuv xml:lang=\"fr-FR\"><seg>Cliquez sur <bpt i=\"1\">&lt;b&gt;</bpt>Enregistrer<ept i=\"1\">&lt;/b&gt;</ept>.</seg></tuv></tu>\n"
			+ "<tu tuid=\"3\"><tuv xml:lang=\"en-US\"/></tu>\n</body>\n</tmx>\n";

	private static RemoteTMServer server;

	@BeforeAll
	static void start() throws Exception {
		File users = new File("target", "users.properties");
		Files.writeString(users.toPath(), "tester=s\u00e9cret\n");
		server = new RemoteTMServer(0, users);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static Hashtable<String, String> params(String name, String password) {
		Hashtable<String, String> params = new Hashtable<>();
		params.put("type", "RemoteTM");
		params.put("name", name);
		params.put("server", "127.0.0.1");
		params.put("port", Integer.toString(server.getPort()));
		params.put("user", "tester");
		params.put("password", password);
		params.put("instance", "");
		params.put("quality", "yes");
		return params;
	}

	/**
	 * Lists the server's databases the way DatabaseBrowser does.
	 */
	private static String getList(String password) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + server.getPort() + "/RemoteTM/xmlrpc"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return (String) client.execute("TMDB.getList", new Object[] { "tester", new Crypto().encrypt(password) });
	}

	interface Job {
		void run(SwordfishTM tm) throws Exception;
	}

	/**
	 * Creates a database as DatabaseCreator does, imports the TMX for project Alpha, runs the job,
	 * then deletes the database as DatabaseBrowser does.
	 */
	private static void withTM(Job job) throws Exception {
		String name = "r" + System.nanoTime();
		assertEquals(List.of("0"), CreateDatabase.createDatabase(params(name, "s\u00e9cret")));
		SwordfishTM tm = new SwordfishTM(name, 0);
		try {
			File tmx = new File("target", "remote.tmx");
			Files.writeString(tmx.toPath(), TMX);
			int[] result = tm.storeTMX(tmx.getAbsolutePath(), "tester", "Alpha", "ACME", "Manuals", true, null);
			assertEquals(List.of(2, 1), List.of(result[0], result[1]));
			job.run(tm);
		} finally {
			tm.close();
			assertEquals(List.of("0"), DeleteDatabase.deleteDatabase(params(name, "s\u00e9cret")));
			DatabaseList.removeDatabaseFromList(name, "127.0.0.1", "RemoteTM");
		}
	}

	@Test
	void createListAndDelete() throws Exception {
		String name = "r" + System.nanoTime();
		assertEquals(List.of("0"), CreateDatabase.createDatabase(params(name, "s\u00e9cret")));
		assertTrue(SwordfishTM.exists(name));
		assertTrue(getList("s\u00e9cret").contains("<database quality=\"yes\">" + name + "</database>"));
		new SwordfishTM(name, 0).close();
		assertEquals(List.of("0"), DeleteDatabase.deleteDatabase(params(name, "s\u00e9cret")));
		assertFalse(getList("s\u00e9cret").contains(name));
		assertEquals("1", DeleteDatabase.deleteDatabase(params(name, "s\u00e9cret")).get(0));
	}

	private static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getRootElement();
	}

	@Test
	void importSearchAndConcordance() throws Exception {
		withTM(tm -> {
			assertEquals(Set.of("en-US", "de-DE", "fr-FR"), tm.getAllLanguages());
			assertEquals(Set.of("Alpha"), tm.getAllProjects());
			assertEquals(Set.of("ACME"), tm.getAllCustomers());
			assertEquals(Set.of("Manuals"), tm.getAllSubjects());

			Element unit = parse("<trans-unit id=\"a\"><source>The quick red fox jumps over the lazy dog.</source></trans-unit>");
			Element match = tm.searchText(unit, "en-US", "de-DE", 70, false).get(0);
			assertTrue(Integer.parseInt(match.getAttributeValue("match-quality")) < 100);
			assertEquals("Der schnelle braune Fuchs springt über den faulen Hund.", match.getChild("target").getText());
			assertEquals("90", tm.searchAllTranslations("The quick red fox jumps over the lazy dog.", "en-US", 70,
					false).get(0).getProperty("similarity"));

			Vector<TU> found = tm.concordanceSearch("save & close", "en-US", 10, false, false);
			assertEquals("Press Save & Close.", found.get(0).getTuv("en-US").getPureText());
			assertTrue(found.get(0).getTuv("en-US").getSegment().contains("<bpt i=\"1\">&lt;b&gt;</bpt>"));
			assertEquals("tester", found.get(0).getUser());
			assertTrue(tm.concordanceSearch("save & close", "en-US", 10, false, true).isEmpty());
		});
	}

	private static List<String> export(SwordfishTM tm, String langs, Hashtable<String, Set<String>> filters)
			throws Exception {
		File file = new File("target", "remote-export.tmx");
		assertEquals(List.of("0"), tm.exportDatabase(file.getAbsolutePath(), langs, "*all*", filters));
		List<String> result = new ArrayList<>();
		for (Element tu : new SAXBuilder().build(file).getRootElement().getChild("body").getChildren("tu")) {
			for (Element tuv : tu.getChildren("tuv")) {
				result.add(tu.getAttributeValue("tuid") + tuv.getAttributeValue("xml:lang"));
			}
		}
		return result;
	}

	@Test
	void exportWithFiltersAndFlag() throws Exception {
		withTM(tm -> {
			assertEquals(List.of("1de-DE", "1en-US", "2en-US", "2fr-FR"), export(tm, "", null));
			Hashtable<String, Set<String>> filters = new Hashtable<>();
			filters.put("customer", Set.of("ACME"));
			assertEquals(List.of("1en-US", "2en-US"), export(tm, "en-US", filters));

			assertEquals(List.of("0"), tm.flag("2"));
			assertEquals("1", tm.flag("99").get(0));
			filters.put("x-flag", Set.of("SW-Flag"));
			assertEquals(List.of("2en-US", "2fr-FR"), export(tm, "", filters));
		});
	}

	@Test
	void refusalsAndFailuresAreReported() throws Exception {
		String name = "r" + System.nanoTime();
		assertEquals(List.of("1", "Unknown user or wrong password."),
				CreateDatabase.createDatabase(params(name, "wrong")));
		assertFalse(SwordfishTM.exists(name));
		assertTrue(getList("wrong").startsWith("ERROR"));

		IOException e = assertThrows(IOException.class, () -> new RemoteDatabase("missing"));
		assertTrue(e.getMessage().contains("missing"), e.getMessage());
		withTM(tm -> assertThrows(IOException.class,
				() -> tm.storeTMX("target/none.tmx", "tester", "", "", "", true, null)));
	}
}
