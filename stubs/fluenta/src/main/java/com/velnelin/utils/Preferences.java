// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the JSON preferences of the Fluenta translation engine (part of its small working
 * replacement in stubs/). They are kept as groups of keys in {@code preferences.json} in the
 * Fluenta folder: {@code $FLUENTA_HOME}, or {@code ~/.config/Fluenta-5}. Each instance reads the
 * file afresh.
 */
public class Preferences {

	private static final String WORK_DIR = "workDir";

	private File folder;
	private File file;
	private JSONObject json;

	private Preferences() throws IOException {
		String home = System.getenv("FLUENTA_HOME");
		folder = home != null && !home.isEmpty() ? new File(home)
				: new File(System.getProperty("user.home"), ".config/Fluenta-5");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create folder " + folder.getAbsolutePath());
		}
		file = new File(folder, "preferences.json");
		json = new JSONObject();
		if (file.exists()) {
			try {
				json = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException("Invalid preferences file " + file.getAbsolutePath(), e);
			}
		}
	}

	public static Preferences getInstance() throws IOException {
		return new Preferences();
	}

	public File getPreferencesFolder() {
		return folder;
	}

	/**
	 * @return the projects folder set in group workDir, by default {@code projects} in the
	 *         preferences folder; created if missing
	 */
	public File getProjectsFolder() throws IOException {
		return getWorkFolder("projects");
	}

	/**
	 * @return the memories folder set in group workDir, by default {@code memories} in the
	 *         preferences folder; created if missing
	 */
	public File getMemoriesFolder() throws IOException {
		return getWorkFolder("memories");
	}

	private File getWorkFolder(String key) throws IOException {
		String path = get(WORK_DIR).optString(key, "");
		File dir = path.isEmpty() ? new File(folder, key) : new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * @return a copy of the group; empty when the group is absent
	 */
	public JSONObject get(String group) {
		JSONObject g = json.optJSONObject(group);
		return g == null ? new JSONObject() : new JSONObject(g.toString());
	}

	/**
	 * Adds the keys of the object to the group, replacing the values of keys it already holds.
	 */
	public void save(String group, JSONObject values) throws IOException {
		JSONObject g = json.optJSONObject(group);
		if (g == null) {
			g = new JSONObject();
			json.put(group, g);
		}
		for (String key : values.keySet()) {
			g.put(key, values.get(key));
		}
		write();
	}

	public void remove(String group) throws IOException {
		if (json.remove(group) != null) {
			write();
		}
	}

	private void write() throws IOException {
		Files.writeString(file.toPath(), json.toString(2), StandardCharsets.UTF_8);
	}
}
