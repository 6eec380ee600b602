package com.velnelin.db;

import com.velnelin.sqldb.SQLDatabase;
import com.velnelin.sqldb.TMDBConfig;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.stream.Stream;

import org.xml.sax.SAXException;

/**
 * The TM engine kept on this computer: an embedded H2 database in MySQL mode under
 * &lt;preferences&gt;/berkeleydb/&lt;name&gt;/, running the statements of the MySQL type. A file
 * "quality" in the folder says whether the database favours quality ("yes") or speed ("no").
 */
public class InternalDatabase extends SQLDatabase {

	/**
	 * The embedded database runs in MySQL mode, so it uses the statement set of that type.
	 */
	private static final String STATEMENTS = "MySQL";

	public InternalDatabase(String name, boolean quality) throws IOException, SAXException, SQLException {
		super(name, open(name, quality), new TMDBConfig(STATEMENTS), quality);
	}

	private static File folder(String name) {
		return new File(new File(Preferences.getPreferencesDir(), "berkeleydb"), name);
	}

	/**
	 * Opens the database, creating its folder, quality file and tables when it does not exist.
	 */
	private static Connection open(String name, boolean quality) throws IOException, SAXException, SQLException {
		File dir = folder(name);
		// This must be checked before connecting, because H2 creates tm.mv.db on connection.
		// Checked afterwards, every database would look as if it already existed.
		boolean exists = new File(dir, "tm.mv.db").exists();
		dir.mkdirs();
		Connection conn = DriverManager
				.getConnection("jdbc:h2:" + new File(dir, "tm").getAbsolutePath() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE");
		if (!exists) {
			// The quality file is written only when the database is created. Opening an existing
			// database never rewrites it.
			Files.writeString(new File(dir, "quality").toPath(), quality ? "yes" : "no");
			try (Statement stmt = conn.createStatement()) {
				// The creation steps run before SQLDatabase turns auto-commit off, so each step is
				// committed as it runs.
				for (Element step : new TMDBConfig(STATEMENTS).getCreationSteps()) {
					stmt.execute(step.getText());
				}
			}
		}
		return conn;
	}

	/**
	 * Writes pending changes to disk.
	 */
	public void closeMaps() throws SQLException {
		// Auto-commit is off, so nothing reaches disk until this commit.
		conn.commit();
	}

	/**
	 * Closes the database, which releases its lock on the files.
	 */
	public void unlock() throws SQLException {
		conn.close();
	}

	public static void deleteDb(String name) throws IOException {
		try (Stream<Path> files = Files.walk(folder(name).toPath())) {
			// Reverse order puts every file before the folder that holds it, so each folder is
			// empty by the time it is deleted. A missing folder makes Files.walk throw.
			for (Path p : files.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
				Files.delete(p);
			}
		}
	}

	/**
	 * @return the name of each internal database, with "yes" for quality or "no" for speed
	 */
	public static Hashtable<String, String> getDbList() throws IOException {
		Hashtable<String, String> result = new Hashtable<>();
		File[] dirs = new File(Preferences.getPreferencesDir(), "berkeleydb").listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				File quality = new File(dir, "quality");
				// A folder without a quality file is listed as "no" (speed).
				result.put(dir.getName(), quality.exists() ? Files.readString(quality.toPath()).trim() : "no");
			}
		}
		return result;
	}
}
