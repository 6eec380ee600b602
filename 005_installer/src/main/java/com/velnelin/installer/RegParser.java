package com.velnelin.installer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values from the Windows registry with "reg query". Only the Windows branches use it.
 */
public class RegParser {

	// a value line of reg query: four spaces, name, four spaces, type, four spaces, data
	private static final Pattern VALUE = Pattern.compile("^ {4}(.+?) {4}(REG_\\w+)(?: {4}(.*))?$");

	/**
	 * Holds only the values of the last readTree, because each call clears it.
	 */
	private Hashtable<String, String> keys = new Hashtable<String, String>();

	public String getProgramfilesDir() throws IOException, InterruptedException {
		readTree("\"HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\"");
		return getKey("ProgramFilesDir");
	}

	/**
	 * Loads the values directly under key, which arrives already quoted.
	 */
	public void readTree(String key) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec("reg query " + key);
		// The output is drained on its own thread before waitFor, so a full pipe cannot stall reg.
		StreamReader reader = new StreamReader(process.getInputStream());
		reader.start();
		process.waitFor();
		// Joining after waitFor ensures getResult holds all of the output.
		reader.join();
		keys.clear();
		String[] lines = reader.getResult().split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			// The key header and blank lines lack the four leading spaces and are skipped.
			Matcher m = VALUE.matcher(lines[i]);
			if (m.matches()) {
				// A value with no data maps to "", so null from getKey means the name was not
				// listed.
				keys.put(m.group(1), m.group(3) == null ? "" : m.group(3));
			}
		}
	}

	/**
	 * @return the data of a value loaded by the last readTree
	 */
	public String getKey(String name) {
		return keys.get(name);
	}
}
