/*
 * Reads the bundled tmdb_config.xml to build the list of selectable database types, which always
 * begins with Internal and RemoteTM and continues with the configured types in document order. For
 * each configured type it also records its file-based, instance and port attributes in per-type
 * tables. The query methods answer from those tables and return fixed answers for the two built-in
 * types.
 */
package com.velnelin.sqldb;

import com.velnelin.util.CommonFunctions;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

public class DatabaseTypes {

	private String[] databaseNames;
	/**
	 * These tables are keyed by type name; a missing attribute is stored as "No", or as "" for the
	 * port.
	 */
	private Hashtable<String, String> fileBased;
	private Hashtable<String, String> instanceBased;
	private Hashtable<String, String> ports;

	public DatabaseTypes() throws SAXException, IOException {
		// getResource resolves the name relative to this class's package, so the file must sit
		// beside the class.
		loadDatabases(DatabaseTypes.class.getResource("tmdb_config.xml"));
	}

	public String[] getDatabaseTypes() {
		return databaseNames;
	}

	private void loadDatabases(URL configFile) throws SAXException, IOException {
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(configFile);
		Element root = doc.getRootElement();
		List<Element> types = root.getChildren("dbtype");
		Vector<String> databases = new Vector<String>();
		databases.add("Internal");
		databases.add("RemoteTM");
		fileBased = new Hashtable<String, String>();
		instanceBased = new Hashtable<String, String>();
		ports = new Hashtable<String, String>();
		for (int i = 0; i < types.size(); i++) {
			Element db = types.get(i);
			String dbtype = db.getAttributeValue("name");
			// SQL Server is listed only when the java.version property starts with "1.6" or "1.7";
			// on any other runtime it is left out of both the list and the tables.
			if (dbtype.equals("SQL Server")) {
				if (System.getProperty("java.version").startsWith("1.6")
				        || System.getProperty("java.version").startsWith("1.7")) {
					databases.add(dbtype);
					fileBased.put(dbtype, db.getAttributeValue("filebased", "No"));
					instanceBased.put(dbtype, db.getAttributeValue("instance", "No"));
					ports.put(dbtype, db.getAttributeValue("port", ""));
				}
			} else {
				databases.add(dbtype);
				fileBased.put(dbtype, db.getAttributeValue("filebased", "No"));
				instanceBased.put(dbtype, db.getAttributeValue("instance", "No"));
				ports.put(dbtype, db.getAttributeValue("port", ""));
			}
		}
		databaseNames = CommonFunctions.Vector2StringArray(databases);
	}

	public boolean isInstanceBased(String database) {
		if (database.equals("Internal") || database.equals("RemoteTM")) {
			return false;
		}
		String instance = instanceBased.get(database);
		if (instance != null) {
			// Any stored value other than "no", compared without regard to case, counts as
			// instance-based, e.g. "Yes" or "true".
			return !instance.equalsIgnoreCase("no");
		}
		return false;
	}

	public String getPort(String type) {
		if (type.equals("Internal")) {
			return "";
		}
		if (type.equals("RemoteTM")) {
			// RemoteTM always gets "4040"; an unknown type gets null from the table.
			return "4040";
		}
		return ports.get(type);
	}

	public static boolean isInternalDb(String type) {
		// The match is exact and case-sensitive.
		return type.equals("Internal");
	}

}
