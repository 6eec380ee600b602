/*
 * Keeps a list of database connection entries in Databases.xml in the preferences directory. Every
 * public call first rereads the file through `readList()`, which creates an empty "databases"
 * document when the file is missing. Adding and removing entries rewrite the whole file through
 * `saveList()`. Each entry is a database element with name, type, server, instance, port, user and
 * password children and a quality attribute. The password is stored as pipe-separated byte
 * numbers.
 */
package com.velnelin.tmserver;

import com.velnelin.util.Preferences;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLNode;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DatabaseList {
	
	/**
	 * All methods share these static fields. Each `readList()` replaces them with the current file
	 * content.
	 */
	private static Document doc = null;
	private static Element root = null;

	public static void addDatabaseToList(String databaseName, String databaseType, String serverName,
			String serverPort, String userName, String password, String instance, boolean quality)
			throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		// try to remove it from the list
		removeDatabaseFromList(databaseName, serverName, databaseType);

		Hashtable<String, String> table = getDatabaseTypes();
		// Any entry with this name that survives the removal has a different server or type, so
		// the name is rejected with an IOException.
		if (table.containsKey(databaseName)) {
			MessageFormat mf = new MessageFormat(Messages.getString("DatabaseList.0"));
			Object[] args = { databaseName };
			throw new IOException(mf.format(args));
		}

		if (doc != null) {

			Element e = new Element("database");
			// Quality is written as "yes" or "no", which `getDatabaseTypes` and `getDatabaseParam`
			// return as is.
			e.setAttribute("quality", quality ? "yes" : "no");

			Element name = new Element("name");
			name.setText(databaseName);
			e.addContent(name);

			Element type = new Element("type");
			type.setText(databaseType);
			e.addContent(type);

			Element server = new Element("server");
			server.setText(serverName);
			e.addContent(server);

			Element inst = new Element("instance");
			inst.setText(instance);
			e.addContent(inst);
			
			Element port = new Element("port");
			port.setText(serverPort);
			e.addContent(port);
			
			Element user = new Element("user");
			user.setText(userName);
			e.addContent(user);
			
			Element pwd = new Element("password");
			pwd.setText(encodeString(password));
			e.addContent(pwd);

			root.addContent(e);

			saveList();
		}
	}

	private static void createList() throws ParserConfigurationException, UnsupportedEncodingException, IOException, SAXException {
		// Writes an empty document with a "databases" root, then calls `readList()` again, which
		// now finds the file.
		doc = new Document(null, "databases", null, null);
		String path = Preferences.getPreferencesDir();
		FileOutputStream output = new FileOutputStream(new File(path,"Databases.xml"));
		XMLOutputter outputter = new XMLOutputter();
		outputter.output(doc, output);
		output.close();
		readList();
	}

	@SuppressWarnings("resource")
	private static String decodeString(String source) {	
		if (source.length() == 0) {
			return "";
		}
		// Splits the text on "|". StringTokenizer skips the empty token before the leading "|", so
		// each number becomes one byte, decoded with the default charset. For example, "|97|98"
		// gives the bytes 97 and 98, which decode to "ab".
		StringTokenizer token = new StringTokenizer(source, "|");
		int count = token.countTokens();
		byte[] bytearray = new byte[count];
		for (int i = 0; i < count; i++) {
			String value = token.nextToken().trim();
			Integer in = new Integer(value);
			byte ch = in.byteValue();
			bytearray[i] = ch;
		}
		token = null;
		return new String(bytearray);
	}

	private static String encodeString(String source) {
		// Takes the default-charset bytes and writes each one as "|" followed by its signed
		// decimal value. Bytes above 127 come out negative, for example -61. An empty password
		// gives "".
		byte[] array = source.getBytes();
		int length = array.length;
		if (length == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int ch = array[i];
			String str = "|" + Integer.toString(ch);
			buffer.append(str);
			str = null;
		}
		return buffer.substring(0);
	}

	public static Hashtable<String, String> getDatabaseTypes() throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		readList();
		if (doc != null) {
			List<Element> children = root.getChildren("database");
			Iterator<Element> i = children.iterator();
			while (i.hasNext()) {
				Element e = i.next();
				// Maps each name to its quality attribute. If two entries share a name, the later
				// one overwrites the earlier.
				table.put(e.getChild("name").getText(), e.getAttributeValue("quality"));
				e = null;
			}
			i = null;
			children = null;
			return table;
		} 
		return table;
	}

	public static Vector<String> getDatabaseNames() throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		readList();
		Vector<String> result = new Vector<String>();
		Hashtable<String, String> table = getDatabaseTypes();
		Enumeration<String> keys = table.keys();
		TreeSet<String> set = new TreeSet<String>();
		while (keys.hasMoreElements()) {
			String name = keys.nextElement();
			// The key is the lowercase name plus "|" plus the original name, so the TreeSet sorts
			// without regard to case. The part after the first "|" is kept. For example, "Beta"
			// and "alpha" come out as alpha, Beta.
			set.add(name.toLowerCase() + "|" + name);
		}
		Iterator<String> i = set.iterator();
		while (i.hasNext()) {
			String name = i.next();
			result.add(name.substring(name.indexOf("|") + 1));
		}
		return result;
	}

	public static Hashtable<String, String> getDatabaseParam(String databaseName) throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		Hashtable<String, String> result = new Hashtable<String, String>();
		readList();
		if (doc != null) {
			List<Element> children = root.getChildren("database");
			Iterator<Element> i = children.iterator();
			while (i.hasNext()) {
				Element e = i.next();
				// Every entry with a matching name writes into the same table, so a later match
				// overwrites an earlier one. "instance" is added only when that child exists. No
				// match returns an empty table.
				if (e.getChild("name").getText().equals(databaseName)) {
					result.put("name", e.getChild("name").getText());
					result.put("type", e.getChild("type").getText());
					result.put("server", e.getChild("server").getText());
					result.put("port", e.getChild("port").getText());
					result.put("user", e.getChild("user").getText());
					result.put("password", decodeString(e.getChild("password").getText()));
					Element inst = e.getChild("instance");
					if(inst != null) {
						result.put("instance", inst.getText());
					}
					result.put("quality", e.getAttributeValue("quality"));
				}
				e = null;
			}
			i = null;
			children = null;
			return result;
		}
		return result;
	}

	private static void readList() throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		String path = Preferences.getPreferencesDir();
		SAXBuilder builder = new SAXBuilder();
		try {
			// Only FileNotFoundException leads to creating the file. Parse errors propagate to the
			// caller.
			doc = builder.build(new File(path,"Databases.xml"));
		} catch (FileNotFoundException e) {
			createList();
		}
		root = doc.getRootElement();
	}

	public static void removeDatabaseFromList(String databaseName, String host, String type) throws UnsupportedEncodingException, ParserConfigurationException, IOException, SAXException {
		readList();
		if (host == null) {
			// A null host is treated as "localhost" when matching the server element.
			host = "localhost";
		}
		List<XMLNode> newList = new ArrayList<XMLNode>();
		if (doc != null) {
			List<Element> children = root.getChildren("database");
			Iterator<Element> i = children.iterator();
			while (i.hasNext()) {
				Element e = (Element) i.next();
				// An entry is dropped only when its name, server and type all match.
				if (e.getChild("name").getText().equals(databaseName)
						&& e.getChild("server").getText().equals(host) && e.getChild("type").getText().equals(type)) {
					continue;
				}
				newList.add(e);
			}
		}
		// The root keeps only the surviving database elements, and the result is saved at once.
		root.setContent(newList);
		saveList();
	}

	private static void saveList() throws UnsupportedEncodingException, IOException {
		String path = Preferences.getPreferencesDir();
		XMLOutputter outputter = new XMLOutputter();
		FileOutputStream output = new FileOutputStream(new File(path,"Databases.xml"));
		outputter.output(doc, output);
		output.close();
		outputter = null;
	}

}
