package com.velnelin.tmserver;

import com.velnelin.db.TU;
import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.xml.Element;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A translation memory engine. Results given as Vector&lt;String&gt; start with "0" on success,
 * or with "1" followed by the error message.
 */
public interface IDatabase {

	void close() throws Exception;

	Vector<TU> concordanceSearch(String searchStr, String srcLang, int limit, boolean isRegexp,
			boolean caseSensitive);

	/**
	 * @param langs       the languages to write, joined with ";"; empty for all
	 * @param srcLang     the header's source language, or "*all*"
	 * @param propFilters property type to accepted values; null for no filter
	 */
	Vector<String> exportDatabase(String tmxFile, String langs, String srcLang,
			Hashtable<String, Set<String>> propFilters);

	/**
	 * Gives the "0" or "1" result described above.
	 */
	Vector<String> flag(String tuid);

	Set<String> getAllCustomers();

	Set<String> getAllLanguages();

	Set<String> getAllProjects();

	Set<String> getAllSubjects();

	/**
	 * SwordfishTM uses this as the origin of the matches it builds.
	 */
	String getName();

	boolean getQuality() throws IOException;

	/**
	 * @return the units whose text in srcLang is at least similarity percent alike, each with its
	 *         percentage in property "similarity"
	 */
	Vector<TU> searchAllTranslations(String searchStr, String srcLang, int similarity, boolean caseSensitive);

	/**
	 * Like searchAllTranslations, keeping only units that have a variant in tgtLang.
	 */
	Vector<TU> searchTranslation(String searchStr, String srcLang, String tgtLang, int similarity,
			boolean caseSensitive);

	/**
	 * @return the units stored and the units ignored
	 */
	int[] storeTMX(String tmxFile, String user, String project, String customer, String subject, boolean update,
			ProgressDialog dialog) throws SAXException, ParserConfigurationException, IOException;

	/**
	 * Stores a single tu element.
	 */
	void storeTU(Element tu, String srcLang) throws IOException;
}
