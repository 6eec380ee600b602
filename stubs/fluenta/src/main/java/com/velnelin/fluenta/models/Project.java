// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.fluenta.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the project of the Fluenta translation engine (part of its small working
 * replacement in stubs/): a DITA map with its source and target languages, the memories it uses,
 * the history of its XLIFF builds and imports, and the status of each target language. It is
 * kept as JSON by the LocalController.
 */
public class Project {

	private long id;
	private String title;
	private String description;
	private String map;
	private Date creationDate;
	private Date lastUpdate;
	private String srcLanguage;
	private List<String> languages;
	private List<Long> memories;
	private List<JSONObject> history;
	private Map<String, String> languageStatus;

	public Project(long id, String title, String description, String map, Date creationDate, Date lastUpdate,
			String srcLanguage, List<String> languages, List<Long> memories, List<JSONObject> history,
			Map<String, String> languageStatus) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.map = map;
		this.creationDate = creationDate;
		this.lastUpdate = lastUpdate;
		this.srcLanguage = srcLanguage;
		this.languages = new ArrayList<>(languages);
		this.memories = new ArrayList<>(memories);
		this.history = new ArrayList<>(history);
		this.languageStatus = new HashMap<>(languageStatus);
	}

	public Project(JSONObject json) {
		this(json.getLong("id"), json.getString("title"), json.optString("description"), json.getString("map"),
				new Date(json.getLong("creationDate")), new Date(json.getLong("lastUpdate")),
				json.getString("srcLanguage"), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
				new HashMap<>());
		JSONArray array = json.getJSONArray("languages");
		for (int i = 0; i < array.length(); i++) {
			languages.add(array.getString(i));
		}
		array = json.getJSONArray("memories");
		for (int i = 0; i < array.length(); i++) {
			memories.add(array.getLong(i));
		}
		array = json.getJSONArray("history");
		for (int i = 0; i < array.length(); i++) {
			history.add(array.getJSONObject(i));
		}
		JSONObject status = json.getJSONObject("languageStatus");
		for (String key : status.keySet()) {
			languageStatus.put(key, status.getString(key));
		}
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("description", description);
		json.put("map", map);
		json.put("creationDate", creationDate.getTime());
		json.put("lastUpdate", lastUpdate.getTime());
		json.put("srcLanguage", srcLanguage);
		json.put("languages", new JSONArray(languages));
		json.put("memories", new JSONArray(memories));
		json.put("history", new JSONArray(history));
		json.put("languageStatus", new JSONObject(languageStatus));
		return json;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMap() {
		return map;
	}

	public String getSrcLanguage() {
		return srcLanguage;
	}

	public List<String> getLanguages() {
		return languages;
	}

	public void setTargetLanguages(List<String> languages) {
		this.languages = new ArrayList<>(languages);
	}

	public List<Long> getMemories() {
		return memories;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * @return the builds and imports, oldest first; each entry has a type, a date and a language
	 */
	public List<JSONObject> getHistory() {
		return history;
	}

	/**
	 * @return the status of each target language code, such as "xliff" or "translated"
	 */
	public Map<String, String> getLanguageStatus() {
		return languageStatus;
	}
}
