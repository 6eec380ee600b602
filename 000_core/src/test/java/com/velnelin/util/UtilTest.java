/*
 * Tests of the util helpers. The preferences test goes through a fresh Preferences.getInstance
 * call for each step, so it checks that saved values are stored in the named file rather than only
 * held in one object. The path test builds real files under a temporary folder and converts
 * between the two path forms both ways. The difference test checks how DifferenceTagger marks the
 * words that differ between two strings.
 */
package com.velnelin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

	@Test
	void preferencesPersistAcrossInstances() throws Exception {
		// The preferences folder path is expected to end with the separator, so a file name can be
		// appended to it directly.
		assertTrue(Preferences.getPreferencesDir().endsWith(File.separator));
		// The value holds an ampersand and angle brackets, so reading it back checks that they
		// survive being stored as XML.
		Preferences.getInstance("UtilTest.xml").save("prefs", "language", "ja & <pl>");
		Hashtable<String, String> table = new Hashtable<>();
		table.put("other", "1");
		// Saving a table into the same group adds to it: both keys are read back below.
		Preferences.getInstance("UtilTest.xml").save("prefs", table);

		Preferences read = Preferences.getInstance("UtilTest.xml");
		assertEquals("ja & <pl>", read.get("prefs", "language", ""));
		assertEquals("1", read.get("prefs", "other", ""));
		// A group that does not exist yields the default that was passed in.
		assertEquals("x", read.get("none", "language", "x"));
		// Removing the group drops all its keys, as a fresh instance then finds the group empty.
		read.remove("prefs");
		assertEquals(0, Preferences.getInstance("UtilTest.xml").get("prefs").size());
	}

	@Test
	void relativePathsRoundTrip(@TempDir Path dir) throws Exception {
		// The relative path is computed from the merged file's folder "out", so it climbs one
		// level and then goes down through in and de.
		Path merged = Files.createFile(Files.createDirectories(dir.resolve("out")).resolve("merged.xlf"));
		Path source = Files.createFile(Files.createDirectories(dir.resolve("in/de")).resolve("a.xlf"));
		String relative = CommonFunctions.getRelativePath(merged.toString(), source.toString());
		assertEquals(".." + File.separator + "in" + File.separator + "de" + File.separator + "a.xlf", relative);
		// Resolving the relative path against the merged file gives back the source in canonical
		// form.
		assertEquals(source.toFile().getCanonicalPath(), CommonFunctions.getAbsolutePath(merged.toString(), relative));
	}

	@Test
	void differencesPairByPosition() {
		// Runs that differ at the same position are each wrapped in the two marker characters: 5
		// is paired with 12, and the address with the address.
		DifferenceTagger tagger = new DifferenceTagger("Send 5 copies to ann@example.com.", "Send 12 copies to bob@example.com.");
		assertEquals("Send \uF0005\uF001 copies to \uF000ann@example.com\uF001.", tagger.getXDifferences());
		assertEquals("Send \uF00012\uF001 copies to \uF000bob@example.com\uF001.", tagger.getYDifferences());
		// The word counts differ, but "the" and "car" match, so "red" is paired with the two words
		// "big blue" as one run.
		tagger = new DifferenceTagger("the red car", "the big blue car");
		assertEquals("the \uF000red\uF001 car", tagger.getXDifferences());
		assertEquals("the \uF000big blue\uF001 car", tagger.getYDifferences());
	}
}
