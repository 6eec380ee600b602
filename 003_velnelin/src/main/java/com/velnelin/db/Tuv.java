package com.velnelin.db;

import java.util.Hashtable;

/**
 * One language variant of a translation unit. The segment is the content of the TMX seg element
 * as XML (escaped text and inline tags); the pure text is its plain, unescaped text.
 */
public class Tuv {

	private String tuid;
	private String lang;
	private String segment;
	private String pureText;
	/**
	 * The table starts empty rather than null. setProperties swaps in the given table itself.
	 */
	private Hashtable<String, String> properties = new Hashtable<>();

	/**
	 * tuid ties the variant to its unit. Searches compare pureText, and exports write segment.
	 */
	public Tuv(String tuid, String lang, String segment, String pureText) {
		this.tuid = tuid;
		this.lang = lang;
		this.segment = segment;
		this.pureText = pureText;
	}

	public String getTuid() {
		return tuid;
	}

	public String getLang() {
		return lang;
	}

	public String getSegment() {
		return segment;
	}

	public String getPureText() {
		return pureText;
	}

	public Hashtable<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Hashtable<String, String> properties) {
		this.properties = properties;
	}
}
