/*
 * Stand-in for the RemoteTM server: the XML-RPC handler "TMDB" that remotedb.RemoteDatabase,
 * DatabaseBrowser and DeleteDatabase call. Each database is an internal Swordfish database kept on the
 * server's side; the TM work is done by that engine.
 */
package com.velnelin.remotetm;

import com.velnelin.db.InternalDatabase;
import com.velnelin.db.TU;
import com.velnelin.db.XmlRpcUtils;
import com.velnelin.remotedb.Crypto;
import com.velnelin.remotedb.FileConverter;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every call starts with the user and the password as Crypto encrypts it. Calls that return a
 * string answer "OK" or the error message ("ERROR" and the message for getList and
 * exportDatabase); calls that return a list fail with the message.
 */
public class TMDB {

	private static final String OK = "OK";
	private static final String[] IMPORT_PROPS = { "project", "customer", "subject" };

	private Properties users;
	private Hashtable<String, InternalDatabase> opened = new Hashtable<>();
	/** the values that setProject, setCustomer, setSubject and setCreationDate keep for an import */
	private Hashtable<String, Hashtable<String, String>> imports = new Hashtable<>();

	public TMDB(Properties users) {
		this.users = users;
	}

	private interface Job {
		String run(InternalDatabase db) throws Exception;
	}

	private void check(String user, String pwd) throws IOException {
		String password = users.getProperty(user);
		if (password == null || !password.equals(new Crypto().decrypt(pwd))) {
			throw new IOException("Unknown user or wrong password.");
		}
	}

	/**
	 * @return the database, opened again when an earlier call closed it
	 */
	private InternalDatabase database(String name) throws Exception {
		InternalDatabase db = opened.get(name);
		if (db == null) {
			String quality = InternalDatabase.getDbList().get(name);
			if (quality == null) {
				throw new IOException("Database " + name + " does not exist.");
			}
			db = new InternalDatabase(name, quality.equals("yes"));
			opened.put(name, db);
		}
		return db;
	}

	private synchronized String call(String user, String pwd, String name, String errorPrefix, Job job) {
		try {
			check(user, pwd);
			return job.run(name != null ? database(name) : null);
		} catch (Exception e) {
			return errorPrefix + (e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private synchronized String[] list(String user, String pwd, String name,
			Function<InternalDatabase, Set<String>> values) throws Exception {
		check(user, pwd);
		return values.apply(database(name)).toArray(new String[0]);
	}

	private static String tus(Vector<TU> tus) {
		StringBuilder result = new StringBuilder("<tus>");
		for (TU tu : tus) {
			result.append(XmlRpcUtils.tu2string(tu));
		}
		return result.append("</tus>").toString();
	}

	private Hashtable<String, String> importData(String user, String name) {
		return imports.computeIfAbsent(user + '\n' + name, k -> new Hashtable<>());
	}

	public String getList(String user, String pwd) {
		return call(user, pwd, null, "ERROR", db -> {
			Element root = new Element("databases");
			Hashtable<String, String> list = InternalDatabase.getDbList();
			for (String name : list.keySet()) {
				Element database = new Element("database");
				database.setAttribute("quality", list.get(name));
				database.setText(name);
				root.addContent(database);
			}
			return root.toString();
		});
	}

	/**
	 * Opens a database, creating it when it does not exist.
	 */
	public String open(String user, String pwd, String name, boolean quality) {
		return call(user, pwd, null, "", db -> {
			if (!opened.containsKey(name) && !InternalDatabase.getDbList().containsKey(name)) {
				opened.put(name, new InternalDatabase(name, quality));
			}
			database(name);
			return OK;
		});
	}

	public String close(String user, String pwd, String name) {
		return call(user, pwd, name, "", db -> {
			opened.remove(name).close();
			return OK;
		});
	}

	public String closeMaps(String user, String pwd, String name) {
		return call(user, pwd, name, "", db -> {
			db.closeMaps();
			return OK;
		});
	}

	public String delete(String user, String pwd, String name) {
		return call(user, pwd, name, "", db -> {
			opened.remove(name).close();
			InternalDatabase.deleteDb(name);
			return OK;
		});
	}

	public String getQuality(String user, String pwd, String name) {
		return call(user, pwd, name, "", db -> db.getQuality() ? "yes" : "no");
	}

	public String[] getAllLanguages(String user, String pwd, String name) throws Exception {
		return list(user, pwd, name, InternalDatabase::getAllLanguages);
	}

	public String[] getAllCustomers(String user, String pwd, String name) throws Exception {
		return list(user, pwd, name, InternalDatabase::getAllCustomers);
	}

	public String[] getAllProjects(String user, String pwd, String name) throws Exception {
		return list(user, pwd, name, InternalDatabase::getAllProjects);
	}

	public String[] getAllSubjects(String user, String pwd, String name) throws Exception {
		return list(user, pwd, name, InternalDatabase::getAllSubjects);
	}

	public String concordanceSearch(String user, String pwd, String name, String searchStr, String srcLang,
			int limit, boolean isRegexp, boolean caseSensitive) {
		return call(user, pwd, name, "",
				db -> tus(db.concordanceSearch(searchStr, srcLang, limit, isRegexp, caseSensitive)));
	}

	public String searchTranslation(String user, String pwd, String name, String searchStr, String srcLang,
			String tgtLang, int similarity, boolean caseSensitive) {
		return call(user, pwd, name, "",
				db -> tus(db.searchTranslation(searchStr, srcLang, tgtLang, similarity, caseSensitive)));
	}

	public String searchAllTranslations(String user, String pwd, String name, String searchStr, String srcLang,
			int similarity, boolean caseSensitive) {
		return call(user, pwd, name, "",
				db -> tus(db.searchAllTranslations(searchStr, srcLang, similarity, caseSensitive)));
	}

	/**
	 * @return the TMX in a ZIP file, written with FileConverter
	 */
	public String exportDatabase(String user, String pwd, String name, String langs, String srcLang,
			String filters) {
		return call(user, pwd, name, "ERROR", db -> {
			File tmx = File.createTempFile("export", ".tmx");
			try {
				Vector<String> result = db.exportDatabase(tmx.getAbsolutePath(), langs, srcLang,
						XmlRpcUtils.xml2filters(filters));
				if (!result.get(0).equals("0")) {
					throw new IOException(result.get(1));
				}
				File zip = File.createTempFile("export", ".zip");
				try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
					out.putNextEntry(new ZipEntry(name + ".tmx"));
					Files.copy(tmx.toPath(), out);
				}
				return FileConverter.File2String(zip, false);
			} finally {
				tmx.delete();
			}
		});
	}

	public String flag(String user, String pwd, String name, String tuid) {
		return call(user, pwd, name, "", db -> {
			Vector<String> result = db.flag(tuid);
			return result.get(0).equals("0") ? OK : result.get(1);
		});
	}

	private String setImportData(String user, String pwd, String name, String key, String value) {
		return call(user, pwd, name, "", db -> {
			if (value.isEmpty()) {
				importData(user, name).remove(key);
			} else {
				importData(user, name).put(key, value);
			}
			return OK;
		});
	}

	public String setProject(String user, String pwd, String name, String project) {
		return setImportData(user, pwd, name, "project", project);
	}

	public String setCustomer(String user, String pwd, String name, String customer) {
		return setImportData(user, pwd, name, "customer", customer);
	}

	public String setSubject(String user, String pwd, String name, String subject) {
		return setImportData(user, pwd, name, "subject", subject);
	}

	public String setCreationDate(String user, String pwd, String name, String date) {
		return setImportData(user, pwd, name, "creationdate", date);
	}

	/**
	 * Stores a TMX tu element with the project, customer, subject and creation date set for the
	 * import under way.
	 */
	public String storeTu(String user, String pwd, String name, String tuXml, String srcLang) {
		return call(user, pwd, name, "", db -> {
			Element tu = new SAXBuilder().build(new ByteArrayInputStream(tuXml.getBytes(StandardCharsets.UTF_8)))
					.getRootElement();
			Hashtable<String, String> data = importData(user, name);
			for (String type : IMPORT_PROPS) {
				if (data.containsKey(type)) {
					Element prop = new Element("prop");
					prop.setAttribute("type", type);
					prop.setText(data.get(type));
					tu.addContent(prop);
				}
			}
			if (data.containsKey("creationdate") && tu.getAttributeValue("creationdate").isEmpty()) {
				tu.setAttribute("creationdate", data.get("creationdate"));
			}
			db.storeTU(tu, srcLang);
			return OK;
		});
	}

	/**
	 * Ends an import: its changes are written and its project, customer, subject and date are
	 * forgotten.
	 */
	public String saveAllLangs(String user, String pwd, String name) {
		return call(user, pwd, name, "", db -> {
			db.closeMaps();
			imports.remove(user + '\n' + name);
			return OK;
		});
	}

	synchronized void closeAll() throws Exception {
		for (InternalDatabase db : opened.values()) {
			db.close();
		}
		opened.clear();
	}
}
