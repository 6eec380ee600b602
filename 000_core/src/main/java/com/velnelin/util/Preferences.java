package com.velnelin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.xml.sax.SAXException;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

/**
 * Settings kept in one XML file per program in the user's preferences folder, as groups of
 * key/value pairs. Every change is written to the file at once.
 */
public class Preferences {

	private File file;
	private Document doc;

	private Preferences(File file) throws IOException, SAXException {
		this.file = file;
		if (file.exists()) {
			// An existing file that is not well-formed XML makes construction throw.
			doc = new SAXBuilder().build(file);
		} else {
			// A new file is only created when something is first saved.
			doc = new Document(null, "preferences", null, null);
		}
	}

	/**
	 * @return the settings stored in that file of the preferences folder; empty when the file does
	 *         not exist yet
	 */
	public static Preferences getInstance(String fileName) throws IOException, SAXException {
		// Each call reads the file again. Two instances on one file each write their own whole
		// copy, and the later write wins.
		return new Preferences(new File(getPreferencesDir(), fileName));
	}

	/**
	 * @return the per-user folder for settings and data, created if needed, ending with the file
	 *         separator
	 */
	public static String getPreferencesDir() {
		File dir = new File(System.getProperty("user.home"), ".velnelin");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	private Element getGroup(String group) {
		for (Element e : doc.getRootElement().getChildren("group")) {
			// A group without a name reads as "", so it matches only the name "" and never throws.
			if (e.getAttributeValue("name").equals(group)) {
				return e;
			}
		}
		return null;
	}

	public String get(String group, String key, String defaultValue) {
		// get(group) never returns null, so a missing group or key yields the default.
		String value = get(group).get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return all keys of the group; empty when the group does not exist
	 */
	public Hashtable<String, String> get(String group) {
		Hashtable<String, String> result = new Hashtable<>();
		Element g = getGroup(group);
		if (g != null) {
			for (Element entry : g.getChildren("entry")) {
				result.put(entry.getAttributeValue("key"), entry.getText());
			}
		}
		return result;
	}

	public void save(String group, String key, String value) throws IOException {
		Hashtable<String, String> table = new Hashtable<>();
		table.put(key, value);
		save(group, table);
	}

	/**
	 * Adds the keys of the table to the group, replacing the values of keys it already holds.
	 */
	public void save(String group, Hashtable<String, String> table) throws IOException {
		Element g = getGroup(group);
		if (g == null) {
			g = new Element("group");
			g.setAttribute("name", group);
			doc.getRootElement().addContent(g);
		}
		for (String key : table.keySet()) {
			// getChildren returns a copy, so removing entries while looping over it is allowed.
			// Every earlier entry for the key goes, leaving one per key.
			for (Element entry : g.getChildren("entry")) {
				if (entry.getAttributeValue("key").equals(key)) {
					g.removeChild(entry);
				}
			}
			Element entry = new Element("entry");
			entry.setAttribute("key", key);
			// Hashtable forbids null keys and values, so every saved entry has text.
			entry.setText(table.get(key));
			g.addContent(entry);
		}
		// The file is written once per call, after all keys are in.
		write();
	}

	public void remove(String group) throws IOException {
		Element g = getGroup(group);
		if (g != null) {
			doc.getRootElement().removeChild(g);
			write();
		}
	}

	private void write() throws IOException {
		// The outputter leaves the stream open, so the try block closes it.
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter().output(doc, out);
		}
	}
}
