/*
 * Manages the system database "swfishdbs", a registry of database names paired with a one-letter
 * quality value on one server. The constructor copies the connection parameters and forces the
 * name to swfishdbs, so every template's __DATABASE_NAME__ points at the registry. checkSysDb
 * probes whether the registry can be queried, and createSystemDb builds it. addDatabase and
 * removeDatabase edit single rows, GetDbNames and GetDbQuality read the rows, and
 * updateExistingDatabases re-registers databases already known to DatabaseList. Each method opens
 * and closes its own JDBC connection from TMDBConfig settings.
 */
package com.velnelin.sqldb;

import com.velnelin.db.InternalDatabase;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.SAXException;

public class SystemDb {

	private String dbtype;
	private String dbserver;
	private String dbport;
	private String dbuser;
	private String dbpassword;
	private String dbinstance;
	private Hashtable<String, String> params;
	private static String dbname = "swfishdbs";

	public SystemDb(Hashtable<String, String> dbsParams) {
		params = new Hashtable<String, String>();
		// The parameters are copied so that setting "name" leaves the caller's table unchanged.
		params.putAll(dbsParams);
		params.put("name", dbname);

		dbtype = params.get("type");
		dbserver = params.get("server");
		dbport = params.get("port");
		dbuser = params.get("user");
		dbpassword = params.get("password");
		dbinstance = params.get("instance");
	}

	/**
	 * What the result means depends on the type. For Internal, it lists subfolder names of the
	 * berkeleydb folder under the preferences directory, creating the folder if absent. For
	 * RemoteTM it is empty. For SQL types it is "0" when the listing query runs, or "1" plus a
	 * message when connecting or querying fails.
	 */
	public Vector<String> checkSysDb() throws IOException, SAXException, ClassNotFoundException {
		Vector<String> result = new Vector<String>();

		if (dbtype.equals("Internal")) {
			String preferences = Preferences.getPreferencesDir();
			File dbFolder = new File(new File(preferences), "berkeleydb");
			if (!dbFolder.exists()) {
				dbFolder.mkdirs();
			}
			File[] list = dbFolder.listFiles();
			// listFiles returns null when the path is not a readable directory; an empty vector is
			// returned then.
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (list[i].isDirectory()) {
						result.add(list[i].getName());
					}
				}
				return result;
			}
			return result;
		}
		if (dbtype.equals("RemoteTM")) {
			return result;
		}

		TMDBConfig config = new TMDBConfig(dbtype);
		String driver = config.getDriverName();
		String url = replaceParams(config.getURL());
		Properties prop = config.getProperties(params);

		Class.forName(driver);

		Connection conn = null;

		try {
			// A failed connection returns early, so conn is never null below this block.
			conn = DriverManager.getConnection(url, prop);
		} catch (SQLException sqle) {
			result.add("1");
			result.add(sqle.getMessage());
			return result;
		}

		String getDbs = replaceParams(config.getGetDbs());
		try {
			PreparedStatement pstmt = conn.prepareStatement(getDbs);
			// Only whether the query runs matters; any result set it produces is discarded.
			pstmt.execute();
			pstmt.close();
			result.add("0");
		} catch (SQLException sqle) {
			result.add("1");
			result.add(sqle.getMessage());
		}
		try {
			conn.close();
		} catch (SQLException sqle) {
			// the check is done
		}
		return result;
	}

	/**
	 * Follows the same connect, create and reconnect pattern as database creation, with the system
	 * database's create string and steps; any type other than MySQL variants, SQL Server or Oracle
	 * raises an SQLException that is reported as "1".
	 */
	public Vector<String> createSystemDb() {
		Vector<String> result = new Vector<String>();

		Connection conn = null;
		try {
			TMDBConfig config = new TMDBConfig(dbtype);
			String driver = config.getDriverName();
			Properties prop = config.getProperties(params);
			String url = replaceParams(config.getURL());
			String dbCreationString = replaceParams(config.getCreateSystemDbString());

			Class.forName(driver);
			if (dbtype.startsWith("MySQL")) {
				conn = DriverManager.getConnection(url.substring(0, url.lastIndexOf("/") + 1), prop);
				Statement stmt = conn.createStatement();
				stmt.execute(dbCreationString);
				prop = config.getProperties(params);
				conn.close();
				conn = DriverManager.getConnection(url, prop);
			} else if (dbtype.equals("SQL Server")) {
				conn = DriverManager.getConnection("jdbc:sqlserver://" + dbserver + "\\" + dbinstance, prop);
				Statement stmt = conn.createStatement();
				stmt.execute(dbCreationString);
				prop = config.getProperties(params);
				conn.close();
				conn = DriverManager.getConnection(url, prop);
			} else if (dbtype.equals("Oracle")) {
				conn = DriverManager.getConnection(url, dbuser, dbpassword);
			} else {
				throw new SQLException(Messages.getString("SystemDb.33"));
			}

			conn.setAutoCommit(false);

			List<Element> steps = config.getSysCreationSteps();
			Iterator<Element> it = steps.iterator();

			Statement stmt = conn.createStatement();
			while (it.hasNext()) {
				Element step = it.next();
				String statement = replaceParams(step.getText());
				stmt.execute(statement);
			}
			// The commit covers all steps at once; an SQLException in any step rolls back the
			// earlier ones in the handler below.
			conn.commit();
			stmt.close();
			conn.close();
			result.add("0");
			return result;
		} catch (SQLException e) {
			try {
				if (conn != null && !conn.isClosed()) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				// nothing to do here
			}
			result.add("1");
			result.add(e.getMessage());
		} catch (Exception e) {
			result.add("1");
			result.add(e.getMessage());
		}
		return result;
	}

	/**
	 * Registers in the system database every listed database of this type and
	 * server that can still be opened.
	 * 
	 * @throws Exception
	 */
	public void updateExistingDatabases() throws Exception {
		// The value stored for each name in this table is passed on as the quality argument. A
		// missing "type" or "server" entry, a database that fails to open, or a failed insert is
		// swallowed by the handler, so the loop moves on to the next name.
		Hashtable<String, String> allDbNames = DatabaseList.getDatabaseTypes();
		Enumeration<String> keys = allDbNames.keys();
		while (keys.hasMoreElements()) {
			String currentDbName = keys.nextElement();
			Hashtable<String, String> dbParams = DatabaseList.getDatabaseParam(currentDbName);
			try {
				if (dbParams.get("type").equals(dbtype) && dbParams.get("server").equals(dbserver)) {
					SwordfishTM tm = new SwordfishTM(currentDbName, 0);
					tm.close();
					tm = null;
					// the database opened fine, register it
					addDatabase(currentDbName, allDbNames.get(currentDbName));
				}
			} catch (Exception e) {
				// Nothing to do here
			}
		}
	}

	/**
	 * Fills placeholders from this instance's fields, with __DATABASE_NAME__ always set to
	 * swfishdbs; a null field makes String.replace throw NullPointerException.
	 */
	private String replaceParams(String text) {
		text = text.replace("__SERVER_NAME__", dbserver);
		text = text.replace("__DATABASE_NAME__", dbname);
		text = text.replace("__PORT_NUMBER__", dbport);
		text = text.replace("__USER__", dbuser);
		text = text.replace("__PASSWORD__", dbpassword);
		text = text.replace("__INSTANCE__", dbinstance);
		return text;
	}

	/**
	 * The insert takes two parameters: the name, and only the first character of quality, e.g.
	 * "yes" is stored as "y". An empty quality throws StringIndexOutOfBoundsException. Every
	 * failure propagates to the caller.
	 */
	public void addDatabase(String newDbName, String quality)
	        throws IOException, SAXException, ClassNotFoundException, SQLException {

		TMDBConfig config = new TMDBConfig(dbtype);
		String driver = config.getDriverName();
		String url = replaceParams(config.getURL());
		Properties prop = config.getProperties(params);

		Class.forName(driver);
		Connection conn = DriverManager.getConnection(url, prop);

		String insertDb = replaceParams(config.getInsertDb());
		PreparedStatement stmt = conn.prepareStatement(insertDb);
		stmt.setString(1, newDbName);
		stmt.setString(2, quality.substring(0, 1));
		stmt.execute();

		stmt.close();
		conn.close();
	}

	/**
	 * The name is the only bound parameter; executeUpdate's row count is ignored, so deleting a
	 * name that is not registered is not an error.
	 */
	public void removeDatabase(String newDbName) throws IOException, SAXException, ClassNotFoundException, SQLException {

		TMDBConfig config = new TMDBConfig(dbtype);
		String driver = config.getDriverName();
		String url = replaceParams(config.getURL());
		Properties prop = config.getProperties(params);

		Class.forName(driver);
		Connection conn = DriverManager.getConnection(url, prop);

		String removeDb = replaceParams(config.getRemoveDb());
		PreparedStatement stmt = conn.prepareStatement(removeDb);
		stmt.setString(1, newDbName);
		stmt.executeUpdate();

		stmt.close();
		conn.close();
	}

	/**
	 * Returns names in sorted order. Internal names come from InternalDatabase and sort
	 * case-sensitively. Names from the SQL listing sort without regard to case: "Beta" and "alpha"
	 * are stored as "beta|Beta" and "alpha|alpha" and returned as alpha, Beta. Names that differ
	 * only in case are both kept. RemoteTM yields an empty array.
	 */
	public String[] GetDbNames() throws IOException, SAXException, ClassNotFoundException, SQLException {
		TreeSet<String> result = new TreeSet<String>();
		if (dbtype.equals("Internal")) {
			Hashtable<String, String> dbs = InternalDatabase.getDbList();
			Enumeration<String> keys = dbs.keys();
			while (keys.hasMoreElements()) {
				result.add(keys.nextElement());
			}
			String[] sResult = new String[result.size()];
			Iterator<String> it = result.iterator();
			int i = 0;
			while (it.hasNext()) {
				sResult[i++] = it.next();
			}
			return sResult;
		}
		if (!dbtype.equals("RemoteTM")) {
			TMDBConfig config = new TMDBConfig(dbtype);
			String driver = config.getDriverName();
			String url = replaceParams(config.getURL());
			Properties prop = config.getProperties(params);

			Class.forName(driver);
			Connection conn = DriverManager.getConnection(url, prop);

			String getDbs = replaceParams(config.getGetDbs());
			PreparedStatement pstmt = conn.prepareStatement(getDbs);
			// execute returns true only when the first result is a result set; otherwise no names
			// are added.
			if (pstmt.execute()) {
				ResultSet rs = pstmt.getResultSet();
				while (rs.next()) {
					String name = rs.getString(1);
					// lower-case prefix gives case-insensitive ordering in the set
					result.add(name.toLowerCase() + "|" + name);
				}
			}
			pstmt.close();
			conn.close();
		}
		String[] sResult = new String[result.size()];
		Iterator<String> it = result.iterator();
		int i = 0;
		while (it.hasNext()) {
			String name = it.next();
			sResult[i++] = name.substring(name.indexOf("|") + 1);
		}
		return sResult;
	}

	/**
	 * For Internal, the InternalDatabase list is returned as is. For SQL types, the first column
	 * of each listing row maps to its second; a later duplicate name overwrites an earlier one,
	 * and a null column makes Hashtable.put throw NullPointerException. RemoteTM yields an empty
	 * table.
	 */
	public Hashtable<String, String> GetDbQuality() throws IOException, SAXException, ClassNotFoundException, SQLException {
		if (dbtype.equals("Internal")) {
			return InternalDatabase.getDbList();
		}
		Hashtable<String, String> result = new Hashtable<String, String>();
		if (!dbtype.equals("RemoteTM")) {
			TMDBConfig config = new TMDBConfig(dbtype);
			String driver = config.getDriverName();
			String url = replaceParams(config.getURL());
			Properties prop = config.getProperties(params);

			Class.forName(driver);
			Connection conn = DriverManager.getConnection(url, prop);

			String getDbs = replaceParams(config.getGetDbs());
			PreparedStatement pstmt = conn.prepareStatement(getDbs);
			if (pstmt.execute()) {
				ResultSet rs = pstmt.getResultSet();
				while (rs.next()) {
					result.put(rs.getString(1), rs.getString(2));
				}
			}
			pstmt.close();
			conn.close();
		}
		return result;
	}
}
