/*
 * Carries the unit-level values read for one unit to TU.setData. The collections are kept by
 * reference, not copied, and TU.setData holds the props and notes as given but copies the
 * languages into its own set.
 */
package com.velnelin.db;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * The unit-level data of a translation unit: who created it and when, its languages, properties
 * and notes.
 */
public class TuData {

	private String userid;
	private String creationdate;
	private Set<String> langs;
	private Hashtable<String, String> props;
	private Vector<String> notes;

	public TuData(String userid, String creationdate, Set<String> langs, Hashtable<String, String> props,
			Vector<String> notes) {
		this.userid = userid;
		this.creationdate = creationdate;
		this.langs = langs;
		this.props = props;
		this.notes = notes;
	}

	public String getUserid() {
		return userid;
	}

	public String getCreationdate() {
		return creationdate;
	}

	public Set<String> getLangs() {
		return langs;
	}

	public Hashtable<String, String> getProps() {
		return props;
	}

	public Vector<String> getNotes() {
		return notes;
	}
}
