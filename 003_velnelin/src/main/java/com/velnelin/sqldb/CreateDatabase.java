/*
 * Creates a database of the requested type, records it in DatabaseList, and returns a status
 * vector: "0" on success, or "1" followed by the exception message. Internal and RemoteTM
 * databases are built by their own classes. Every other type takes its driver, connection
 * properties, URL and statement templates from TMDBConfig, connects over JDBC and runs the
 * configured creation steps in a single transaction. The static fields hold the current call's
 * parameters, and replaceParams reads them, so it only works after createDatabase has filled them.
 */
package com.velnelin.sqldb;

import com.velnelin.db.InternalDatabase;
import com.velnelin.remotedb.RemoteDatabase;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.xml.Element;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class CreateDatabase {

	/**
	 * Kept in a field so the SQLException handler can reach the same connection to roll it back.
	 */
	private static Connection conn;
	private static String dbtype;
	private static String dbname;
	private static String dbserver;
	private static String dbport;
	private static String dbuser;
	private static String dbpassword;
	private static String dbinstance;
	private static boolean quality;

	public static Vector<String> createDatabase(Hashtable<String, String> params) {
		Vector<String> result = new Vector<String>();
		dbtype = params.get("type");
		dbname = params.get("name");
		dbserver = params.get("server");
		dbport = params.get("port");
		dbuser = params.get("user");
		dbpassword = params.get("password");
		dbinstance = params.get("instance");
		// The "quality" key must be present, because a missing key throws NullPointerException
		// before any try block; only the exact text "yes" gives true.
		quality = params.get("quality").equals("yes");

		if (dbtype.equals("Internal")) {
			try {
				InternalDatabase tmdb = new InternalDatabase(dbname, quality);
				// The database object is opened, then its maps are closed and its lock released
				// before it is listed, with localhost and empty connection fields.
				tmdb.closeMaps();
				tmdb.unlock();
				DatabaseList.addDatabaseToList(dbname, dbtype, "localhost", "", "", "", "", quality);
				result.add("0");
			} catch (Exception e) {
				result.add("1");
				result.add(e.getMessage());
			}
			return result;
		}
		if (dbtype.equals("RemoteTM")) {
			try {
				RemoteDatabase tmdb = new RemoteDatabase(params);
				tmdb.closeMaps();
				DatabaseList.addDatabaseToList(dbname, dbtype, dbserver, dbport, dbuser, dbpassword, dbinstance,
				        quality);
				result.add("0");
			} catch (Exception e) {
				result.add("1");
				result.add(e.getMessage());
			}
			return result;
		}
		try {
			TMDBConfig config = new TMDBConfig(dbtype);
			String driver = config.getDriverName();
			Properties prop = config.getProperties(params);
			String url = replaceParams(config.getURL());
			String dbCreationString = replaceParams(config.getCreateDatabaseString());

			Class.forName(driver);
			if (dbtype.startsWith("MySQL")) {
				conn = DriverManager.getConnection(url.substring(0, url.lastIndexOf("/") + 1), prop);
				Statement stmt = conn.createStatement();
				stmt.execute(dbCreationString);
				prop = config.getProperties(params);
				conn.close();
				conn = DriverManager.getConnection(url, prop);
			} else if (dbtype.equals("Oracle")) {
				// Oracle runs no create statement here; everything comes from the creation steps,
				// over a connection made with user and password rather than the properties.
				conn = DriverManager.getConnection(url, dbuser, dbpassword);
			} else if (dbtype.equals("SQL Server")) {
				// The SQL Server connection names only server and instance, so the create
				// statement can run before the database exists; the code then reconnects to the
				// full URL.
				conn = DriverManager.getConnection("jdbc:sqlserver://" + dbserver + "\\" + dbinstance, prop);
				Statement stmt = conn.createStatement();
				stmt.execute(dbCreationString);
				prop = config.getProperties(params);
				conn.close();
				conn = DriverManager.getConnection(url, prop);
			} else {
				throw new SQLException(Messages.getString("CreateDatabase.2"));
			}

			// With auto-commit off, the creation steps below are committed together, and a failing
			// step lets the handler roll back the earlier ones.
			conn.setAutoCommit(false);

			List<Element> steps = config.getCreationSteps();
			Iterator<Element> it = steps.iterator();
			Statement stmt = conn.createStatement();
			while (it.hasNext()) {
				Element step = it.next();
				// Steps run in the order the configuration lists them, each with its placeholders
				// filled in first.
				String statement = replaceParams(step.getText());
				stmt.execute(statement);
			}
			stmt.close();
			conn.commit();
			conn.close();
			// The database is added to the list only after the commit succeeds.
			DatabaseList.addDatabaseToList(dbname, dbtype, dbserver, dbport, dbuser, dbpassword, dbinstance, quality);
			result.add("0");
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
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
	 * Each placeholder is replaced literally, every occurrence, using the current static field
	 * values; a null field makes String.replace throw NullPointerException, which the callers'
	 * handlers report as "1".
	 */
	private static String replaceParams(String text) {
		text = text.replace("__SERVER_NAME__", dbserver);
		text = text.replace("__DATABASE_NAME__", dbname);
		text = text.replace("__PORT_NUMBER__", dbport);
		text = text.replace("__USER__", dbuser);
		text = text.replace("__PASSWORD__", dbpassword);
		text = text.replace("__INSTANCE__", dbinstance);
		return text;
	}
}
