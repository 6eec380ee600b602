package com.velnelin.db;

import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A translation unit read from a TM database: its data and its variants by language.
 */
public class TU {

	private String user = "";
	private String creationDate = "";
	private Hashtable<String, String> props = new Hashtable<>();
	/**
	 * A sorted set, so the variants of an exported unit come out in language order.
	 */
	private Set<String> langs = new TreeSet<>();
	private Hashtable<String, Tuv> tuvs = new Hashtable<>();
	private Vector<String> notes = new Vector<>();

	/**
	 * Properties and notes are replaced by the given objects. Languages are added, so those
	 * already added through addTuv remain.
	 */
	public void setData(TuData data) {
		user = data.getUserid();
		creationDate = data.getCreationdate();
		props = data.getProps();
		langs.addAll(data.getLangs());
		notes = data.getNotes();
	}

	public String getUser() {
		return user;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public Hashtable<String, String> getProps() {
		return props;
	}

	/**
	 * @return the value of the property, or null when the unit has none of that type
	 */
	public String getProperty(String type) {
		return props.get(type);
	}

	public Set<String> getLangs() {
		return langs;
	}

	public Hashtable<String, Tuv> getTuvs() {
		return tuvs;
	}

	/**
	 * @return the variant in that language, matched without regard to case, or null
	 */
	public Tuv getTuv(String lang) {
		// The exact key is tried first. The case-insensitive scan runs only on a miss, and returns
		// the first key found when several differ only in case.
		Tuv tuv = tuvs.get(lang);
		if (tuv == null) {
			for (String key : tuvs.keySet()) {
				if (key.equalsIgnoreCase(lang)) {
					return tuvs.get(key);
				}
			}
		}
		return tuv;
	}

	public void addTuv(String lang, Tuv tuv) {
		tuvs.put(lang, tuv);
		langs.add(lang);
	}

	public Vector<String> getNotes() {
		return notes;
	}
}
