/*
 * Holds a key made of tuid, language and n-gram, plus a size. Only the size is serialized: the key
 * fields are transient, so they read back null or zero until setKey sets them again.
 */
package com.velnelin.db;

import java.io.Serializable;

public class Cell implements Serializable{
	private static final long serialVersionUID = -832157567378352910L;
	private transient String tuid;
	private transient String lang;
	private transient int ngram;
	private int size;

	public Cell(String tuid, String lang, int ngram, int size) {
		this.tuid = tuid;
		this.lang = lang;
		this.ngram = ngram;
		this.size = size;
	}

	public void setKey(String tuid, String lang,int ngram){
		this.tuid = tuid;
		this.lang = lang;
		this.ngram = ngram;
	}

	public String getTuid() {
		return tuid;
	}

	public int getNgram() {
		return ngram;
	}

	public String getLang() {
		return lang;
	}

	public int getSize() {
		return size;
	}
}
