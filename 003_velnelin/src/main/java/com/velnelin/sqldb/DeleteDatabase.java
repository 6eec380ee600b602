/*
 * Drops a database of the given type and returns a status vector: "0" on success, or "1" followed
 * by the exception message. Internal and RemoteTM databases are removed by their own classes. For
 * MySQL and Oracle, the code reads a list of languages, runs the configured table drops, then
 * drops one table per language built from a template. MySQL then also drops the database itself.
 * The static fields hold the current call's parameters for replaceParams, so they must be set
 * before it runs.
 */
package com.velnelin.sqldb;

import com.velnelin.db.InternalDatabase;
import com.velnelin.remotedb.RemoteDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class DeleteDatabase {

	private static Connection conn;
	private static String dbtype;
	private static String dbname;
	private static String dbserver;
	private static String dbport;
	private static String dbuser;
	private static String dbpassword;
	private static String dbinstance;

	public static Vector<String> deleteDatabase(Hashtable<String, String> params) {
		Vector<String> result = new Vector<String>();
		dbtype = params.get("type");
		dbname = params.get("name");
		dbserver = params.get("server");
		dbport = params.get("port");
		dbuser = params.get("user");
		dbpassword = params.get("password");
		dbinstance = params.get("instance");

		if (dbtype.equals("Internal")) {
			try {
				InternalDatabase.deleteDb(params.get("name"));
				result.add("0");
			} catch (Exception e) {
				e.printStackTrace();
				result.add("1");
				result.add(e.getMessage());
			}
			return result;
		}
		if (dbtype.equals("RemoteTM")) {
			try {
				RemoteDatabase.deleteDb(params);
				result.add("0");
			} catch (Exception e) {
				e.printStackTrace();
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
			String dbRemovalString = replaceParams(config.getDropDatabaseString());

			Class.forName(driver);
			if (dbtype.startsWith("MySQL")) {
				conn = DriverManager.getConnection(url, prop);
				// The language names are read before any configured drop runs, and the
				// per-language drops later reuse them.
				String readLangs = config.getLanguages();

				Vector<String> langs = new Vector<String>();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(replaceParams(readLangs));
				while (rs.next()) {
					langs.add(rs.getString(1));
				}
				rs.close();
				String drops[] = config.getDropTable();
				for (int i = 0; i < drops.length; i++) {
					stmt.execute(replaceParams(drops[i]));
				}
				String removeMatrix = config.getRemoveMatrix();
				for (int i = 0; i < langs.size(); i++) {
					// Every "__LANG__" becomes the language value, e.g. "en", and the remaining
					// placeholders are filled in afterwards; replaceAll treats "__LANG__" as a
					// regular expression.
					String drop = removeMatrix.replaceAll("__LANG__", langs.get(i));
					stmt.execute(replaceParams(drop));
				}

				stmt.close();
				conn.close();
				// The drop-database statement runs over a connection to the server URL cut just
				// after its last "/", not over the database's own URL.
				conn = DriverManager.getConnection(url.substring(0, url.lastIndexOf("/") + 1), prop);
				stmt = conn.createStatement();
				stmt.execute(dbRemovalString);
				stmt.close();
				conn.close();
			} else if (dbtype.equals("Oracle")) {
				// Oracle connects with user and password arguments, and this branch never runs the
				// drop-database statement.
				conn = DriverManager.getConnection(url, dbuser, dbpassword);
				Statement stmt = conn.createStatement();
				String readLangs = config.getLanguages();
				Vector<String> langs = new Vector<String>();
				ResultSet rs = stmt.executeQuery(replaceParams(readLangs));
				while (rs.next()) {
					langs.add(rs.getString(1));
				}
				rs.close();

				String drops[] = config.getDropTable();
				for (int i = 0; i < drops.length; i++) {
					String cmd = replaceParams(drops[i]);
					stmt.execute(cmd);
				}
				String removeMatrix = config.getRemoveMatrix();
				for (int i = 0; i < langs.size(); i++) {
					String drop = removeMatrix.replaceAll("__LANG__", langs.get(i));
					stmt.execute(replaceParams(drop));
				}

				stmt.close();
				conn.close();
			} else {
				// Any other type, SQL Server included, is reported as a failure.
				throw new SQLException(Messages.getString("DeleteDatabase.0"));
			}
			result.add("0");
		} catch (Exception e) {
			result.add("1");
			e.printStackTrace();
			result.add(e.getMessage());
		}
		return result;
	}

	/**
	 * A null parameter field makes String.replace throw NullPointerException, which the handler
	 * above reports as "1".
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
