package com.velnelin.util;

/**
 * A file of a version list: its name, its version and when it was last changed.
 */
public class FileRevision {

	private String filename;
	/**
	 * Only incVersion changes the version after construction.
	 */
	private int version;
	private long lastModified;

	public FileRevision(String filename, int version, long lastModified) {
		this.filename = filename;
		this.version = version;
		this.lastModified = lastModified;
	}

	public String getFilename() {
		return filename;
	}

	public int getVersion() {
		return version;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void incVersion() {
		version++;
	}
}
