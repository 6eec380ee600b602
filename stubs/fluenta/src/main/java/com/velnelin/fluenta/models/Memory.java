// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.fluenta.models;

import java.util.Date;

import org.json.JSONObject;

import com.velnelin.languages.Language;

/**
 * Stands in for the translation memory of the Fluenta translation engine (part of its small
 * working replacement in stubs/): the name, dates and source language of a memory. Its
 * translation units are kept beside it by the LocalController.
 */
public class Memory {

	private long id;
	private String name;
	private String description;
	private Date creationDate;
	private Date lastUpdate;
	private Language srcLanguage;

	public Memory(long id, String name, String description, Date creationDate, Date lastUpdate,
			Language srcLanguage) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.creationDate = creationDate;
		this.lastUpdate = lastUpdate;
		this.srcLanguage = srcLanguage;
	}

	public Memory(JSONObject json) {
		this(json.getLong("id"), json.getString("name"), json.optString("description"),
				new Date(json.getLong("creationDate")),
				json.has("lastUpdate") ? new Date(json.getLong("lastUpdate")) : null,
				Language.getLanguage(json.getString("srcLanguage")));
	}

	/**
	 * @return the fields of the memory, without its units
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("description", description);
		json.put("creationDate", creationDate.getTime());
		if (lastUpdate != null) {
			json.put("lastUpdate", lastUpdate.getTime());
		}
		json.put("srcLanguage", srcLanguage == null ? "" : srcLanguage.getCode());
		return json;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Language getSrcLanguage() {
		return srcLanguage;
	}
}
