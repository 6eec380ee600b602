/*
 * Keeps a list of FileRevision records (name, version, last-modified time) and persists them as
 * "file" elements under a "filesversion" root in an XML file. The constructor loads that file if
 * it exists. versionFiles walks a folder tree, adds files at version 0 and writes the result back.
 * The comparison methods treat another FilesVersion as the newer listing and diff it against this
 * one by exact relative name, using a linear scan through getFileRevision.
 */
package com.velnelin.util;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

public class FilesVersion {

	String filename;
	Vector<FileRevision> files;
	Document document;

	/**
	 * A missing file yields an empty document with a "filesversion" root so that writeFileTo has a
	 * root to fill. Nothing reaches disk until writeFile is called.
	 */
	public FilesVersion(String file) throws SAXException, IOException {
		this.filename = file;
		files = new Vector<FileRevision>();
		File f = new File(file);
		if (!f.exists()) {
			document = new Document(null, "filesversion", null, null);
		} else {
			readFile();
		}
	}

	public static void versionFiles(String filename, String parent)
			throws Exception {
		FilesVersion thisFile = new FilesVersion(filename);
		addFolder(parent, parent, thisFile);
		thisFile.writeFile();
	}

	/**
	 * rootFolder stays fixed through the recursion so stored names are relative to it, while
	 * parentFolder descends. The version file itself is skipped only when filesVersion.filename is
	 * the same absolute path.
	 */
	private static void addFolder(String rootFolder, String parentFolder,
			FilesVersion filesVersion) throws Exception {
		// A folder whose path ends in "CVS" is skipped together with its whole subtree.
		if (parentFolder.endsWith("CVS"))
			return;
		File folder = new File(parentFolder);
		String list[] = folder.list();
		for (int i = 0; i < list.length; i++) {
			File thisFile = new File(parentFolder, list[i]);
			if (thisFile.isDirectory()) {
				addFolder(rootFolder, thisFile.getAbsolutePath(), filesVersion);
			} else {
				if (!thisFile.getAbsolutePath().equals(filesVersion.filename)) {
					String file = CommonFunctions.getRelativePath(rootFolder,
							thisFile.getAbsolutePath());
					int version = 0;
					long gmt = thisFile.lastModified();
					filesVersion.files.add(new FileRevision(file, version, gmt));
				}
			}
		}
	}

	/**
	 * Every "file" child needs name, version and lastModified attributes. A non-numeric version or
	 * lastModified makes parseInt or parseLong throw NumberFormatException.
	 */
	private void readFile() throws SAXException, IOException {
		SAXBuilder builder = new SAXBuilder();
		document = builder.build(filename);
		Element root = document.getRootElement();
		List<Element> list = root.getChildren("file");
		Iterator<Element> i = list.iterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			String file = e.getAttributeValue("name");
			String version = e.getAttributeValue("version");
			String gmt = e.getAttributeValue("lastModified");
			files.add(new FileRevision(file, Integer.parseInt(version), Long
					.parseLong(gmt)));
		}
	}

	/**
	 * The root's content is cleared and rebuilt from the files list, so the written XML mirrors
	 * the in-memory list exactly.
	 */
	public void writeFileTo(String newFilename) throws IOException {
		Element root = document.getRootElement();
		root.setContent(new Vector<>());
		for (int i = 0; i < files.size(); i++) {
			FileRevision file = (FileRevision) files.get(i);
			String name = file.getFilename();
			int version = file.getVersion();
			long gmt = file.getLastModified();
			Element e = new Element("file");
			e.setAttribute("name", name);
			e.setAttribute("version", Integer.toString(version));
			e.setAttribute("lastModified", Long.toString(gmt));
			root.addContent(e);
		}
		XMLOutputter outputter = new XMLOutputter();
		FileOutputStream output = new FileOutputStream(newFilename);
		outputter.output(document, output);
		output.close();
	}

	public void writeFile() throws IOException {
		writeFileTo(filename);
	}

	private FileRevision getFileRevision(String file) {
		for (int i = 0; i < files.size(); i++) {
			FileRevision current = (FileRevision) files.get(i);
			if (current.getFilename().equals(file)) {
				return current;
			}
		}
		return null;
	}

	public Vector<FileRevision> getFiles() {
		return files;
	}

	/**
	 * An existing entry only has its version increased and keeps its stored lastModified. The
	 * given time is used only when the file is new, which starts it at version 0.
	 */
	public void updateVersion(String file, long lastModified) {
		FileRevision actual = getFileRevision(file);
		if (actual != null)
			actual.incVersion();
		else
			addFile(file, lastModified);
	}

	/**
	 * For an unknown file, actual is null and Vector.remove(null) removes nothing.
	 */
	public void removeFile(String file) {
		FileRevision actual = getFileRevision(file);
		files.remove(actual);
	}

	public void addFile(String file, long lastModified) {
		files.add(new FileRevision(file, 0, lastModified));
	}

	/**
	 * The file must already be listed, since the lookup result is dereferenced directly.
	 */
	public int getVersion(String file) {
		FileRevision actual = getFileRevision(file);
		return actual.getVersion();
	}

	/**
	 * If anotherFile holds version 3 and this list holds version 2, the result is true. Equal
	 * versions give false, and a name missing here gives true.
	 */
	public boolean needsUpdate(FilesVersion anotherFile, String file) {
		FileRevision actual = anotherFile.getFileRevision(file);
		FileRevision revision = getFileRevision(file);
		if (actual == null) {
			// File no longer exists
			return false;
		}
		if (revision == null) {
			// This file does not exist
			return true;
		}
		if (actual.getVersion() > revision.getVersion())
			return true;
		return false;
	}

	public boolean wasDeleted(FilesVersion anotherFile, String file) {
		FileRevision actual = anotherFile.getFileRevision(file);
		if (actual == null)
			return true;
		return false;
	}

	/**
	 * If anotherFile lists a.txt at version 2 and b.txt at version 0, and this list has a.txt at
	 * version 1, both names are returned.
	 */
	public String[] getUpdatedFiles(FilesVersion anotherFile) {
		Vector<String> updated = new Vector<String>();
		Vector<FileRevision> aFiles = anotherFile.getFiles();
		for (int i = 0; i < aFiles.size(); i++) {
			FileRevision actual = (FileRevision) aFiles.get(i);
			String name = actual.getFilename();
			FileRevision revision = getFileRevision(name);
			if (revision == null)
				updated.add(name);
			else if (actual.getVersion() > revision.getVersion())
				updated.add(name);
		}
		return CommonFunctions.Vector2StringArray(updated);
	}

	/**
	 * Returns the names held here that anotherFile no longer lists.
	 */
	public String[] getRemovedFiles(FilesVersion anotherFile) {
		Vector<String> removed = new Vector<String>();
		for (int i = 0; i < files.size(); i++) {
			FileRevision actual = (FileRevision) files.get(i);
			String name = actual.getFilename();
			FileRevision revision = anotherFile.getFileRevision(name);
			if (revision == null)
				removed.add(name);
		}
		return CommonFunctions.Vector2StringArray(removed);
	}
}
