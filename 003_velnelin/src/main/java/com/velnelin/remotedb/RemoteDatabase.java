/*
 * Implements the IDatabase contract for a translation memory on a remote server by turning each
 * call into an XML-RPC request. Either constructor reads the connection parameters, encrypts the
 * password with Crypto and sends TMDB.open. After that, every request starts with the same user,
 * encrypted password and database name. Search methods parse the XML the server returns into TU
 * objects. storeTMX sets project, customer, subject and creation date on the server, passes this
 * object to a TMXReader that parses the file, and then asks the server to save all languages.
 */
package com.velnelin.remotedb;

import com.velnelin.db.TU;
import com.velnelin.db.XmlRpcUtils;
import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.IDatabase;
import com.velnelin.tmserver.TMXReader;
import com.velnelin.util.CommonFunctions;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.xml.sax.SAXException;

/**
 * One instance holds one opened remote database; the connection fields are set once in a
 * constructor and reused by every request.
 */
public class RemoteDatabase implements IDatabase {

	/**
	 * Points at the endpoint built in the constructor and shared by all instance methods.
	 */
	private XmlRpcClient client;
	private String dbname;
	private String dbserver;
	private String dbport;
	private String dbuser;
	/**
	 * Holds only the encrypted form produced by Crypto, which is what the server receives on every
	 * call.
	 */
	private String dbpassword;
	/**
	 * Kept as the raw string from the parameters; only the open request turns it into a boolean.
	 */
	private String dbquality;
	/**
	 * Defaults to the local account name, is replaced by storeTMX, and is used by storeTU to fill
	 * an empty creationid.
	 */
	private String user = System.getProperty("user.name"); //$NON-NLS-1$

	/**
	 * Looks up the stored connection parameters by database name; an empty table means the name is
	 * unknown and ends in an IOException before any network call.
	 */
	public RemoteDatabase(String databaseName) throws UnsupportedEncodingException, ParserConfigurationException,
	IOException, SAXException, XmlRpcException {
		dbname = databaseName;
		Hashtable<String, String> params = DatabaseList.getDatabaseParam(dbname);
		if (params.isEmpty()) {
			throw new IOException(MessageFormat.format(Messages.getString("RemoteDatabase.0"), dbname)); //$NON-NLS-1$
		}
		Crypto crypto = new Crypto();
		dbserver = params.get("server"); //$NON-NLS-1$
		dbport = params.get("port"); //$NON-NLS-1$
		dbuser = params.get("user"); //$NON-NLS-1$
		// The password is encrypted before it is kept, so later calls never hold or send the plain
		// value.
		dbpassword = crypto.encrypt(params.get("password")); //$NON-NLS-1$
		dbquality = params.get("quality"); //$NON-NLS-1$

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://" + dbserver + ":" + dbport + "/RemoteTM/xmlrpc")); //$NON-NLS-1$ //$NON-NLS-2$
		client = new XmlRpcClient();
		client.setConfig(config);

		// The fourth argument is true only when quality is exactly "yes"; "Yes" or "no" both send
		// false.
		Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, dbquality.equals("yes") }; //$NON-NLS-1$
		// Any reply other than "OK" becomes the IOException message, so construction fails instead
		// of returning an unopened database.
		String result = (String) client.execute("TMDB.open", dbparams); //$NON-NLS-1$
		if (!result.equals("OK")) { //$NON-NLS-1$
			throw new IOException(result);
		}
	}

	/**
	 * Takes the parameters directly, including the database name under "name", and opens the
	 * database the same way as the name-based constructor, without the empty-table check.
	 */
	public RemoteDatabase(Hashtable<String, String> params) throws XmlRpcException, IOException {
		Crypto crypto = new Crypto();
		dbname = params.get("name"); //$NON-NLS-1$
		dbserver = params.get("server"); //$NON-NLS-1$
		dbport = params.get("port"); //$NON-NLS-1$
		dbuser = params.get("user"); //$NON-NLS-1$
		dbpassword = crypto.encrypt(params.get("password")); //$NON-NLS-1$
		dbquality = params.get("quality"); //$NON-NLS-1$

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://" + dbserver + ":" + dbport + "/RemoteTM/xmlrpc")); //$NON-NLS-1$ //$NON-NLS-2$
		client = new XmlRpcClient();
		client.setConfig(config);

		Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, dbquality.equals("yes") }; //$NON-NLS-1$
		String result = (String) client.execute("TMDB.open", dbparams); //$NON-NLS-1$
		if (!result.equals("OK")) { //$NON-NLS-1$
			throw new IOException(result);
		}
	}

	/**
	 * Calls the server to close the current Database
	 */
	@Override
	public void close() throws Exception {
		// Sends the same user, password and name triple that identifies the database on the
		// server; a reply other than "OK" is thrown as the message.
		Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
		String result = (String) client.execute("TMDB.close", dbparams); //$NON-NLS-1$
		if (!result.equals("OK")) { //$NON-NLS-1$
			throw new IOException(result);
		}
	}

	/**
	 * Runs a concordance search on the server, which answers with XML; each child "tu" element
	 * becomes a TU. Any failure is printed and the vector built so far is returned, which is empty
	 * if the call itself failed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Vector<TU> concordanceSearch(String searchStr, String srcLang, int limit, boolean isRegexp,
			boolean caseSensitive) {
		Vector<TU> result = new Vector<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, searchStr, srcLang, limit, isRegexp,
					caseSensitive };
			String data = (String) client.execute("TMDB.concordanceSearch", dbparams); //$NON-NLS-1$
			SAXBuilder builder = new SAXBuilder();
			// The reply string is encoded as UTF-8 bytes so the SAX parser can read it as a
			// stream.
			Element root = builder.build(new ByteArrayInputStream(data.getBytes("UTF-8"))).getRootElement(); //$NON-NLS-1$

			List<Element> tus = root.getChildren("tu"); //$NON-NLS-1$
			Iterator<Element> it = tus.iterator();
			while (it.hasNext()) {
				result.add(XmlRpcUtils.element2tu(it.next()));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns a status vector rather than throwing: "0" alone on success, or "1" followed by an
	 * error message.
	 */
	@Override
	public Vector<String> exportDatabase(String tmxfile, String langs, String srcLang,
			Hashtable<String, Set<String>> propFilters) {

		Vector<String> result = new Vector<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, langs, srcLang,
					XmlRpcUtils.filters2xml(propFilters) };
			String res = (String) client.execute("TMDB.exportDatabase", dbparams); //$NON-NLS-1$

			// The server signals failure with a reply starting "ERROR"; the text after that prefix
			// becomes the message, so "ERRORno access" gives ["1", "no access"].
			if (!res.startsWith("ERROR")) { //$NON-NLS-1$
				// Any other reply is converted into a file read as a zip archive; its first entry
				// is written to tmxfile and the intermediate file is then deleted.
				File f = FileConverter.String2File(res);
				unzip(f, tmxfile);
				f.delete();
				result.add("0"); //$NON-NLS-1$
			} else {
				result.add("1"); //$NON-NLS-1$
				result.add(res.substring("ERROR".length())); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions use the same "1" convention, with a localized fallback when the exception
			// has no message.
			result.add("1"); //$NON-NLS-1$
			if (e.getMessage() != null) {
				result.add(e.getMessage());
			} else {
				result.add(Messages.getString("RemoteDatabase.17")); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Flags one unit by id using the status convention of exportDatabase: "0" for an "OK" reply,
	 * otherwise "1" and the reply or exception message.
	 */
	@Override
	public Vector<String> flag(String tuid) {
		Vector<String> result = new Vector<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, tuid };
			String res = (String) client.execute("TMDB.flag", dbparams); //$NON-NLS-1$
			if (res.equals("OK")) { //$NON-NLS-1$
				result.add("0"); //$NON-NLS-1$
			} else {
				result.add("1"); //$NON-NLS-1$
				result.add(res);
			}
		} catch (Exception e) {
			result.add("1"); //$NON-NLS-1$
			if (e.getMessage() != null) {
				result.add(e.getMessage());
			} else {
				result.add(Messages.getString("RemoteDatabase.23")); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Collects the server's list into a TreeSet, so the names come back sorted and without
	 * duplicates; a failure is ignored and returns whatever was added, usually nothing.
	 */
	@Override
	public Set<String> getAllCustomers() {
		TreeSet<String> result = new TreeSet<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
			Object[] data = (Object[]) client.execute("TMDB.getAllCustomers", dbparams); //$NON-NLS-1$
			for (int i = 0; i < data.length; i++) {
				result.add((String) data[i]);
			}
			return result;
		} catch (Exception e) {
			// do nothing
		}
		return result;
	}

	/**
	 * Same as getAllCustomers, but a failure is printed before the set collected so far is
	 * returned.
	 */
	@Override
	public Set<String> getAllLanguages() {
		TreeSet<String> result = new TreeSet<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
			Object[] data = (Object[]) client.execute("TMDB.getAllLanguages", dbparams); //$NON-NLS-1$
			for (int i = 0; i < data.length; i++) {
				result.add((String) data[i]);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sorted and de-duplicated like getAllCustomers; errors are swallowed silently.
	 */
	@Override
	public Set<String> getAllProjects() {
		TreeSet<String> result = new TreeSet<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
			Object[] data = (Object[]) client.execute("TMDB.getAllProjects", dbparams); //$NON-NLS-1$
			for (int i = 0; i < data.length; i++) {
				result.add((String) data[i]);
			}
			return result;
		} catch (Exception e) {
			// do nothing
		}
		return result;
	}

	/**
	 * Sorted and de-duplicated like getAllCustomers; errors are swallowed silently.
	 */
	@Override
	public Set<String> getAllSubjects() {
		TreeSet<String> result = new TreeSet<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
			Object[] data = (Object[]) client.execute("TMDB.getAllSubjects", dbparams); //$NON-NLS-1$
			for (int i = 0; i < data.length; i++) {
				result.add((String) data[i]);
			}
			return result;
		} catch (Exception e) {
			// do nothing
		}
		return result;
	}

	@Override
	public String getName() {
		return dbname;
	}

	/**
	 * Maps the server reply "yes" to true and "no" to false; any other reply or failure ends in an
	 * IOException.
	 */
	@Override
	public boolean getQuality() throws IOException {
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
			String result = (String) client.execute("TMDB.getQuality", dbparams); //$NON-NLS-1$
			if (result.equals("yes")) { //$NON-NLS-1$
				return true;
			}
			if (result.equals("no")) { //$NON-NLS-1$
				return false;
			}
			// Caught just below and rethrown as a new IOException with the same message.
			throw new IOException(result);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			}
			throw new IOException(Messages.getString("RemoteDatabase.31")); //$NON-NLS-1$
		}
	}

	/**
	 * Like searchTranslation but with no target language, so the server decides which translations
	 * to return for the similarity threshold.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Vector<TU> searchAllTranslations(String searchStr, String srcLang, int similarity, boolean caseSensitive) {
		Vector<TU> result = new Vector<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, searchStr, srcLang, similarity,
					caseSensitive };
			String data = (String) client.execute("TMDB.searchAllTranslations", dbparams); //$NON-NLS-1$
			SAXBuilder builder = new SAXBuilder();
			Element root = builder.build(new ByteArrayInputStream(data.getBytes("UTF-8"))).getRootElement(); //$NON-NLS-1$
			List<Element> tus = root.getChildren("tu"); //$NON-NLS-1$
			Iterator<Element> it = tus.iterator();
			while (it.hasNext()) {
				result.add(XmlRpcUtils.element2tu(it.next()));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Asks the server for matches of searchStr from srcLang to tgtLang at the given similarity and
	 * parses the XML reply into TUs; errors are printed and the partial or empty vector is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Vector<TU> searchTranslation(String searchStr, String srcLang, String tgtLang, int similarity,
			boolean caseSensitive) {
		Vector<TU> result = new Vector<>();
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, searchStr, srcLang, tgtLang, similarity,
					caseSensitive };
			String data = (String) client.execute("TMDB.searchTranslation", dbparams); //$NON-NLS-1$
			SAXBuilder builder = new SAXBuilder();
			Element root = builder.build(new ByteArrayInputStream(data.getBytes("UTF-8"))).getRootElement(); //$NON-NLS-1$

			List<Element> tus = root.getChildren("tu"); //$NON-NLS-1$
			Iterator<Element> it = tus.iterator();
			while (it.hasNext()) {
				result.add(XmlRpcUtils.element2tu(it.next()));
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Order matters: metadata is set on the server before the file is parsed and saveAllLangs runs
	 * only after parsing succeeds. Returns {imported - ignored, ignored}, so a count of 120 with 5
	 * discarded gives {115, 5}.
	 */
	@Override
	public int[] storeTMX(String tmxFile, String user, String project, String customer, String subject, boolean update,
			ProgressDialog dialog) throws SAXException, ParserConfigurationException, IOException {
		int imported = 0;
		int ignored = 0;
		// Stored in the field so storeTU can fill creationid for units that lack it during this
		// import.
		this.user = user;
		try {
			// A null project, customer or subject skips that server call.
			if (project != null) {
				setProject(project);
			}
			if (customer != null) {
				setCustomer(customer);
			}
			if (subject != null) {
				setSubject(subject);
			}
			setCreationDate(CommonFunctions.retTMXDate());
			TMXReader reader = new TMXReader(this, dialog);
			reader.parse(new File(tmxFile));
			imported = reader.getCount();
			ignored = reader.getdiscared();
			saveAllLangs();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex.getMessage(), ex);
		}
		return new int[] { imported - ignored, ignored };
	}

	/**
	 * Ends an import; a non-"OK" reply or any failure becomes an IOException, with a localized
	 * text when no message exists.
	 */
	private void saveAllLangs() throws IOException {
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
			String res = (String) client.execute("TMDB.saveAllLangs", dbparams); //$NON-NLS-1$
			if (!res.equals("OK")) { //$NON-NLS-1$
				throw new IOException(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			}
			throw new IOException(Messages.getString("RemoteDatabase.3")); //$NON-NLS-1$
		}
	}

	/**
	 * Like the other setters below, sends one value for the open database, treats only "OK" as
	 * success and rethrows failures as IOException with the original message or a localized
	 * fallback.
	 */
	private void setSubject(String subject) throws IOException {
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, subject };
			String res = (String) client.execute("TMDB.setSubject", dbparams); //$NON-NLS-1$
			if (!res.equals("OK")) { //$NON-NLS-1$
				throw new IOException(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			}
			throw new IOException(Messages.getString("RemoteDatabase.4")); //$NON-NLS-1$
		}
	}

	/**
	 * Same pattern as setSubject for the customer value.
	 */
	private void setCustomer(String customer) throws IOException {
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, customer };
			String res = (String) client.execute("TMDB.setCustomer", dbparams); //$NON-NLS-1$
			if (!res.equals("OK")) { //$NON-NLS-1$
				throw new IOException(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			}
			throw new IOException(Messages.getString("RemoteDatabase.5")); //$NON-NLS-1$
		}
	}

	/**
	 * Same pattern as setSubject for the project value.
	 */
	private void setProject(String project) throws IOException {
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, project };
			String res = (String) client.execute("TMDB.setProject", dbparams); //$NON-NLS-1$
			if (!res.equals("OK")) { //$NON-NLS-1$
				throw new IOException(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			}
			throw new IOException(Messages.getString("RemoteDatabase.6")); //$NON-NLS-1$
		}
	}

	/**
	 * Same pattern as setSubject; storeTMX passes the current TMX-formatted date.
	 */
	private void setCreationDate(String date) throws IOException {
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, date };
			String res = (String) client.execute("TMDB.setCreationDate", dbparams); //$NON-NLS-1$
			if (!res.equals("OK")) { //$NON-NLS-1$
				throw new IOException(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			}
			throw new IOException(Messages.getString("RemoteDatabase.7")); //$NON-NLS-1$
		}
	}

	/**
	 * Sends one unit as its XML text; an empty creationid is first set to the current user, which
	 * changes the caller's element.
	 */
	@Override
	public void storeTU(Element tu, String srcLang) throws IOException {
		if (tu.getAttributeValue("creationid").isEmpty()) { //$NON-NLS-1$
			tu.setAttribute("creationid", user); //$NON-NLS-1$
		}
		try {
			Object[] dbparams = new Object[] { dbuser, dbpassword, dbname, tu.toString(), srcLang };
			String res = (String) client.execute("TMDB.storeTu", dbparams); //$NON-NLS-1$
			if (!res.equals("OK")) { //$NON-NLS-1$
				throw new IOException(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			}
			throw new IOException(Messages.getString("RemoteDatabase.42")); //$NON-NLS-1$
		}
	}

	/**
	 * Copies only the first entry of the archive to out; an archive with no entries writes no
	 * output file.
	 */
	private static void unzip(File source, String out) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(source));
		if (in.getNextEntry() != null) {
			FileOutputStream output = new FileOutputStream(out);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read signals the end of the entry.
			while ((len = in.read(buf)) > 0) {
				output.write(buf, 0, len);
			}
			output.close();
		}
		in.close();
	}

	/**
	 * Builds its own client from the parameters instead of using an opened instance, so no
	 * TMDB.open is sent before TMDB.delete.
	 */
	public static void deleteDb(Hashtable<String, String> params) throws IOException, XmlRpcException {
		Crypto crypto = new Crypto();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://" + params.get("server") + ":" + params.get("port") + "/RemoteTM/xmlrpc")); //$NON-NLS-1$ //$NON-NLS-2$
		XmlRpcClient sclient = new XmlRpcClient();
		sclient.setConfig(config);

		Object[] dbparams = new Object[] { params.get("user"), crypto.encrypt(params.get("password")), //$NON-NLS-1$ //$NON-NLS-2$
				params.get("name") }; //$NON-NLS-1$
		String result = (String) sclient.execute("TMDB.delete", dbparams); //$NON-NLS-1$
		if (!result.equals("OK")) { //$NON-NLS-1$
			throw new IOException(result);
		}
	}

	/**
	 * Sends TMDB.closeMaps for this database with the usual triple; a reply other than "OK" is
	 * thrown as an IOException.
	 */
	public void closeMaps() throws XmlRpcException, IOException {
		Object[] dbparams = new Object[] { dbuser, dbpassword, dbname };
		String result = (String) client.execute("TMDB.closeMaps", dbparams); //$NON-NLS-1$
		if (!result.equals("OK")) { //$NON-NLS-1$
			throw new IOException(result);
		}

	}
}
